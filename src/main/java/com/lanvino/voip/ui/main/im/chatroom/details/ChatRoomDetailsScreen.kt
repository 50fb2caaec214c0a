/*
 * Keeps no room state of its own: update() reads everything from the presenter each time and
 * rebuilds the member rows. A redraw follows each start and each UPDATE_SCREEN event. Invite opens
 * the buddy picker for a result, and the picked buddies come back through onNewMessageObject. The
 * presenter is cleaned up only when the screen is destroyed while finishing.
 */
package com.lanvino.voip.ui.main.im.chatroom.details

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.IConversation
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen

/**
 * A chat room's name, description, topic, when it was made or joined, its notification level and
 * members; the user invites buddies, an owner configures the room, and the user leaves it (an owner
 * deletes it). Opened with the room id under "CHAT_ROOM".
 */
@Layout(R.layout.chat_room_details_screen)
class ChatRoomDetailsScreen : AbstractScreen<ChatRoomDetailsPresenter>() {

    @InjectView(R.id.chat_room_details_name) private lateinit var name: TextView
    @InjectView(R.id.chat_room_details_description) private lateinit var description: TextView
    @InjectView(R.id.chat_room_details_topic) private lateinit var topic: TextView
    @InjectView(R.id.chat_room_details_info) private lateinit var info: TextView
    @InjectView(R.id.chat_room_details_notifications) private lateinit var notifications: TextView
    @InjectView(R.id.chat_room_details_members) private lateinit var members: LinearLayout
    @InjectView(R.id.chat_room_details_invite) private lateinit var invite: Button
    @InjectView(R.id.chat_room_details_configure) private lateinit var configure: Button
    @InjectView(R.id.chat_room_details_leave) private lateinit var leave: Button

    override fun getPresenterClass(): Class<out ChatRoomDetailsPresenter> = ChatRoomDetailsPresenter::class.java

    override fun getTitle(): String? = getString(R.string.tChatRoomDetailsTitle)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Without the key setChatId is not called; update then returns early because there is no
        // room, and the fields stay empty.
        bundle?.takeIf { it.containsKey(IConversation.FlowFactory.KEY_CHAT_ROOM) }?.let {
            presenter.setChatId(it.getLong(IConversation.FlowFactory.KEY_CHAT_ROOM))
        }
        // The picker opens with an empty bundle; its result arrives in onNewMessageObject, not
        // through a callback here.
        invite.setOnClickListener { showScreenForResult(EScreenList.BUDDY_PICKER, Bundle()) }
        configure.setOnClickListener {
            // Uses the same "CHAT_ROOM" key the configuration screen looks for, so it opens in
            // edit mode for this room.
            showScreenForResult(EScreenList.CHAT_ROOM_CONF_SCREEN, IConversation.FlowFactory.getChatRoomFlowBundle(presenter.getId()))
        }
        // The same call backs both labels update() gives this button, leave and delete; the screen
        // does not check ownership here.
        leave.setOnClickListener { presenter.leaveRoom() }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
        // Redraws on every start, picking up changes made while the screen was unsubscribed.
        update()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // A destroy that is not a finish leaves the presenter's state in place.
        if (finishing) presenter.cleanup()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ChatRoomDetailsPresenter.Events) {
            ChatRoomDetailsPresenter.Events.UPDATE_SCREEN -> update()
            // Messages from the presenter are shown as long toasts.
            ChatRoomDetailsPresenter.Events.SHOW_INFO -> toastLong(event.data as String)
            // The room is gone: back to the list, not to its conversation.
            ChatRoomDetailsPresenter.Events.GO_UP -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION_LIST)
        }
    }

    /**
     * Every screen this one opens for a result, the buddy picker and the room configuration, is
     * shown as a full-screen dialog holding the given bundle.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog =
            ScreenHolderDialog.builder(activity).screen(whichScreen).style(ScreenHolderDialog.STYLE_FULL_SCREEN).bundle(data).build()

    override fun onNewMessageObject(param: Any, sender: IScreenEnum) {
        if (sender === EScreenList.BUDDY_PICKER) {
            // Buddies that are not XMPP buddies are dropped silently, and if none remain no
            // invitation is sent.
            val buddies = (param as BuddyPickerScreen.Result).buddies.filterIsInstance<XmppBuddy>()
            if (buddies.isNotEmpty()) presenter.inviteMembers(buddies)
        } else {
            super.onNewMessageObject(param, sender)
        }
    }

    private fun update() {
        // With no room loaded, the previous texts and member rows are left as they are.
        if (presenter.getChatRoom() == null) return
        name.text = presenter.getName()
        description.text = presenter.getDescription()
        topic.text = presenter.getTopic()
        info.text = presenter.getCreationInfo()
        notifications.text = getString(R.string.tChatRoomNotificationsLevel, presenter.getNotificationValue())
        // The rows are rebuilt from scratch on each update, so members who left do not linger.
        members.removeAllViews()
        // Rows are sorted by display name, and the padding of 8 is in pixels, not
        // density-independent units.
        presenter.getActiveMembers().map { Participant(it).name }.sorted().forEach {
            members.addView(TextView(activity).apply {
                text = it
                setPadding(0, 8, 0, 8)
            })
        }
        val active = !presenter.isLeft()
        // Leaving disables only invite; the configure and leave buttons do not depend on this
        // flag.
        invite.isEnabled = active
        configure.visibility = if (presenter.isUserOwner()) View.VISIBLE else View.GONE
        // Owners see delete instead of leave, and only owners see configure.
        leave.setText(if (presenter.isUserOwner()) R.string.tChatRoomDelete else R.string.tChatRoomLeave)
    }
}
