/*
 * Sets up the status list and the note field from the presenter once in onCreate, then refreshes
 * the highlighted status each time the screen starts and whenever the presenter reports
 * PRESENCE_UPDATED. Status taps go straight to chooseStatus, while the note reaches saveNote only
 * from the Save menu item or the keyboard's done action, so typing alone publishes nothing.
 * Presenter events arrive only between onStart and onStop, and the showPresence call in onStart
 * picks up anything that changed while the screen was stopped.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Where the user changes their own presence: a tap on a status publishes it at once; the note is
 * published with Save (or the keyboard's done). The status list shows only while IM presence is
 * on, the note only unless the brand disables it.
 */
@Layout(R.layout.presence_change_screen)
@Menu(R.menu.presence_change_menu)
class PresenceChangeScreen : AbstractScreen<PresenceChangePresenter>() {

    @InjectView(R.id.presence_change_list)
    private lateinit var list: RecyclerView

    @InjectView(R.id.presence_change_note)
    private lateinit var note: EditText

    private lateinit var adapter: PresenceChangeAdapter

    override fun getPresenterClass() = PresenceChangePresenter::class.java

    override fun getTitle(): String = getString(R.string.tPresenceChangeTitle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status list given here is only a starting point: showPresence replaces it with
        // setData, because the statuses on offer can change. The tap callback goes through
        // chooseStatus, which does nothing when status changes are off.
        adapter = PresenceChangeAdapter(presenter.statuses, { presenter.chooseStatus(it) }, BriaGraph.branding)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        list.setVisible(presenter.canChangeStatus)
        note.setVisible(presenter.canChangeNote)
        // The note is filled in only here, since showPresence never touches it, so a presence
        // update does not overwrite text the user is typing.
        note.setText(presenter.presence.realPresenceNote)
        note.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) presenter.saveNote(note.text.toString())
            // Returning false leaves the action unconsumed, so the field's default handling of
            // done still runs after the save.
            false
        }
        showPresence()
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        // Catches up on presence changes that happened while the screen was unsubscribed.
        showPresence()
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == PresenceChangePresenter.Events.PRESENCE_UPDATED) showPresence()
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // With the note hidden there is nothing to save, so the Save item is removed.
        if (!presenter.canChangeNote) menu.removeItem(R.id.mi_presence_change_save)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Any other item goes to the base screen.
        if (item.itemId != R.id.mi_presence_change_save) return super.onMenuItemClick(item)
        presenter.saveNote(note.text.toString())
        return true
    }

    private fun showPresence() {
        adapter.setData(presenter.statuses)
        adapter.activeStatus = presenter.presence.status
        adapter.notifyDataSetChanged()
    }
}
