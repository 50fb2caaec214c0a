/*
 * Checks where the chat-room mention tokenizer puts a token's bounds and how it ends a chosen
 * mention.
 */
package com.lanvino.voip.ui.main.im.chatroom.mentions

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRoomMentionsTokenizerTest {

    private val tokenizer = ChatRoomMentionsTokenizer()

    @Test
    fun aTokenStartsAtTheAtSignOfTheWordAtTheCursor() {
        val text = "hi @bo and more"
        // In "hi @bo and more", cursor 6 lies just after "bo", so the token starts at the "@" at
        // 3, and from 4 it ends at the space at 6.
        assertEquals(3, tokenizer.findTokenStart(text, 6))
        assertEquals(6, tokenizer.findTokenEnd(text, 4))
        // A word without "@" (or an e-mail address) is no mention.
        assertEquals(10, tokenizer.findTokenStart(text, 10))
        assertEquals(12, tokenizer.findTokenStart("mail a@b.example", 12))
    }

    @Test
    fun aChosenMentionIsFollowedByOneSpace() {
        assertEquals("@bob ", tokenizer.terminateToken("@bob").toString())
        assertEquals("@bob ", tokenizer.terminateToken("@bob ").toString())
    }
}
