/*
 * Lists the settings from DeveloperSettingsPresenter in a RecyclerView through
 * DeveloperSettingsAdapter, and narrows them as the search text changes. onCreate fills the
 * adapter with the unfiltered rows. Each edit of the search field then replaces the adapter's rows
 * with the presenter's filtered ones. In the switcher, a tap goes to the presenter's toggle and
 * the row it returns is handed back to the adapter. Presenter events are ignored.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The developer's setting switcher (DEVELOPER_SETTINGS) and settings viewer (DEV_SETTINGS_VIEWER),
 * opened by their dialer codes in a debug build: every setting with its value and default,
 * narrowed by the search text. In the switcher a tap switches a boolean setting; the viewer only
 * shows them.
 */
@Layout(R.layout.developer_settings_screen)
class DeveloperSettingsScreen : AbstractScreen<DeveloperSettingsPresenter>() {

    @InjectView(R.id.developer_settings_search)
    private lateinit var search: EditText

    @InjectView(R.id.developer_settings_list)
    private lateinit var list: RecyclerView

    private lateinit var adapter: DeveloperSettingsAdapter

    /**
     * Only the DEV_SETTINGS_VIEWER descriptor makes a viewer; any other descriptor, such as
     * DEVELOPER_SETTINGS, gives the switcher's title and tap behaviour.
     */
    private val isViewer: Boolean
        get() = descriptor == EScreenList.DEV_SETTINGS_VIEWER

    override fun getPresenterClass(): Class<out DeveloperSettingsPresenter> = DeveloperSettingsPresenter::class.java

    override fun getTitle(): String = getString(if (isViewer) R.string.tDevSettingsViewer else R.string.tDevSettingsSwitcher)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tap handler reads adapter only when a tap comes, which is after this assignment, so
        // it may refer to the adapter it is passed to. toggle returns a non-boolean row unchanged.
        adapter = DeveloperSettingsAdapter(presenter.getItems().toMutableList(), { item ->
            if (!isViewer) adapter.itemHasChanged(presenter.toggle(item))
        }, BriaGraph.branding)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                // The rows are cleared and refilled in the same list. The presenter trims the text
                // and ignores case, so " PTT" and "ptt" give the same rows, and an empty text
                // gives them all.
                adapter.items.clear()
                adapter.items.addAll(presenter.getItems(text.toString()))
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
    }

    override fun onPresenterEvent(event: PresenterEvent) = Unit
}
