/*
 * Shows a list of accounts plus one trailing placeholder row, and keeps it current from a stream
 * of item lists. The adapter starts from cached items. Once onStart is called, each new list is
 * diffed against the previous one on a computation thread, and the result is applied to the
 * adapter. Account rows send clicks and long clicks straight to the caller's callbacks. Switch
 * toggles first go through the adapter, which updates its stored item before passing the change
 * on.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.accountlist.AccountListPresenter.Item
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AccountListAdapter(
        cachedData: List<Item>,
        private val dataFlowable: Flowable<List<Item>>,
        private val onItemClicked: (Item.AccountItem) -> Unit,
        private val onItemLongClicked: (Item.AccountItem, View) -> Unit,
        private val onAccountEnabledToggled: (Item.AccountItem, Boolean) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<AccountListAdapter.ViewHolder>() {

    /**
     * Replaced whole by each emission in onStart, and read by position in getItemViewType and
     * onBindViewHolder.
     */
    private var items = cachedData

    override fun getItemCount() = items.size

    fun onStart(startStopDisposables: CompositeDisposable) {
        // The local copy lets the diff run against the last list it saw, without reading items
        // from another thread.
        var lastData = items
        dataFlowable
                .observeOn(Schedulers.computation())
                .map { newData ->
                    val diffResult = diffDataClassLists(lastData, newData) { it.idForDiffing }
                    // Updated inside map, so the next emission is diffed against this one even
                    // before the subscriber has applied it.
                    lastData = newData
                    Pair(newData, diffResult)
                }
                .subscribeOnStart(startStopDisposables) { (newData, diffResult) ->
                    items = newData
                    // items is assigned before the updates are dispatched, so any rebinds that
                    // follow read the new list.
                    diffResult.dispatchUpdatesTo(this)
                }
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the layout resource itself, so onCreateViewHolder can inflate it
        // directly.
        return when (items[position]) {
            is Item.AccountItem -> R.layout.account_list_item_p
            Item.LastItem -> R.layout.last_item_fab_placeholder
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = inflateForRecycler(parent, viewType)

        return if (viewType == R.layout.account_list_item_p) {
            ViewHolder.Account(
                    inflatedView,
                    branding,
                    onItemClicked,
                    onItemLongClicked,
                    ::handleAccountEnabledToggled
            )
        } else {
            ViewHolder.LastItem(inflatedView)
        }
    }

    private fun handleAccountEnabledToggled(item: Item.AccountItem, newState: Boolean) {
        // Looks the item up by id in the current list, because the bound item may be stale after a
        // diff.
        items.filterIsInstance<Item.AccountItem>().firstOrNull { it.id == item.id }.let {
            if (it != null) {
                // Flips the stored flag rather than assigning newState, then still forwards
                // newState unchanged.
                it.isEnabled = !it.isEnabled
            } else {
                // A missing id is reported through CrashInDebug, and the callback is still
                // invoked.
                CrashInDebug.with("AccountListAdapter", "Item not found.")
            }
        }

        onAccountEnabledToggled(item, newState)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        ensure exhaustive when (val item = items[position]) {
            is Item.AccountItem -> (viewHolder as ViewHolder.Account).bind(item)
            Item.LastItem -> { /* no-op */ }
        }
    }

    /**
     * Sealed, so the when in onBindViewHolder covers both row kinds.
     */
    sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class Account(
                itemView: View,
                private val branding: Branding,
                private val onItemClicked: (Item.AccountItem) -> Unit,
                private val onItemLongClicked: (Item.AccountItem, View) -> Unit,
                private val onAccountEnabledToggled: (Item.AccountItem, Boolean) -> Unit
        ) : ViewHolder(itemView) {

            /**
             * Set on each bind to the row's latest item.
             */
            lateinit var item: Item.AccountItem
            var accountName: TextView = itemView.findViewById(R.id.account_item_name)
            var accountInfo: TextView = itemView.findViewById(R.id.account_item_info)
            var registrationError: TextView = itemView.findViewById(R.id.account_item_error)
            var mainIcon: ImageView = itemView.findViewById(R.id.account_list_item_main_icon)
            var pushIcon: ImageView = itemView.findViewById(R.id.account_list_item_push_icon)
            var syncIcon: ImageView = itemView.findViewById(R.id.account_list_item_sync_icon)
            var switchView: SwitchCompat = itemView.findViewById(R.id.account_item_switch)
            var primaryIndicator: ImageView = itemView.findViewById(R.id.account_list_primary_indicator)

            init {
                // Drawable and tint are fixed for every account row; bind only shows or hides the
                // indicator.
                primaryIndicator.setImageResource(R.drawable.ic_circle_red)
                primaryIndicator.imageTintList = ColorStateList.valueOf(0xFF39B24A.toInt())
            }

            fun bind(item: Item.AccountItem) {
                this.item = item

                // Recycled views may carry an earlier row's ripple and listeners, so the
                // non-clickable branch clears them explicitly.
                if (item.isClickable) {
                    branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
                    itemView.onClick { onItemClicked(item) }
                    itemView.onLongClick { onItemLongClicked(item, itemView) }
                } else {
                    itemView.background = null
                    itemView.setOnClickListener(null)
                    itemView.setOnLongClickListener(null)
                }

                accountName.text = item.name

                mainIcon.setImageResource(item.mainIcon)
                pushIcon.setImageResource(item.pushIcon)
                syncIcon.setImageResource(item.syncIcon)

                primaryIndicator.setVisible(item.isPrimary)

                if (item.info == null) {
                    accountInfo.visibility = View.GONE
                } else {
                    accountInfo.text = item.info
                    accountInfo.visibility = View.VISIBLE
                    // Info text is selectable only on rows that show no switch.
                    accountInfo.setTextIsSelectable(!item.canEnableAndDisable)
                }

                if (item.canEnableAndDisable) {
                    switchView.visibility = View.VISIBLE
                    // Removing the listener before setting isChecked stops a recycled view from
                    // firing the callback for a programmatic change.
                    switchView.setOnCheckedChangeListener(null)
                    switchView.isChecked = item.isEnabled
                    switchView.setOnCheckedChangeListener { _, newState -> onAccountEnabledToggled(item, newState) }
                } else {
                    switchView.visibility = View.GONE
                    // Clearing the listener keeps a hidden switch from calling back with an
                    // earlier item.
                    switchView.setOnCheckedChangeListener(null)
                }

                registrationError.text = item.error

                val error = item.error
                // The error text is always set, but it is shown only when it is non-empty and does
                // not contain "801"; for example, a null or empty error hides the view.
                val isErrorVisible = error != null && !error.isEmpty() && !error.contains("801")
                registrationError.setVisible(isErrorVisible)
            }
        }

        /**
         * The placeholder row binds nothing.
         */
        class LastItem(itemView: View) : ViewHolder(itemView)
    }
}
