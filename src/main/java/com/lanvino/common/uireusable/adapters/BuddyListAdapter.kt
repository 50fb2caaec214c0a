/*
 * Fills buddy-picker rows from Buddy items of a data provider, using the multi-select base adapter
 * for selection state. The adapter only creates holders and, on each update, fetches the buddy at
 * the position and passes it to the nested binder, together with whether it is selected and the
 * current selection mode. The binder reads the check-mark drawable and the selection colour once,
 * when the adapter is built, and then sets every view of the row on each bind. The friend picker
 * reuses both the holder and the binder.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

/**
 * Buddies to pick (buddy picker): photo, name, presence icon and note. In multi-selection mode a
 * picked buddy shows a check mark in place of the photo; in single mode its row is highlighted.
 */
class BuddyListAdapter(
        recyclerView: RecyclerView,
        dataProvider: ISimpleDataProvider<Buddy>,
        layouts: IntArray
) : AbstractMultiSelectRecyclerAdapter<Buddy, BuddyListAdapter.ViewHolder>(dataProvider, *layouts) {

    /**
     * Built once from the RecyclerView's context, so a ColorSelection setting changed after
     * construction is not seen by this adapter.
     */
    private val rowBinder = PersonRowBinder(recyclerView)

    override fun provideNewViewHolder(itemView: View, layoutId: Int) = ViewHolder(itemView)

    override fun onNewViewHolderReady(viewHolder: ViewHolder, viewType: Int) {
        // Only the starting state: bind sets the note's visibility again on every update.
        viewHolder.presenceNote.visibility = View.GONE
    }

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        // With no provider or a null item, the holder keeps whatever it showed before.
        val buddy = dataProvider?.getItemAt(position) ?: return
        rowBinder.bind(viewHolder, buddy, isSelected(position), selectionMode)
    }

    /** A person row of layout buddy_list_item_new. */
    class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        val photo: ImageView = itemView.findViewById(R.id.buddy_list_item_photo)
        val name: TextView = itemView.findViewById(R.id.buddy_list_item_name)
        val presenceIcon: ImageView = itemView.findViewById(R.id.buddy_list_item_presence_icon)
        val presenceNote: TextView = itemView.findViewById(R.id.buddy_list_item_presence_note)
    }

    /** Fills a [ViewHolder] from a person; shared by the buddy and friend pickers. */
    internal class PersonRowBinder(recyclerView: RecyclerView) {
        private val checkMark = ContextCompat.getDrawable(recyclerView.context, R.drawable.contact_list_check_mark)
        /**
         * Forces the alpha byte to 255 whatever the decoded value holds, so 0x003366CC and
         * 0x803366CC both become 0xFF3366CC and the highlight is never see-through.
         */
        private val selectionColor = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorSelection)) or 0xFF000000.toInt()

        fun bind(holder: ViewHolder, person: IPersonListItem, selected: Boolean,
                 mode: AbstractMultiSelectRecyclerAdapter.SelectionMode) {
            // Set on every bind, because holders are recycled and a previously highlighted row
            // would otherwise keep its colour.
            holder.getContent().setBackgroundColor(
                    if (selected && mode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) selectionColor else Color.WHITE)
            if (selected && mode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi) {
                // Cancels any Glide load still pending for this view, so an avatar arriving late
                // cannot replace the check mark.
                GlideApp.with(holder.photo.context).clear(holder.photo)
                holder.photo.setImageDrawable(checkMark)
            } else {
                val context = holder.photo.context
                // The avatar URI wins; the preloaded bitmap is used only when the URI is null.
                GlideApp.with(context)
                        .load(person.avatarUri ?: person.getPreloadedBitmap(context))
                        .placeholder(R.drawable.default_avatar)
                        .into(holder.photo)
            }
            holder.name.text = person.displayName

            val presence = person.presence
            val status = presence?.status
            // A person with no presence, or a presence without status, gets no icon and the icon
            // takes no space.
            if (status != null) {
                holder.presenceIcon.setImageResource(status.iconResourceId)
                holder.presenceIcon.visibility = View.VISIBLE
            } else {
                holder.presenceIcon.visibility = View.GONE
            }
            val note = presence?.getPresenceNote(holder.itemView.context)
            holder.presenceNote.text = note
            // A null, empty or whitespace-only note is hidden rather than shown as an empty line.
            holder.presenceNote.visibility = if (note.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }
}
