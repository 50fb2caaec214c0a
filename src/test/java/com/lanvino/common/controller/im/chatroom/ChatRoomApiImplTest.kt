/*
 * Creates a group chat room through the chat room API of the app's chatApi, with one far-end XMPP
 * buddy, and checks what the room repository then holds. setUp builds the chat API first, then a
 * local XMPP account and a far account on a fresh domain, and waits for registration. Both the
 * start result and the member list arrive asynchronously. The test therefore polls with waitFor,
 * first for the result and then for the buddy's membership.
 */
package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.XmppAccount
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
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

/** A group chat room made and joined through the app's ChatRoomApiImpl on the SDK stand-in's conference service. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomApiImplTest {
    private val domain = GraphTestKit.freshDomain()
    private lateinit var ann: Account
    private lateinit var bob: XmppAccount

    @Before
    fun setUp() {
        BriaGraph.chatApi // the app builds it at start, before accounts register
        ann = GraphTestKit.account(EAccountType.Xmpp, "ann", domain)
        bob = GraphTestKit.farXmpp("bob", domain)
        GraphTestKit.waitFor("ann registered") { ann.state == ERegistrationState.Registered }
    }

    @Test
    fun groupChatWithABuddyIsJoinedStoredAndListsTheBuddyAsMember() {
        val api = BriaGraph.chatApi.getChatRoomApi()
        val bobKey = Participant("bob@$domain", EAccountType.Xmpp, "ann@$domain").key
        // test() subscribes a TestObserver, so the start result can be polled through values()
        // without blocking the test thread.
        val started = api.startNewGroupChat(ParticipantsSet(listOf(bobKey)), ann).test()
        GraphTestKit.waitFor("room saved") { started.values().isNotEmpty() }
        // The single emitted value must be the Success case; any other result fails the cast.
        val room = (started.values().single() as ChatRoomApiImpl.StartNewGroupChatResult.Success).chatRoom

        // The saved room is looked up by its chat key until its member list contains the buddy's
        // address.
        GraphTestKit.waitFor("member list") {
            api.chatRepo.getChatRoomByJid(room.chatKey)?.members?.containsRemoteAddress("bob@$domain") == true
        }
        val stored = api.chatRepo.getChatRoomByJid(room.chatKey)!!
        assertTrue(api.isChatRoomActive(room.chatKey))
        assertEquals(ChatType.PCR_GROUPCHAT.typeId, stored.type)
        assertEquals("ann@$domain", stored.accountId)
        // The creating account is recorded on the room, and the local user is marked as its owner.
        assertTrue(stored.isUserOwner)
    }
}
