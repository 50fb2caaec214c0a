/*
 * Checks ImHelper's text rules: when an incoming message repeats the last one, how room invitation
 * links are parsed, how HTML bodies are flattened, and how local notices and the unread bar are
 * worded. The message helper fixes the conversation and sender, so only the external id, text and
 * time vary.
 */
package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImHelperTest {

    private fun message(externalId: String, text: String, time: Long) = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(3L).setRemoteAddress("bob@example.com").setExternalId(externalId)
            .setMessage(text).setTime(time).createInstantMessageData()

    @Test
    fun theSameMessageAgainIsADuplicateOnlyBySameIdOrWithinAFewSeconds() {
        val last = message("a", "hi", 10_000L)
        // The same external id marks a duplicate even when the text differs and the message comes
        // 80 seconds later.
        assertTrue(ImHelper.isDuplicate(message("a", "other", 90_000L), last))
        // Without a shared id, equal text 3 seconds apart is a duplicate but 50 seconds apart is
        // not, so the time window lies somewhere between the two.
        assertTrue(ImHelper.isDuplicate(message("b", "hi", 13_000L), last))
        assertFalse(ImHelper.isDuplicate(message("b", "hi", 60_000L), last))
        // Different text at the same time is not a duplicate by the time rule.
        assertFalse(ImHelper.isDuplicate(message("b", "hello", 10_000L), last))
        // With no previous message, nothing counts as a repeat.
        assertFalse(ImHelper.isDuplicate(message("a", "hi", 10_000L), null))
    }

    @Test
    fun roomInvitationLinksGiveTheRoomAndItsName() {
        // Whitespace around the link is trimmed, %20 is decoded, and the slash inside the room
        // name is kept as part of the name.
        assertEquals(Pair("team@conference.example.com", "Team a/b"),
                ImHelper.parseRoomInvite(" pcr://team@conference.example.com/join?roomName=Team%20a/b "))
        // The link must be the whole text, its path must be join and its scheme pcr. Any other
        // shape gives null.
        assertNull(ImHelper.parseRoomInvite("see pcr://team@conference.example.com/join?roomName=x"))
        assertNull(ImHelper.parseRoomInvite("pcr://team@conference.example.com/leave"))
        assertNull(ImHelper.parseRoomInvite("https://example.com/join?roomName=x"))
    }

    @Test
    fun htmlBodiesBecomePlainText() {
        // Tags are stripped only when the type is text/html. A null body gives an empty string.
        assertEquals("Hi you", ImHelper.processIncomingMessage("<b>Hi</b> you", "text/html"))
        assertEquals("<b>Hi</b>", ImHelper.processIncomingMessage("<b>Hi</b>", "text/plain"))
        assertEquals("", ImHelper.processIncomingMessage(null, null))
    }

    @Test
    fun localRoomNoticesAreShownByKindAndOtherTextAsItIs() {
        val context = RuntimeEnvironment.getApplication()
        // The part before '|' picks the notice wording. Text without a known kind is returned
        // unchanged.
        assertEquals("You left the room", ImHelper.formatLocalMessage(context, "LOCAL_LEFT|me@example.com"))
        assertEquals("You were removed from the group chat", ImHelper.formatLocalMessage(context, "REMOVED|me@example.com"))
        assertEquals("something else", ImHelper.formatLocalMessage(context, "something else"))
        // The count string picks the singular or plural wording.
        assertEquals("1 unread message", ImHelper.getTextForUnreadBar("1", context))
        assertEquals("4 unread messages", ImHelper.getTextForUnreadBar("4", context))
    }
}
