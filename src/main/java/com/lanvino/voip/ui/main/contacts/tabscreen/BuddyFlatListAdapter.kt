/*
 * Feeds a RecyclerView with a flat list of buddies, an empty-state row and a trailing placeholder
 * row, and lets a fast-scroller jump between sections through SectionIndexer. Rows come from
 * adapterState.cachedData until subscribe is called; each ListData that dataFlowable then emits is
 * diffed against the one before it, and the result is applied on the main thread. AdapterState is
 * passed in from outside and also holds the tablet selection, which bind reads and row clicks
 * write.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.adapters.BuddyTabAdapter
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class BuddyFlatListAdapter(
    private val adapterState: AdapterState,
    private var dataFlowable: Flowable<ListData>,
    private val onItemClicked: (BaseItem.BuddyItem) -> Unit,
    private val onItemLongClicked: (View, BaseItem.BuddyItem) -> Unit,
    private val startOneAtOnePtt: (PttIdentity) -> Unit,
    private val branding: Branding
) : BuddyTabAdapter<BuddyFlatListAdapter.ViewHolder>(), SectionIndexer {

    companion object {
        private const val TAG = "BuddyFlatListAdapter"
    }

    /**
     * cachedData seeds the first list shown; selectedBuddy is compared to each row's buddyKey on
     * tablets, and null highlights no row.
     */
    class AdapterState(
        var cachedData: ListData,
        var selectedBuddy: ChatParticipantKey?
    )

    /**
     * sections must describe positions in this same items list, because the SectionIndexer methods
     * below answer from it.
     */
    class ListData(var items: List<BaseItem>, val sections: Sections)

    sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class BuddyHolder(
            itemView: View,
            private val startOneAtOnePtt: (PttIdentity) -> Unit,
            private val branding: Branding
        ) : ViewHolder(itemView) {

            private val avatar: ImageView = itemView.findViewById(R.id.buddy_flat_list_item_avatar)
            private val presenceIcon: ImageView = itemView.findViewById(R.id.buddy_flat_list_item_presence_icon)
            private val name: TextView = itemView.findViewById(R.id.buddy_flat_list_item_name)
            private val presenceNote: TextView = itemView.findViewById(R.id.buddy_flat_list_item_presence_text)
            private val ptt: ImageView = itemView.findViewById(R.id.buddy_flat_list_item_ptt)

            /**
             * Set on every bind, so the click and long-click handlers always act on the row
             * currently shown in this recycled holder.
             */
            lateinit var item: BaseItem.BuddyItem

            init {
                // Registered once per holder; the PttIdentity comes from the tag that bind stores,
                // and bind only shows the button after setting that tag.
                ptt.setOnClickListener { startOneAtOnePtt(it.tag as PttIdentity) }
            }

            fun bind(item: BaseItem.BuddyItem, adapterState: AdapterState) {
                this.item = item
                // Tablets mark the selected buddy with the branding colour and clear the colour on
                // all other rows; phones get a touch ripple instead of a kept selection.
                if (com.lanvino.common.util.AndroidUtils.Screen.isTablet(avatar.context)) {
                    val checked = adapterState.selectedBuddy == item.buddyKey
                    itemView.setBackgroundColor(if (checked) branding.selectionColor.value else Color.TRANSPARENT)
                } else {
                    branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
                }

                avatar.loadAvatar(item.avatar)
                presenceIcon.setImageResource(item.presenceIcon)
                name.text = item.name
                presenceNote.text = item.presenceNote
                presenceNote.setVisible(item.presenceNote.isNotEmpty())

                // Reset first because holders are reused: otherwise a button left visible by an
                // XMPP buddy would stay on a non-XMPP row.
                ptt.visibility = View.GONE
                if (BriaGraph.pushToTalk.isOneToOneEnabled) {
                    (item.buddy as? XmppBuddy)?.let {
                        ptt.visibility = View.VISIBLE
                        ptt.tag = PttIdentity(
                            PttIdentity.Type.Xmpp,
                            it.key.jid.rawValue,
                            it.displayName
                        )
                    }
                }
            }
        }

        /**
         * Holds no per-item data, so its text is set once when it is created.
         */
        class EmptyItemViewHolder(itemView: View) : ViewHolder(itemView) {
            private val text: TextView = itemView.findViewById(R.id.recycler_no_data_item_text)

            init {
                text.setText(R.string.tBuddiesEmpty)
            }
        }

        class LastItemViewHolder(itemView: View) : ViewHolder(itemView)
    }

    sealed class BaseItem {
        /**
         * Identity used by the diff; the prefixes B, L and E keep a buddy key from ever matching
         * one of the two single-letter markers.
         */
        abstract val keyForDiffUtil: String

        data class BuddyItem(
            val buddyKey: ChatParticipantKey,
            val avatar: Avatar,
            val presenceIcon: Int,
            val name: CharSequence,
            val presenceNote: String
        ) : BaseItem() {
            override val keyForDiffUtil: String
                get() = "B$buddyKey"
            /**
             * Declared in the body, so these are left out of the generated equals, hashCode and
             * copy, and a copied item has them uninitialized. bind reads buddy, so it must be set
             * before the item is shown.
             */
            lateinit var buddy: Buddy
            lateinit var sortKey: String
        }

        object LastItem : BaseItem() {
            override val keyForDiffUtil: String
                get() = "L"
        }

        object EmptyItem : BaseItem() {
            override val keyForDiffUtil: String
                get() = "E"
        }
    }

    /**
     * Starts from the cached list so rows show before the first emission; after that it is only
     * replaced on the main thread, in subscribe.
     */
    private var data = adapterState.cachedData

    override fun getItemCount() = data.items.size

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly.
     */
    override fun getItemViewType(position: Int): Int = when (data.items[position]) {
        is BaseItem.BuddyItem -> R.layout.buddy_flat_list_item
        is BaseItem.LastItem -> R.layout.last_item_fab_placeholder
        is BaseItem.EmptyItem -> R.layout.recycler_no_data_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, viewType)
        return when (viewType) {
            R.layout.buddy_flat_list_item -> createBuddyViewHolder(view)
            R.layout.last_item_fab_placeholder -> ViewHolder.LastItemViewHolder(view)
            R.layout.recycler_no_data_item -> ViewHolder.EmptyItemViewHolder(view)
            else -> {
                // An unexpected type is reported to CrashInDebug and gets an empty placeholder
                // holder instead of failing to bind.
                CrashInDebug.with(TAG, "Unknown view type: $viewType")
                ViewHolder.LastItemViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.items[position]
        ensure {
            when (holder) {
                is ViewHolder.BuddyHolder -> holder.bind(item as BaseItem.BuddyItem, adapterState)
                is ViewHolder.LastItemViewHolder -> {} // ignore
                is ViewHolder.EmptyItemViewHolder -> {} //ignore
            }
        }
    }

    private fun createBuddyViewHolder(view: View): ViewHolder.BuddyHolder {
        val vh = ViewHolder.BuddyHolder(view, startOneAtOnePtt, branding)
        // On tablets a click also moves the selection; every row is redrawn so that both the old
        // and the new highlight update.
        view.onClick {
            onItemClicked(vh.item)
            if (com.lanvino.common.util.AndroidUtils.Screen.isTablet(view.context)) {
                adapterState.selectedBuddy = vh.item.buddyKey
                notifyDataSetChanged()
            }
        }
        view.setOnLongClickListener {
            onItemLongClicked(it, vh.item)
            // Returning true consumes the long press so no click follows it.
            return@setOnLongClickListener true
        }

        return vh
    }

    override fun subscribe(): Disposable {
        // The diff is computed in map, on whatever thread dataFlowable emits on, against the list
        // emitted before it; only applying the result is moved to the main thread.
        var previous = data
        return dataFlowable
            .map { newData ->
                val diffed = newData to diffDataClassLists(previous.items, newData.items) { it.keyForDiffUtil }
                // previous moves forward here, not on the main thread, so each diff compares
                // consecutive emissions even while an earlier result still waits to be applied.
                previous = newData
                diffed
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (newData, result) ->
                data = newData
                result.dispatchUpdatesTo(this)
            }, {
                // An error ends this subscription, and the adapter keeps the last list it applied.
                CrashInDebug.with(TAG, it)
            })
    }

    /**
     * Labels come from whichever ListData was applied last, so they follow every update.
     */
    override fun getSections(): Array<String> {
        return data.sections.sections
    }

    /**
     * Maps a fast-scroller section to an adapter position using the current list.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return data.sections.getPositionForSection(sectionIndex)
    }

    /**
     * Inverse lookup: the section that contains a given adapter position.
     */
    override fun getSectionForPosition(position: Int): Int {
        return data.sections.getSectionForPosition(position)
    }

}
