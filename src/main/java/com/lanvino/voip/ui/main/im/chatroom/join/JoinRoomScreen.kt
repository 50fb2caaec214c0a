/*
 * Shows the presenter's room list with a check box on each row and hands the checked rooms back
 * when the join button is pressed. The presenter owns both the list and the selection: the screen
 * only reads them, and every click on a row or a check box goes back to presenter.toggle. While
 * the screen is started it is subscribed to the presenter. Each ROOMS_CHANGED event redraws the
 * whole list and then recomputes the empty text and whether join is enabled, all through update.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Lists the server's public rooms the user is not in; the user picks some and joins them. The
 * picked rooms go back to the opening screen as a [Result].
 */
@Layout(R.layout.join_room_screen)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>() {

    /**
     * Built only from a non-empty selection and passed to dismissWithObjectResult, so the opening
     * screen never receives an empty list.
     */
    class Result(val rooms: List<LocalRoomInfo>)

    @InjectView(R.id.dialog_screen_title) private lateinit var title: TextView
    @InjectView(R.id.join_room_list) private lateinit var list: RecyclerView
    @InjectView(R.id.join_room_empty) private lateinit var empty: TextView
    @InjectView(R.id.join_room_join) private lateinit var join: Button

    private val adapter = RoomsAdapter()

    override fun getPresenterClass(): Class<out JoinRoomPresenter> = JoinRoomPresenter::class.java

    override fun getTitle(): String? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        title.text = getString(R.string.tJoinRoomTitle)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        // The click checks for an empty selection again instead of trusting the disabled state of
        // join: with nothing picked, the screen stays open and returns nothing.
        join.setOnClickListener {
            val picked = presenter.selectedRooms
            if (picked.isNotEmpty()) {
                dismissWithObjectResult(Result(picked))
            }
        }
        // Runs once before any event arrives, so the empty text and the join button match the
        // rooms the presenter already holds.
        update()
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Paired with the unsubscribe in onStop, so presenter events reach this screen only while
        // it is started.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast throws ClassCastException for any event whose type is not a
        // JoinRoomPresenter.Events.
        when (event.type as JoinRoomPresenter.Events) {
            JoinRoomPresenter.Events.ROOMS_CHANGED -> update()
        }
    }

    private fun update() {
        // Rebinds every row because the event carries no positions; this also resets each check
        // box from presenter.isSelected.
        adapter.notifyDataSetChanged()
        empty.visibility = if (presenter.rooms.isEmpty()) View.VISIBLE else View.GONE
        join.isEnabled = presenter.selectedRooms.isNotEmpty()
    }

    private class RoomHolder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.join_room_item_check)
        val name: TextView = view.findViewById(R.id.join_room_item_name)
        val address: TextView = view.findViewById(R.id.join_room_item_jid)
    }

    private inner class RoomsAdapter : RecyclerView.Adapter<RoomHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomHolder =
                RoomHolder(LayoutInflater.from(parent.context).inflate(R.layout.join_room_list_item, parent, false))

        override fun getItemCount(): Int = presenter.rooms.size

        override fun onBindViewHolder(holder: RoomHolder, position: Int) {
            val room = presenter.rooms[position]
            val address = room.jid.userAtDomain
            // A room the server gave no name is shown by its address.
            holder.name.text = room.name.ifBlank { address }
            holder.address.text = address
            // The box is set from the presenter at bind time, so the next rebind shows the
            // presenter's selection and not the box's own toggled state.
            holder.check.isChecked = presenter.isSelected(room)
            holder.itemView.setOnClickListener { presenter.toggle(room) }
            holder.check.setOnClickListener { presenter.toggle(room) }
        }
    }
}
