/*
 * Shows chat participants for picking, with placeholder rows when there are no buddies or no
 * matches, and supplies section data for fast scrolling. onStart subscribes to a Flowable of
 * ListData and diffs each emission against the previous one on the computation scheduler. The
 * subscriber then stores the new list and dispatches the diff to the adapter. Buddy rows show a
 * check mark instead of the avatar while the shared AdapterState lists their key as selected.
 * selectionStateChangedFor asks one row to rebind after a selection change, and row clicks go to
 * onItemClicked.
 */
package com.lanvino.voip.ui.shared.pickers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerPresenter.AdapterState
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerPresenter.Item
import com.lanvino.voip.ui.shared.pickers.ChatRoomMembersPickerPresenter.ListData

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChatRoomMembersPickerAdapter (
        private val adapterState: AdapterState,
        private var dataFlowable: Flowable<ListData>,
        private val onItemClicked: (Item.Buddy) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<ChatRoomMembersPickerAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Starting from adapterState.cachedData fills the list before the first emission arrives and
     * gives the first diff something to compare against.
     */
    private var data = adapterState.cachedData

    fun onStart(startStopDisposables: CompositeDisposable) {
        // diff is computed off the main thread, the result is applied in the subscriber
        var previous = data
        // The diff is paired with its data so the subscriber applies both together.
        dataFlowable
                .observeOn(Schedulers.computation())
                .map { newData ->
                    val diffed = newData to diffDataClassLists(previous.items, newData.items) { it.getKeyForDiffUtil() }
                    // previous advances inside map, so the next emission is diffed against this
                    // one even before the subscriber has applied it.
                    previous = newData
                    diffed
                }
                .subscribeOnStart(startStopDisposables) { (newData, diffResult) ->
                    data = newData
                    // data is assigned before dispatching, so binds triggered by the dispatch read
                    // the new list.
                    diffResult.dispatchUpdatesTo(this)
                }
    }

    override fun getItemCount(): Int = data.items.size

    /**
     * The layout resource ID doubles as the view type, which lets onCreateViewHolder inflate it
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data.items[position]
        return when (item) {
            is Item.Buddy -> R.layout.chat_room_members_picker_item

            is Item.NoBuddies, is Item.NoMatches -> R.layout.recycler_no_data_item
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflateForRecycler(parent, viewType)
        return when (viewType) {
            R.layout.chat_room_members_picker_item -> createBuddyViewHolder(v)
            R.layout.recycler_no_data_item -> ViewHolder.EmptyItemViewHolder(v)

            else -> {
                // An unrecognised view type is reported through CrashInDebug and falls back to an
                // empty-row holder.
                CrashInDebug.with("ChatRoomMembersPickerAdapter", "Unknown view type: $viewType")
                ViewHolder.EmptyItemViewHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.items[position]

        // The casts rely on getItemViewType giving each item kind the layout whose holder
        // onCreateViewHolder creates for it.
        ensure(when (item) {
            is Item.Buddy -> (holder as ViewHolder.BuddyHolder).bind(item, adapterState)
            is Item.NoBuddies, is Item.NoMatches -> (holder as ViewHolder.EmptyItemViewHolder).bind(item)
        })
    }

    private fun createBuddyViewHolder(v: View): ViewHolder.BuddyHolder {
        val holder = ViewHolder.BuddyHolder(v, branding)
        // The listener reads holder.item at click time, so a recycled holder reports whichever
        // Buddy it was last bound to.
        v.onClick { onItemClicked(holder.item) }
        branding.rippleOnTouchBounded(v, ESetting.ColorSelection)
        return holder
    }

    /**
     * All three section methods delegate to data.sections, so they reflect the most recently
     * applied list.
     */
    override fun getSections(): Array<String> {
        return data.sections.sections
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return data.sections.getPositionForSection(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        return data.sections.getSectionForPosition(position)
    }

    /**
     * Rebinding the row makes it check adapterState.selectedBuddies again and swap between the
     * check mark and the avatar.
     */
    fun selectionStateChangedFor(key: XmppChatParticipantKey) {
        val buddies = data.items.filterIsInstance<Item.Buddy>()
        // The index is counted over Buddy items only, and a key that is not found leaves the list
        // untouched.
        val position = buddies.indexOfFirst { it.buddyKey == key }
        if (position >= 0)
            notifyItemChanged(position)
    }

    sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class EmptyItemViewHolder(itemView: View) : ViewHolder(itemView) {
            private val text: TextView = itemView.findViewById(R.id.recycler_no_data_item_text)

            /**
             * Any item other than NoBuddies or NoMatches leaves the text empty.
             */
            fun bind(baseItem: Item) {
                text.text = when (baseItem) {
                    Item.NoBuddies -> text.context.getString(R.string.tBuddiesEmpty)
                    Item.NoMatches -> text.context.getString(R.string.tNoMatchesFound)

                    else -> ""
                }
            }
        }

        class BuddyHolder(itemView: View,
                          private val branding: Branding) : ViewHolder(itemView) {
            /**
             * lateinit, and set by bind before the row can be shown.
             */
            lateinit var item: Item.Buddy

            private val avatar: ImageView = itemView.findViewById(R.id.avatar_and_presence_icon_avatar)
            private val presenceIcon: ImageView = itemView.findViewById(R.id.avatar_and_presence_icon_presence_icon)
            private val name: TextView = itemView.findViewById(R.id.chat_room_members_picker_item_name)
            private val presenceNote: TextView = itemView.findViewById(R.id.chat_room_members_picker_item_presence_text)
            /**
             * Built once per holder on the first selected bind, then tinted with the branding
             * colour.
             */
            private val checkMark by lazy {
                val drawable = AppCompatResources.getDrawable(avatar.context, R.drawable.ic_checkmark)!!
                drawable.tintWithColorProper(branding.colorBrandTint.value)
            }

            fun bind(item: Item.Buddy, adapterState: AdapterState) {
                this.item = item

                // Selection comes from the shared adapterState, not from the item, so a row's look
                // can change without new list data.
                if (adapterState.selectedBuddies.contains(item.buddyKey))
                    getGlideSafe(avatar).load(checkMark).into(avatar)
                else
                    avatar.loadAvatar(Avatar.of(item.avatar))

                presenceIcon.setImageResource(item.presenceIcon)
                // The presence icon's content description comes from the item's presenceString
                // resource.
                presenceIcon.contentDescription = presenceIcon.context.getString(item.presenceString)

                name.text = item.name
                presenceNote.text = item.presenceNote
            }
        }
    }
}
