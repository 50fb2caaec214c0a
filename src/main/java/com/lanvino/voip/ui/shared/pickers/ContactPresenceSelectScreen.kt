/*
 * Shows a dialog list where the user picks one extension, or the none row, from a string list
 * passed under KEY_LIST. The presenter turns that list into Items and the adapter displays them. A
 * tap publishes a Result and closes the holding dialog.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.contact_presence_select_screen)
class ContactPresenceSelectScreen : AbstractScreen<ContactPresenceSelectPresenter>() {
    private val branding get() = BriaGraph.branding
    companion object {
        private const val TAG = "ContactPresenceSelectScreen"
        const val KEY_LIST = "KEY_LIST"
    }

    @InjectView(R.id.dialog_screen_title)
    private lateinit var title: TextView

    @InjectView(R.id.contact_presence_select_screen_recycler)
    private lateinit var recycler: RecyclerView

    private lateinit var adapter: ContactPresenceSelectAdapter

    override fun getPresenterClass() = ContactPresenceSelectPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title.setText(R.string.ce_contact_chose_extension)
        // The list is read from the bundle passed to onCreate; if the bundle or the KEY_LIST entry
        // is missing, the !! throws a NullPointerException here.
        val extensions = savedInstanceState!!.getStringArrayList(KEY_LIST)!!

        adapter = ContactPresenceSelectAdapter(presenter.getItems(extensions), { onItemClicked(it) }, branding)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    private fun onItemClicked(item: ContactPresenceSelectPresenter.Item) {
        // When the none row is chosen, the Result carries an empty extension.
        publishResultObject(Result(item.extension))
        dismissScreenHolderDialog()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    /**
     * The header text is set on the title view in onCreate instead.
     */
    override fun getTitle(): String? {
        return null
    }

    class Result(val extension: String)
}
