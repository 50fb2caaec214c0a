package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.uiframework.presenters.IPresenterObserver
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the new-room screen refuses before it asks the server for a room. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomConfPresenterTest {

    @Test
    fun aNewRoomNeedsANameNoneOfTheUsersRoomsHasAndAConferenceService() {
        val domain = GraphTestKit.freshDomain()
        // The user's room "Team", stored as the IM thread stores rooms.
        BriaGraph.imExecutorService.submit {
            BriaGraph.getCHAT_REPO().addChatRoom(ChatRoom(name = "Team", chatKey = Jid.fromString("team@conference.$domain"), accountId = "ann@$domain")).blockingGet()
        }.get()
        val presenter = ChatRoomConfPresenter()
        val errors = ArrayList<String>()
        presenter.subscribe(object : IPresenterObserver {
            override fun onPresenterEvent2(event: com.lanvino.common.uiframework.presenters.PresenterEvent) {
                if (event.type == ChatRoomConfPresenter.Events.SHOW_ERROR) errors.add(event.data as String)
            }
        })
        val app = RuntimeEnvironment.getApplication()

        presenter.save("  ", "", "", true)
        presenter.save("team ", "another team", "", true)
        // A new name, but no account with a conference service: nothing to make the room on.
        presenter.save("Sales", "", "", true)

        assertEquals(listOf(app.getString(R.string.tChatRoomNameMissing), app.getString(R.string.tChatRoomNameTaken),
            app.getString(R.string.tChatRoomServiceNotReady)), errors)
    }
}
