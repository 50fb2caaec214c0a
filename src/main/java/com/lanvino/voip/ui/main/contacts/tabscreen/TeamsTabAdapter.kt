/*
 * Shows team members in a RecyclerView. It starts from the cached ListData and, after onStart,
 * replaces that data with each emission of dataFlowable. The diff against the previous list is
 * computed off the main thread, and the data and its diff are applied together on the main thread.
 * In tablet mode a tap stores the item's buddyKey in the shared SelectionData and redraws the old
 * and new rows, so bind repaints the highlight. On other devices bind applies a branded ripple
 * instead. Section lookups all delegate to the current data's sections.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.ListBasedDiffUtilCallback
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.TeamsTabPresenter.Item
import com.lanvino.voip.ui.main.contacts.tabscreen.TeamsTabPresenter.ListData
import com.lanvino.voip.ui.main.contacts.tabscreen.TeamsTabPresenter.SelectionData
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class TeamsTabAdapter(
    cachedData: ListData,
    private val dataFlowable: Flowable<ListData>,
    private val selectionData: SelectionData,
    private val isTabletMode: Boolean,
    private val itemClicked: (Item) -> Unit,
    private val itemLongClicked: (Item, View) -> Unit,
    private val branding: Branding
)
    : RecyclerView.Adapter<TeamsTabAdapter.ViewHolder>(), SectionIndexer
{
    // Replaced only in the main-thread subscriber in onStart, so getItemCount, bind and the
    // section methods always read one consistent list.
    private var data = cachedData

    override fun getItemCount(): Int = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val layout = R.layout.teams_list_item
        val view: View = inflateForRecycler(parent, layout)
        // The listeners are attached once per holder and read holder.item when clicked, so they
        // act on whichever item was bound last.
        val vh = ViewHolder(view, isTabletMode, branding).apply {
            view.setOnClickListener {
                itemClicked(item)

                if (isTabletMode)
                {
                    // The old index must be found before selectedBuddy is overwritten, because
                    // afterwards the search would find the new item.
                    val previouslySelectedItemIndex = data.items.indexOfFirst { it.buddyKey == selectionData.selectedBuddy }

                    selectionData.selectedBuddy = item.buddyKey

                    val newlySelectedItemIndex = data.items.indexOfFirst { it.buddyKey == selectionData.selectedBuddy }

                    // Both rows are notified so the old one loses its highlight and the new one
                    // gains it. If the same item is tapped twice, both indexes are equal.
                    notifyItemChanged(previouslySelectedItemIndex)
                    notifyItemChanged(newlySelectedItemIndex)
                }
            }

            view.setOnLongClickListener {
                itemLongClicked(item, view)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        holder.bind(data.items[position], selectionData)
    }

    class ViewHolder(itemView: View, private val isTabletMode: Boolean, private val branding: Branding) : RecyclerView.ViewHolder(itemView)
    {
        lateinit var item: Item

        private val avatar = itemView.findViewById<ImageView>(R.id.teams_list_item_avatar)
        private val presenceIcon = itemView.findViewById<ImageView>(R.id.teams_list_item_presence_image)
        private val name = itemView.findViewById<TextView>(R.id.teams_list_item_name)
        private val presenceNote = itemView.findViewById<TextView>(R.id.teams_list_item_status)

        fun bind(item: Item, selectionData: SelectionData)
        {
            this.item = item

            if (isTabletMode)
            {
                val resources = itemView.resources
                val defColorSelection = resources.getColor(R.color.DefColorSelection)
                // Transparent is set explicitly because a recycled holder may still carry the
                // highlight from an earlier item.
                val color = if (selectionData.selectedBuddy == item.buddy.key) defColorSelection else Color.TRANSPARENT
                itemView.setBackgroundColor(color)
            }
            else
            {
                branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
            }

            // A null avatarIcon falls back to the default drawable, which also clears a bitmap
            // left over from recycling.
            item.buddy.avatarIcon?.let(avatar::setImageBitmap) ?: avatar.setImageResource(R.drawable.default_avatar)
            presenceIcon.setImageResource(item.presenceIcon)
            name.text = item.nameForDisplay
            presenceNote.text = item.presenceText
        }
    }

    override fun getSections(): Array<String>?
    {
        return data.sections.sections
    }

    // The position index is resolved by the current data's sections object.
    override fun getPositionForSection(sectionIndex: Int): Int = data.sections.getPositionForSection(sectionIndex)

    override fun getSectionForPosition(listItemIndex: Int): Int = data.sections.getSectionForPosition(listItemIndex)

    fun onStart(startStopDisposables: CompositeDisposable)
    {
        // The diff is computed on a computation thread. The new data and its diff are then applied
        // together on the main thread, so the item count always agrees with the notifications
        // being dispatched.
        // Each diff is built against the list from the previous emission, which is the list the
        // main thread will hold when that diff is applied.
        var diffBase = data.items
        // map runs one emission at a time, so diffBase always holds the list from the previous
        // emission. For example, with lists A, B and C, the diffs are cached to A, A to B and B to
        // C.
        dataFlowable
            .observeOn(Schedulers.computation())
            .map { newData ->
                val diff = DiffUtil.calculateDiff(DiffUtilCallback(diffBase, newData.items))
                diffBase = newData.items
                newData to diff
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (data, diff) ->
                this.data = data
                // data is assigned first so the item count already matches when the notifications
                // are dispatched.
                diff.dispatchUpdatesTo(this)
            }, { Log.e("TeamsTabAdapter", "Failed to update teams list", it) })
            .addTo(startStopDisposables)
    }

    private class DiffUtilCallback(oldData: List<Item>, newData: List<Item>) : ListBasedDiffUtilCallback<Item>(oldData, newData)
    {
        /**
         * Identity is the buddyKey. A buddy whose presence text changes is reported as a content
         * change, not as a removal and insertion.
         */
        override fun areItemsTheSame(l: Item, r: Item): Boolean = l.buddyKey == r.buddyKey
        override fun areContentsTheSame(l: Item, r: Item): Boolean = l == r
    }
}
