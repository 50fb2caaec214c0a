package com.lanvino.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import java.util.Locale

/**
 * Turns web addresses and e-mail addresses in chat message views into links, without disturbing
 * the mention spans already placed on the text.
 */
object LinkifyUtils {

    private const val TEXT_INCOMING = 0
    private const val TEXT_OUTGOING = 1

    /**
     * Links are made only in text messages (incoming 0, outgoing 1), and only when the device has
     * an app that can open a web link.
     */
    @JvmStatic
    fun isLinksSupportedFor(context: Context, msgType: Int): Boolean {
        if (msgType != TEXT_INCOMING && msgType != TEXT_OUTGOING) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        return intent.resolveActivity(context.packageManager) != null
    }

    /**
     * Adds links to the text of the view. Spans of the given types (mentions) are kept as they
     * are, and no link is made over them. A click on a link goes to onLinkClick first with the link's
     * URL ("mailto:" for e-mail); when it returns false the link opens as usual.
     */
    @JvmStatic
    fun addLinks(textView: TextView, keptSpanTypes: Collection<Class<*>>, onLinkClick: (View, String) -> Boolean) {
        val text: Spannable = SpannableString(textView.text ?: return)
        val kept = keptSpanTypes.flatMap { type ->
            text.getSpans(0, text.length, type).map { span ->
                KeptSpan(span, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span))
            }
        }
        if (!Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)) {
            return
        }
        for (link in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(link)
            val end = text.getSpanEnd(link)
            text.removeSpan(link)
            if (kept.any { it.start < end && start < it.end }) {
                continue
            }
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (!onLinkClick(widget, link.url)) {
                        link.onClick(widget)
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Linkify drops URLSpan subclasses among the kept spans; they are put back as they were.
        for (span in kept) {
            if (text.getSpanStart(span.span) < 0) {
                text.setSpan(span.span, span.start, span.end, span.flags)
            }
        }
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Makes a found link openable: a link without a scheme gets "http://" ("www.host.com" gives
     * "http://www.host.com"), and the scheme is put in lower case ("HTTPS://host" gives
     * "https://host").
     */
    @JvmStatic
    fun transformUrl(url: String): String {
        val trimmed = url.trim()
        val schemeEnd = trimmed.indexOf("://")
        return if (schemeEnd > 0 && trimmed.substring(0, schemeEnd).all { it.isLetterOrDigit() || it == '+' || it == '.' || it == '-' }) {
            trimmed.substring(0, schemeEnd).lowercase(Locale.ROOT) + trimmed.substring(schemeEnd)
        } else {
            "http://$trimmed"
        }
    }

    private class KeptSpan(val span: Any, val start: Int, val end: Int, val flags: Int)
}
