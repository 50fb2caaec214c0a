/*
 * Four data subclasses seal the chunk kinds, so a when over a chunk can be exhaustive and chunks
 * compare by value.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/** A piece of message text: either plain text or a mention. */
sealed class PlainTextOrMentionChunk(open val text: String) {
    data class PlainText(override val text: String) : PlainTextOrMentionChunk(text)
    data class HardcodedMention(override val text: String) : PlainTextOrMentionChunk(text)
    /**
     * Unlike HardcodedMention, carries both text and originalText plus a buddy.
     */
    data class BuddyNotSelfMention(override val text: String, val originalText: String, val buddy: XmppBuddy) : PlainTextOrMentionChunk(text)
    data class SelfMention(override val text: String, val originalText: String, val self: XmppBuddy) : PlainTextOrMentionChunk(text)
}
