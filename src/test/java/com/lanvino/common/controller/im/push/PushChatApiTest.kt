/*
 * Sends push payloads into the launched app through Launcher.push and checks that only a tunnelled
 * text message for a known account lands in the message store. The test starts the app and creates
 * a SIP account with IM enabled and a push account UUID. It then subscribes to messagesAdded to
 * collect stored messages. Of the five pushes, four each break one condition and only the last is
 * valid.
 */
package com.lanvino.common.controller.im.push

import android.os.Looper
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Push messages delivered to the app's push receiver, read by the started app's chat API. */
@RunWith(RobolectricTestRunner::class)
class PushChatApiTest {

    /**
     * Drains queued registration-channel work and then the main looper, three times over.
     */
    private fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A push message as the push service delivers it, to the app's push receiver. */
    private fun push(vararg values: Pair<String, String>) = Launcher.push(
        mapOf("event" to "tunnelMessage", "contentType" to "text/plain", "accountUUID" to "uuid-alice",
            "caller" to "\"Bob\" <sip:bob@push.test>", "callee" to "sip:alice@push.test", "contents" to "Hello by push")
            .plus(values).filterValues { it.isNotEmpty() })

    @Test
    fun tunnelledMessageShowsInTheChatOfItsAccountOthersAreDropped() {
        Launcher.launch()
        BriaGraph.accounts.createAccount(AccountTemplate("alice", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "alice")
            set(EAccountSetting.Domain, "push.test")
            set(EAccountSetting.Enabled, true)
            set(EAccountSetting.IsIMPresence, true)
            set(EAccountSetting.PushAccountUUID, "uuid-alice")
        })
        settle()
        val added = CopyOnWriteArrayList<InstantMessageData>()
        // The subscription starts after settle(), so only messages stored from the pushes below
        // are collected.
        BriaGraph.imData.messagesAdded.subscribe { added.addAll(it) }

        push("event" to "")                             // not an event at all
        push("event" to "callPush")                     // an event the chat does not take
        push("contentType" to "image/png")              // a content type it cannot show
        push("accountUUID" to "uuid-unknown")           // for no account of this app
        // Only this push meets every condition, and its sessionId becomes the stored message's
        // externalId.
        push("sessionId" to "s1")
        // The loop drains the main looper every 20 ms until a message is added or 10 000 ms pass.
        val end = System.currentTimeMillis() + 10_000
        while (added.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // single() fails if any of the four invalid pushes was stored as well.
        val message = added.single()
        assertEquals("Hello by push", message.message)
        // The caller's SIP URI is reduced to user@host, and its quoted display name becomes the
        // conversation's display name.
        assertEquals("bob@push.test", message.remoteAddress)
        assertEquals("s1", message.externalId)
        assertEquals("Bob", BriaGraph.imData.getConversationById(message.conversationId)!!.displayName)
    }
}
