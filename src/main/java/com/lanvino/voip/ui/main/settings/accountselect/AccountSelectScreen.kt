/*
 * Shows a titled, selectable list of accounts and closes with the account the user taps. Settings
 * come from a bundle read at creation and again on each new config: a filter choice, a preselected
 * account id and a badge flag, all forwarded to the presenter. The presenter fills its items
 * immediately, so the adapter is built from a populated list. Later ACCOUNT_LIST_CHANGED events
 * push the rebuilt items to the adapter, but only between start and stop, when the presenter is
 * subscribed.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectPresenter.Events

@Layout(R.layout.account_select_list_v2)
class AccountSelectScreen : AbstractScreen<AccountSelectPresenter>() {

    /**
     * Bundle keys a caller uses to configure the screen; any key left out falls back to the
     * defaults in applyScreenConfig.
     */
    companion object {
        const val TAG = "AccountSelectScreen"
        const val KEY_TITLE = "SCREEN_TITLE"
        const val KEY_FILTER = "ACCOUNT_FILTER"
        const val KEY_SELECTED_ACCOUNT = "ACCOUNT_ID"
        const val KEY_SHOW_BADGE_INFO = "SHOW_BADGE_INFO"
    }

    /**
     * Returned through dismissWithObjectResult when a row is tapped.
     */
    class Result(
            val account: Account,
    )

    /**
     * Read back from the bundle as a serializable value and mapped to an accounts filter by
     * findAccountFilter.
     */
    enum class FilterType {
        FILTER_ALL,
        FILTER_SIP_ACTIVE,
        FILTER_SIP_ENABLED,
        FILTER_IM_ACTIVE_NO_HARDWIRED,
        FILTER_SMS_ACTIVE
    }

    private val coloring: Coloring get() = BriaGraph.coloring
    private val branding: Branding get() = BriaGraph.branding

    @InjectView(R.id.account_select_list) private lateinit var recycler: RecyclerView
    @InjectView(R.id.dialog_screen_title) private lateinit var title: TextView
    private lateinit var adapter: AccountSelectListAdapter

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes every event type comes from this presenter's Events enum.
        when (event.type as Events) {
            Events.ACCOUNT_LIST_CHANGED -> {
                adapter.setItems(presenter.items)
            }
        }
    }

    override fun getPresenterClass(): Class<out AccountSelectPresenter> = AccountSelectPresenter::class.java

    /**
     * The header text is set directly on the title view in onCreate instead.
     */
    override fun getTitle(): String? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Runs before the adapter is created, so presenter.items already holds the filtered rows
        // when the adapter receives them.
        applyScreenConfig(bundle)

        // Falls back to the default chooser title when the bundle is null or has no title.
        title.text = bundle?.getString(KEY_TITLE) ?: getString(R.string.tAccChooserDialog)

        adapter = AccountSelectListAdapter(presenter.items, ::onItemClick, coloring, branding)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        applyScreenConfig(bundle)
        updateTitle()
    }

    private fun applyScreenConfig(bundle: Bundle?) {
        // Defaults are FILTER_ALL, id -1 and no badges. For example, a bundle holding only
        // FILTER_SMS_ACTIVE yields the ACTIVE_SMS filter with id -1, so no row is marked selected
        // and no badges appear.
        val filterType = bundle?.getSerializable(KEY_FILTER) as? FilterType ?: FilterType.FILTER_ALL
        val accountId = bundle?.getInt(KEY_SELECTED_ACCOUNT, -1) ?: -1
        val showBadgeInfo = bundle?.getBoolean(KEY_SHOW_BADGE_INFO, false) ?: false

        presenter.setAccountListConfig(filterType.findAccountFilter(), accountId, showBadgeInfo)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Attaching here and detaching in onStop limits the account observers to the visible
        // lifetime.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    private fun FilterType.findAccountFilter(): IAccountsFilter {
        // The when covers every FilterType value, so adding a new one will not compile until it is
        // mapped here.
        return when (this) {
            FilterType.FILTER_SIP_ACTIVE -> AccountsFilter.ACTIVE_SIP
            FilterType.FILTER_SIP_ENABLED -> AccountsFilter.ENABLED_SIP
            FilterType.FILTER_SMS_ACTIVE -> AccountsFilter.ACTIVE_SMS
            FilterType.FILTER_IM_ACTIVE_NO_HARDWIRED -> AccountsFilter.ACTIVE_IM_NO_HARDWIRED
            FilterType.FILTER_ALL -> AccountsFilter.ALL
        }
    }

    private fun onItemClick(item: AccountSelectListItem) {
        // Closes the screen with the tapped row's account; the presenter's selection is not
        // updated.
        dismissWithObjectResult(Result(item.account))
    }
}
