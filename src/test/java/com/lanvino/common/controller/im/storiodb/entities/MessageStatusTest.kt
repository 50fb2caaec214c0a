/*
 * Checks that message status ids decode to MessageStatus values and encode back unchanged, which
 * ids count as unread, and how text is masked for logs.
 */
package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.util.obfuscate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageStatusTest {
    @Test
    fun transferStatusesDecodeAndEncodeBackToTheSameId() {
        // a read incoming image being received, a read rejected file, an outgoing file being sent, a cancelled image
        listOf(1024 + 3, 768 + 15, 256 + 1, 512 + 10).forEach {
            // intValue must rebuild exactly the id that fromStatusId decoded, for each transfer
            // case listed.
            assertEquals(it, MessageStatus.fromStatusId(it).intValue)
        }
        assertTrue(MessageStatus.fromStatusId(256 + 1).isInProgress())
    }

    @Test
    fun unknownPrefixGivesInvalidStatus() {
        // An id whose high part matches no known transfer prefix yields InvalidMessageStatus
        // rather than an exception.
        assertTrue(MessageStatus.fromStatusId(0x700 + 1) is InvalidMessageStatus)
    }

    @Test
    fun unreadCountsCoverPlainAndIncomingTransfersOnly() {
        val unread = InstantMessageData.getUnreadInts()
        assertTrue(10 in unread && 12 in unread && 768 + 2 in unread)
        // 11 and the read transfer id stay out of the set, as does the outgoing 256 + 1.
        assertFalse(11 in unread || 768 + 3 in unread || 256 + 1 in unread)
    }

    @Test
    fun logTextKeepsShapeButNotWords() {
        // Letters and digits each become '*', while spaces and punctuation stay, so word lengths
        // survive but the words do not.
        assertEquals("***, ** *** ****!", obfuscate("Hey, my pin 1234!"))
    }
}
