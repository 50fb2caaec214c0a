/*
 * Drives one-to-one messaging end to end. A local XMPP account registered through GraphTestKit
 * exchanges messages with a far-end XmppAccount on the same domain. Results are read back from the
 * app's imData store. setUp touches chatApi before any account exists, then waits for
 * registration, so each test starts with a registered local account. Conversations are found by a
 * key built from the far address, the account type and the local address, and messages() reads at
 * most ten of them from offset 0.
 */
package com.lanvino.common.controller.im

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** One-to-one XMPP messages through the app's ChatApi and its store, with a far end on the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatApiTest {
    /**
     * Each test instance gets its own domain from freshDomain(), and every address in the tests is
     * built on it.
     */
    private val domain = GraphTestKit.freshDomain()
    private lateinit var ann: Account
    private lateinit var bob: XmppAccount
    /**
     * A getter, so the key is rebuilt from domain on each read; it names the far party as seen
     * from the local account's address.
     */
    private val bobKey get() = Participant("bob@$domain", EAccountType.Xmpp, "ann@$domain").key

    /** The messages stored in the conversation with [key], newest first. */
    private fun messages(key: String) = BriaGraph.imData.getConversationByRemoteKeyAndType(key, ChatType.XMPP.typeId)
        ?.let { BriaGraph.imData.getNMessageWithOffsetForConversation(it.id, 0, 10) }.orEmpty()

    @Before
    fun setUp() {
        BriaGraph.chatApi // the app builds it at start, before accounts register
        ann = GraphTestKit.account(EAccountType.Xmpp, "ann", domain)
        bob = GraphTestKit.farXmpp("bob", domain)
        GraphTestKit.waitFor("ann registered") { ann.state == ERegistrationState.Registered }
    }

    @Test
    fun sentMessageReachesTheFarEndAndIsStoredAsSentInItsConversation() {
        val received = ArrayList<String>()
        // A dynamic proxy implements the handler: each call returns null, and only onNewMessage
        // records anything, taking the message text from its second argument.
        XmppApiChat.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppChatHandler::class.java)) { _, method, args ->
            if (method.name == "onNewMessage") received.add((args[1] as NewMessageEvent).messageContent)
            null
        } as XmppChatHandler)

        // The conversation returned here is the same one later found by remote key, as the id
        // check at the end confirms.
        val conversation = BriaGraph.chatApi.initImConversation(ParticipantsSet(listOf(bobKey))).imConversationData!!
        assertEquals(SendMessageResult.SUCCEEDED, BriaGraph.chatApi.sendMessage(conversation, "hello bob"))
        // Stored as pending (1) before the server answers, then sent (2).
        GraphTestKit.waitFor("stored", answers = false) { messages(bobKey).isNotEmpty() }
        assertEquals(1, messages(bobKey).single().status)
        GraphTestKit.waitFor("sent") { messages(bobKey).single().status == 2 }

        // The far end received the text exactly once, and the sender's own message does not count
        // as unread.
        assertEquals(listOf("hello bob"), received)
        assertEquals("hello bob", messages(bobKey).single().message)
        assertEquals(conversation.id, BriaGraph.imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!.id)
        assertEquals(0, BriaGraph.imData.getNumberOfUnreadMessagesForConversation(conversation.id))
    }

    @Test
    fun incomingMessageIsStoredInANewConversationAndCountedUnread() {
        // The far account opens the chat itself, so the local side has no conversation until the
        // incoming message creates one.
        XmppApiChat.get(bob).newChat().apply {
            addParticipant("ann@$domain")
            start()
            sendMessage("hi ann")
        }
        GraphTestKit.waitFor("stored") { messages(bobKey).isNotEmpty() }

        val conversation = BriaGraph.imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!
        // The new conversation is tied to the local account's address, and its one incoming
        // message counts as unread.
        assertEquals("ann@$domain", conversation.accountId)
        assertEquals("hi ann", messages(bobKey).single().message)
        assertEquals(1, BriaGraph.imData.getNumberOfUnreadMessagesForConversation(conversation.id))
    }

    @Test
    fun conversationWithAnSmsApiNumberIsOfThatTypeAndItsMessageIsSentAndStored() {
        // Remote sync is switched on before the SmsApi account is created. The account is
        // configured with the same user, this test's domain and a sync server URL on the local
        // host.
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        val sms = BriaGraph.accounts.createAccount(AccountTemplate("sms", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.SmsApi)).apply {
            set(EAccountSetting.UserName, "ann")
            set(EAccountSetting.Domain, domain)
            set(EAccountSetting.RemoteSyncServer, "ws://127.0.0.1:8990/sync/$domain")
            set(EAccountSetting.Enabled, true)
        }).account!!
        GraphTestKit.waitFor("sms registered") { sms.state == ERegistrationState.Registered }

        // The key uses the SmsApi type and the SMS account's user@domain, so the conversation it
        // opens is typed SMS_API rather than XMPP.
        val key = Participant("5551234@$domain", EAccountType.SmsApi, sms.userAtDomain).key
        val conversation = BriaGraph.chatApi.initImConversation(ParticipantsSet(listOf(key))).imConversationData!!
        assertEquals(SendMessageResult.SUCCEEDED, BriaGraph.chatApi.sendMessage(conversation, "hello by sms"))
        assertEquals(ChatType.SMS_API.typeId, conversation.type)
        // Messages are read by conversation id here, because messages() looks only at XMPP
        // conversations.
        GraphTestKit.waitFor("stored") { BriaGraph.imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).isNotEmpty() }
        assertEquals("hello by sms", BriaGraph.imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).single().message)
    }

    @Test
    fun messageInAConversationOfADisabledAccountIsRefusedAndNotStored() {
        // The conversation is made while the account is still registered; only the send happens
        // after it is disabled.
        val conversation = BriaGraph.chatApi.initImConversation(ParticipantsSet(listOf(bobKey))).imConversationData!!
        BriaGraph.accounts.disableAccount(ann)
        GraphTestKit.waitFor("unregistered") { ann.state != ERegistrationState.Registered }

        // The send is refused with ERROR_ACCOUNT_IS_NOT_ACTIVE, and nothing is written to the
        // conversation.
        assertEquals(SendMessageResult.ERROR_ACCOUNT_IS_NOT_ACTIVE, BriaGraph.chatApi.sendMessage(conversation, "lost"))
        assertTrue(messages(bobKey).isEmpty())
    }
}
