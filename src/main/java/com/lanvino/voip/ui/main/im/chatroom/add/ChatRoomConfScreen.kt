/*
 * Passes the room id from the bundle to the presenter before reading presenter.room, because only
 * setChatId switches the presenter from creating a room to editing one. In edit mode the fields
 * start from the stored room. Save hands the raw field texts to the presenter, which trims and
 * checks them. Presenter events arrive only between onStart and onStop and become either an error
 * line or closing the screen and navigating on.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.IConversation
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * Makes a new chat room (name, description, topic, public or private), then opens it; opened with a
 * room id ("CHAT_ROOM") it changes that room's name, description and topic.
 */
@Layout(R.layout.chat_room_conf_screen)
class ChatRoomConfScreen : AbstractScreen<ChatRoomConfPresenter>() {

    @InjectView(R.id.dialog_screen_title) private lateinit var title: TextView
    @InjectView(R.id.chat_room_conf_name) private lateinit var name: EditText
    @InjectView(R.id.chat_room_conf_description) private lateinit var description: EditText
    @InjectView(R.id.chat_room_conf_topic) private lateinit var topic: EditText
    @InjectView(R.id.chat_room_conf_public) private lateinit var publicRoom: CompoundButton
    @InjectView(R.id.chat_room_conf_error) private lateinit var error: TextView
    @InjectView(R.id.chat_room_conf_save) private lateinit var save: Button

    override fun getPresenterClass(): Class<out ChatRoomConfPresenter> = ChatRoomConfPresenter::class.java

    override fun getTitle(): String? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A bundle without the key leaves presenter.room null, so the screen creates a new room.
        bundle?.let { if (it.containsKey(IConversation.FlowFactory.KEY_CHAT_ROOM)) presenter.setChatId(it.getLong(IConversation.FlowFactory.KEY_CHAT_ROOM)) }
        val room = presenter.room
        if (room == null) {
            title.setText(R.string.tChatRoomCreateTitle)
            save.setText(R.string.tChatRoomCreate)
        } else {
            title.setText(R.string.tChatRoomConfigureTitle)
            save.setText(R.string.tChatRoomSave)
            name.setText(room.name)
            description.setText(room.description)
            topic.setText(room.topic)
            // Whether a room is listed is settled when it is made.
            publicRoom.visibility = View.GONE
        }
        // Any edit to the name hides whatever error the last failed save showed, including errors
        // that have nothing to do with the name.
        name.afterChange { error.visibility = View.GONE }
        save.setOnClickListener {
            presenter.save(name.text.toString(), description.text.toString(), topic.text.toString(), publicRoom.isChecked)
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ChatRoomConfPresenter.Events) {
            ChatRoomConfPresenter.Events.SHOW_ERROR -> {
                error.text = event.data as String
                error.visibility = View.VISIBLE
            }
            ChatRoomConfPresenter.Events.DONE -> {
                // presenter.room stays null after a create but holds the edited room after an
                // update, so null here means a room was just made.
                val created = presenter.room == null
                // Takes the coordinator before the screen closes or the flow goes up, and uses it
                // again for the second navigation below.
                val coordinator = coordinator
                // Inside a dialog the dialog is dismissed; otherwise the flow goes up one level.
                if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goUp()
                // A new room opens at once.
                if (created) coordinator.flow(IConversation.FlowFactory.getChatRoomFlowBundle(event.data as Long)).goTo(EScreenList.CONVERSATION)
            }
        }
    }
}
