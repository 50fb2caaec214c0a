/*
 * Runs the IM Room database in memory under Robolectric and checks its conversation and message
 * DAOs end to end. Each test gets a new database from open, and close discards it, so inserted ids
 * and rows never carry over between tests. Two builder helpers supply the data: one XMPP
 * conversation with bob, and incoming messages that start with status 10, which the unread set
 * from getUnreadInts includes. Tests insert through the DAOs and then read back by remote key,
 * external id, unread counts and status queries.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Room
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImDatabaseTest {
    private lateinit var db: ImDatabase

    @Before
    fun open() {
        // The in-memory builder keeps nothing on disk. allowMainThreadQueries is needed because
        // the tests call the DAOs directly on the test thread, where Room otherwise refuses
        // queries.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ImDatabase::class.java)
                .allowMainThreadQueries()
                .build()
    }

    @After
    fun close() = db.close()

    /**
     * Each call builds a new conversation with the same account, participant and remote key. Two
     * inserts therefore give two rows that differ only by id, unless a test changes a field.
     */
    private fun conversation() = ImConversationData.ImConversationDataBuilder()
            .setType(ChatType.XMPP.typeId)
            .setAccountId("me@example.com")
            .setParticipants("bob@example.com")
            .setRemoteKey("bob@example.com")
            .setModTime(1000L)
            .createImConversationData()

    /**
     * Status 10 puts each message in the unread set. The text and external id are both derived
     * from externalId, so a read can be matched back to its insert.
     */
    private fun incoming(conversationId: Long, externalId: String, time: Long) = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(conversationId)
            .setStatus(10)
            .setMessage("hello $externalId")
            .setExternalId(externalId)
            .setRemoteAddress("bob@example.com")
            .setTime(time)
            .setModTime(time)
            .createInstantMessageData()

    @Test
    fun conversationAndMessageAreReadBackThroughTheDaos() {
        val conversationId = db.conversationDao.insert(conversation())
        val messageId = db.messageDao.insert(incoming(conversationId, "m1", 2000L))

        val conversation = db.conversationDao.getConversationByRemoteKeyAndType("bob@example.com", ChatType.XMPP.typeId)
        assertEquals(conversationId, conversation.id)
        assertEquals("me@example.com", conversation.accountId)

        val message = db.messageDao.getMessageByExternalId("m1")
        assertEquals(messageId, message.id)
        assertEquals(conversationId, message.conversationId)
        assertEquals("hello m1", message.message)
        assertEquals(message, db.messageDao.getLastMessageForConversationDeleteFlagExcluded(conversationId, 20)) // newest that is not a local notice
    }

    @Test
    fun unreadIncomingMessagesAreCountedUntilTheConversationIsMarkedRead() {
        val conversationId = db.conversationDao.insert(conversation())
        // The list overload inserts both messages in one call.
        db.messageDao.insert(listOf(incoming(conversationId, "m1", 1L), incoming(conversationId, "m2", 2L)))
        val unread = InstantMessageData.getUnreadInts()

        assertEquals(2, db.messageDao.getNumberOfUnreadMessagesForConversation(conversationId, unread, 0))
        // Two unread messages in one conversation give a thread count of 1, so the count is per
        // conversation. blockingFirst takes the first value the Flowable emits.
        assertEquals(1, db.messageDao.getFlowableThreadCountBy(ImConversationData.isIMInts(), unread).blockingFirst())

        // After this call the message inserted with status 10 reads back with status 11, which is
        // outside the unread set, so the unread count drops to zero.
        db.messageDao.markMessagesInConversationRead(conversationId, 10, 12, 11)

        assertEquals(0, db.messageDao.getNumberOfUnreadMessagesForConversation(conversationId, unread, 0))
        assertEquals(11, db.messageDao.getMessageByExternalId("m2").status)
    }

    @Test
    fun conversationIdsWithAMessageStatusAreFoundByConversationType() {
        val xmpp = db.conversationDao.insert(conversation())
        // apply changes the type on the built object before it is inserted, giving a SIP
        // conversation with the same remote key.
        val sip = db.conversationDao.insert(conversation().apply { type = ChatType.SIP.typeId })
        db.messageDao.insert(incoming(xmpp, "x", 1L).apply { status = 1 })
        db.messageDao.insert(incoming(sip, "s", 1L).apply { status = 1 })

        // Both conversations hold a status-1 message, but only the XMPP one is returned, which
        // shows the type filter is applied.
        assertEquals(listOf(xmpp), db.messageDao.getAllGetAllConversationsWithMessageStatusAndType(1, ChatType.XMPP.typeId))
    }
}
