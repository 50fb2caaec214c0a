package com.lanvino.common.controller.im.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.View
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.xmpp.BareJid

/**
 * Shows the mentions of room messages. A message carries a mention as "@" and the user part of
 * the buddy's address ("@bob"), or as a well-known mention ("@all", "@here"). In a room each one
 * is shown bold in the link colour: a buddy's by its display name (by its full address where the
 * screen is large enough, see [DeviceFeatures.cropMentionsToDisplayName]) and clickable, a mention
 * of the user's own XMPP account also highlighted. Names that match nobody stay as they are.
 */
class ImListAdapterMentionsHelper(
        private val context: () -> Context,
        private val themeResId: Int,
        private val deviceFeatures: () -> DeviceFeatures,
        private val buddies: () -> Collection<XmppBuddy> = { BriaGraph.xmppBuddies.allBuddies },
        private val ownAccounts: () -> List<Account> = {
            BriaGraph.accounts.getAccounts().filter { it.type == EAccountType.Xmpp }
        }) {

    /** A mention that opens its buddy when tapped. */
    class MentionClickSpan(val buddy: XmppBuddy, private val onClick: (XmppBuddy) -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) = onClick(buddy)

        override fun updateDrawState(ds: TextPaint) {
            // the colour comes from the ForegroundColorSpan set with it; no underline
            ds.isUnderlineText = false
        }
    }

    /** Turns "@user" into "@Display Name" for texts outside the message list (notifications, sync). */
    val xmppImMentionsFormatter: (String) -> String = { text ->
        val mentions = findMentions(text)
        val out = StringBuilder(text)
        for (mention in mentions.asReversed()) {
            val shown = resolve(mention.name)?.let { "@" + shownName(it.buddy) } ?: continue
            out.replace(mention.start, mention.end, shown)
        }
        out.toString()
    }

    /**
     * The [text] of a message with its mentions styled in [spanForeColor]; outside rooms
     * ([isChatRoom] false) the text is returned as it is. Tapping a buddy's mention calls
     * [onBuddyClicked], a mention of the user [onSelfClicked].
     */
    fun processMentions(text: CharSequence, spanForeColor: Int, isChatRoom: Boolean,
                        onBuddyClicked: (XmppBuddy) -> Unit, onSelfClicked: (XmppBuddy) -> Unit): CharSequence {
        if (!isChatRoom) {
            return text
        }
        val mentions = findMentions(text)
        if (mentions.isEmpty()) {
            return text
        }
        val out = SpannableStringBuilder(text)
        for (mention in mentions.asReversed()) {
            val wellKnown = WellKnowMention.values().any { it.atText.equals("@" + mention.name, ignoreCase = true) }
            val resolved = if (wellKnown) null else resolve(mention.name)
            if (!wellKnown && resolved == null) {
                continue
            }
            var end = mention.end
            if (resolved != null) {
                val shown = "@" + shownName(resolved.buddy)
                out.replace(mention.start, mention.end, shown)
                end = mention.start + shown.length
                val click = if (resolved.isSelf) onSelfClicked else onBuddyClicked
                out.setSpan(MentionClickSpan(resolved.buddy, click), mention.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (resolved.isSelf) {
                    out.setSpan(BackgroundColorSpan(selfHighlightColor()), mention.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            out.setSpan(ForegroundColorSpan(spanForeColor), mention.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(StyleSpan(Typeface.BOLD), mention.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    private class Resolved(val buddy: XmppBuddy, val isSelf: Boolean)

    /** The user's own account for [name], else the buddy whose address has that user part. */
    private fun resolve(name: String): Resolved? {
        for (account in ownAccounts()) {
            val user = account.getStr(EAccountSetting.UserName)
            if (user.equals(name, ignoreCase = true)) {
                val address = user + "@" + ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain))
                val jid = BareJid.from(address) ?: continue
                return Resolved(XmppBuddy(XmppChatParticipantKey(account.getIdentifier(), jid)), true)
            }
        }
        return buddies().firstOrNull { ImpsUtils.getUsernameFromAddress(it.imAddress).equals(name, ignoreCase = true) }
                ?.let { Resolved(it, false) }
    }

    private fun shownName(buddy: XmppBuddy): String =
            if (deviceFeatures().cropMentionsToDisplayName) buddy.displayName else buddy.imAddress

    /** The theme's accent colour, faint, behind mentions of the user. */
    private fun selfHighlightColor(): Int {
        val themed = ContextThemeWrapper(context(), themeResId)
        val attrs = themed.obtainStyledAttributes(intArrayOf(android.R.attr.colorAccent))
        val accent = try {
            attrs.getColor(0, Color.GRAY)
        } finally {
            attrs.recycle()
        }
        return Color.argb(SELF_HIGHLIGHT_ALPHA, Color.red(accent), Color.green(accent), Color.blue(accent))
    }

    /** One "@name" of a text: [start] at the '@', [end] after the name. */
    data class Mention(val start: Int, val end: Int, val name: String)

    companion object {
        private const val SELF_HIGHLIGHT_ALPHA = 0x40

        /** The span types mentions are made of, which adding links must keep. */
        @JvmStatic
        val spanTypesUsed: Collection<Class<*>> = listOf(MentionClickSpan::class.java, ForegroundColorSpan::class.java,
                StyleSpan::class.java, BackgroundColorSpan::class.java)

        /**
         * The mentions of [text]: an '@' at the start or after a delimiter (see
         * [MentionsFinder.isMentionDelimiter]) followed by a name that runs to the next delimiter;
         * "mail@host" and a lone "@" hold none.
         */
        @JvmStatic
        fun findMentions(text: CharSequence): List<Mention> {
            val found = ArrayList<Mention>()
            var i = 0
            while (i < text.length) {
                if (text[i] == '@' && (i == 0 || MentionsFinder.isMentionDelimiter(text[i - 1]))) {
                    var end = i + 1
                    while (end < text.length && !MentionsFinder.isMentionDelimiter(text[end]) && text[end] != '@') {
                        end++
                    }
                    if (end > i + 1) {
                        found.add(Mention(i, end, text.subSequence(i + 1, end).toString()))
                    }
                    i = end
                } else {
                    i++
                }
            }
            return found
        }
    }
}
