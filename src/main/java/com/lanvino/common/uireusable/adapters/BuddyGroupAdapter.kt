/*
 * Shows buddies in a RecyclerView under group headers that can be collapsed. The list arrives from
 * a Flowable of ready-built rows and is diffed against the rows on screen. Tapping a header adds
 * or removes that group's child rows directly in the local list. AdapterState holds the expanded
 * group titles, the selected buddy and the starting rows. The adapter writes to that state, and
 * the view holders read it in bind. Until subscribe() is called and its stream emits, the adapter
 * shows only the rows taken from cachedItems.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ChatParticipantKey
import com.lanvino.common.controller.im.chatroom.ChatRoomColorBuilder
import com.lanvino.common.controller.im.util.getInitials
import com.lanvino.common.controller.settings.ESetting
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
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter.BaseItemForGroupAdapter.GroupItem
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter.ViewHolder.BuddyGroupViewHolder
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter.ViewHolder.BuddyViewHolder
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter.ViewHolder.EmptyItemViewHolder
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter.ViewHolder.LastItemViewHolder
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The callbacks passed in are called from the view holders' listeners, and branding supplies the
 * selection and ripple colours.
 */
class BuddyGroupAdapter(
        private val itemsFlowable: Flowable<List<BaseItemForGroupAdapter>>,
        private val onChildItemClicked: (BaseItemForGroupAdapter.ChildItem) -> Unit,
        private val onChildItemLongClicked: (View, BaseItemForGroupAdapter.ChildItem) -> Unit,
        private val startOneAtOnePtt: (PttIdentity) -> Unit,
        private val branding: Branding,
        private val adapterState: AdapterState
) : BuddyTabAdapter<BuddyGroupAdapter.ViewHolder>() {

    /**
     * A copy of the cached rows, so a list is shown before the first emission. Expanding or
     * collapsing changes this list in place, and each emission from subscribe replaces it.
     */
    private var items = adapterState.cachedItems.toMutableList()

    override fun getItemCount() = items.size

    /**
     * The diff is computed on the main thread against the items currently shown, followed there
     * by the list swap and the change dispatch. On error, CrashInDebug is called and items stay as they were.
     */
    override fun subscribe(): Disposable = itemsFlowable
            .observeOn(AndroidSchedulers.mainThread())
            .map { it to diffDataClassLists(items, it, BaseItemForGroupAdapter::keyForDiffUtil) }
            .subscribe({ (list, result) ->
                items = list.toMutableList()
                // The list must be swapped before dispatching, because the insert, remove and
                // change callbacks lead to rebinds that read items by position.
                result.dispatchUpdatesTo(this)
            }, { CrashInDebug.with("BuddyGroupAdapter", it) })

    /**
     * The view type is the layout resource id itself, so onCreateViewHolder can inflate it
     * directly. The when covers every subclass of the sealed class, so adding a row kind requires
     * a new branch here.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is BaseItemForGroupAdapter.GroupItem -> R.layout.group_layout_item
        is BaseItemForGroupAdapter.ChildItem -> R.layout.buddy_child_item
        is BaseItemForGroupAdapter.LastItem -> R.layout.last_item_fab_placeholder
        is BaseItemForGroupAdapter.EmptyItem -> R.layout.recycler_no_data_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, viewType)

        return when {
            viewType == R.layout.group_layout_item -> createGroupViewHolder(view)
            viewType == R.layout.buddy_child_item -> createBuddyViewHolder(view)
            viewType == R.layout.last_item_fab_placeholder -> LastItemViewHolder(view)
            viewType == R.layout.recycler_no_data_item -> EmptyItemViewHolder(view)
            else -> run {
                CrashInDebug.with("BuddyGroupAdapter", "Unknown view type: $viewType")
                BuddyViewHolder(view, branding, startOneAtOnePtt)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // The casts depend on getItemViewType having paired each holder class with its row kind; a
        // mismatch throws ClassCastException.
        ensure exhaustive when (holder) {
            is BuddyGroupViewHolder -> holder.bind(item as BaseItemForGroupAdapter.GroupItem, adapterState)
            is BuddyViewHolder -> holder.bind(item as BaseItemForGroupAdapter.ChildItem, adapterState)
            is EmptyItemViewHolder -> {}
            is LastItemViewHolder -> {}
        }
    }

    private fun createBuddyViewHolder(view: View): BuddyViewHolder {
        val holder = BuddyViewHolder(view, branding, startOneAtOnePtt)

        // The listener is set once per holder and reads holder.item when tapped, so it always acts
        // on the row most recently bound.
        view.onClick {
            onChildItemClicked(holder.item)

            if (AndroidUtils.Screen.isTablet(view.context)) {
                adapterState.selectedBuddy = holder.item.buddyKey
                // Rebinding everything clears the background of the previously selected row as
                // well as painting the new one.
                notifyDataSetChanged()
            }
        }

        view.setOnLongClickListener { v ->
            onChildItemLongClicked(v, holder.item)
            // Returning true consumes the long press.
            true
        }

        return holder
    }

    private fun createGroupViewHolder(view: View): BuddyGroupViewHolder {
        val holder = BuddyGroupViewHolder(view)
        view.onClick { toggleExpandedState(holder) }
        return holder
    }

    /**
     * For example, a header at position 3 with four buddies collapses by removing positions 4 to
     * 7, or expands by inserting them at 4. The header is then redrawn so its arrow flips.
     * Expansion is keyed by title, so groups that share a title also share this state. Removal
     * works by data-class equality.
     */
    private fun toggleExpandedState(viewHolder: BuddyGroupViewHolder) {
        val item = viewHolder.item
        val title = item.title

        if (adapterState.expandedGroups.contains(title)) {
            adapterState.expandedGroups.remove(title)
            items.removeAll(item.buddyItems)
            notifyItemRangeRemoved(viewHolder.adapterPosition + 1, item.buddyItems.size)
        } else {
            adapterState.expandedGroups.add(title)
            items.addAll(viewHolder.adapterPosition + 1, item.buddyItems)
            notifyItemRangeInserted(viewHolder.adapterPosition + 1, item.buddyItems.size)
        }
        notifyItemChanged(viewHolder.adapterPosition)
    }

    /**
     * Each key starts with a letter for its row kind, so a group titled "X" ("GX") can never match
     * a buddy key.
     */
    sealed class BaseItemForGroupAdapter {
        abstract val keyForDiffUtil: String

        data class GroupItem(
                val title: String,
                val buddyItems: List<ChildItem>
        ) : BaseItemForGroupAdapter() {
            override val keyForDiffUtil = "G$title"
        }

        data class ChildItem(
                val buddyKey: ChatParticipantKey,
                val avatar: Avatar,
                val presenceIcon: Int,
                val name: CharSequence,
                val presenceNote: String
        ) : BaseItemForGroupAdapter() {
            override val keyForDiffUtil = "B$buddyKey"
            /**
             * Declared in the body, so it is left out of equals, hashCode and copy. It must be
             * assigned before bind reads it, or an UninitializedPropertyAccessException is thrown.
             */
            lateinit var buddy: Buddy
        }

        object LastItem : BaseItemForGroupAdapter() {
            override val keyForDiffUtil = "L"
        }

        object EmptyItem : BaseItemForGroupAdapter() {
            override val keyForDiffUtil = "E"
        }
    }

    sealed class ViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class BuddyViewHolder(itemView: View, private val branding: Branding, private val startOneAtOnePtt : (PttIdentity) -> Unit): ViewHolder(itemView) {
            lateinit var item: ChildItem
            val avatar: ImageView = itemView.findViewById(R.id.buddy_child_item_avatar)
            val presenceIcon: ImageView = itemView.findViewById(R.id.buddy_child_item_presence_icon)
            val name: TextView = itemView.findViewById(R.id.buddy_child_item_name)
            val presenceNote: TextView = itemView.findViewById(R.id.buddy_child_item_presence_text)
            val ptt: ImageView = itemView.findViewById(R.id.buddy_child_item_ptt)

            init {
                // The tag is an identity set in bind, and only when the button is made visible.
                ptt.setOnClickListener {
                    startOneAtOnePtt(it.tag as PttIdentity)
                }
            }

            fun bind(item: ChildItem, adapterState: AdapterState) {
                this.item = item

                // On tablets the selected buddy stays highlighted with the branding colour; on
                // phones a bounded ripple gives touch feedback instead.
                if (AndroidUtils.Screen.isTablet(avatar.context)) {
                    val isSelected = adapterState.selectedBuddy == item.buddyKey
                    itemView.setBackgroundColor(if (isSelected) branding.selectionColor.value else Color.TRANSPARENT)
                } else {
                    branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
                }
                loadAvatar(avatar, item.avatar)

                presenceIcon.setImageResource(item.presenceIcon)

                name.text = item.name
                presenceNote.text = item.presenceNote
                // An empty note is hidden so it takes no space.
                presenceNote.setVisible(item.presenceNote.isNotEmpty())

                // Ptt
                ptt.visibility = View.GONE
                // The button is hidden first because holders are reused. It becomes visible only
                // when one-to-one push-to-talk is enabled and the buddy is an XmppBuddy, whose JID
                // and display name go into the tag.
                if(BriaGraph.pushToTalk.isOneToOneEnabled()) {
                    (item.buddy as? XmppBuddy)?.let{ xmppBuddy ->
                        ptt.visibility = View.VISIBLE
                        ptt.tag = PttIdentity(PttIdentity.Type.Xmpp, xmppBuddy.key.jid.rawValue , xmppBuddy.displayName)
                    }
                }
            }
        }

        class BuddyGroupViewHolder(itemView: View) : ViewHolder(itemView) {
            lateinit var item: GroupItem
            private val groupInitials: TextView = itemView.findViewById(R.id.group_item_initials)
            private val groupName: TextView = itemView.findViewById(R.id.group_item_name)
            private val arrow: ImageView = itemView.findViewById(R.id.group_item_arrow)

            fun bind(item: GroupItem, adapterState: AdapterState) {
                this.item = item

                // For example, "Work" with four buddies shows "Work (4)". The count is the same
                // whether the group is expanded or collapsed.
                groupName.text = item.title + " (" + item.buddyItems.size + ")"
                groupInitials.text = item.title.getInitials()
                groupInitials.setBackgroundColor(ChatRoomColorBuilder.getColorFromString(item.title))

                // A down arrow means the group's title is in expandedGroups; otherwise a right
                // arrow is shown.
                arrow.setImageResource(if (adapterState.expandedGroups.contains(item.title))
                    R.drawable.ic_keyboard_arrow_down_24px else R.drawable.ic_keyboard_arrow_right_24px)
            }
        }

        class LastItemViewHolder(itemView: View) : ViewHolder(itemView)
        /**
         * The text is fixed, so it is set once here instead of in a bind.
         */
        class EmptyItemViewHolder(itemView: View) : ViewHolder(itemView) {
            private val text: TextView = itemView.findViewById(R.id.recycler_no_data_item_text)

            init {
                text.setText(R.string.tBuddiesEmpty)
            }
        }
    }

    /**
     * cachedItems is read only when the adapter is created. expandedGroups, keyed by group title,
     * and selectedBuddy are written by the adapter and read by the holders on every bind.
     */
    class AdapterState(var cachedItems: List<BaseItemForGroupAdapter>,
                       val expandedGroups: MutableSet<String>,
                       var selectedBuddy: ChatParticipantKey?)
}
