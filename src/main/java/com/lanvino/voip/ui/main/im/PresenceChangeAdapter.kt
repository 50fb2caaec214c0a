/*
 * Lists presence statuses in a RecyclerView and marks the active one with a check image. The
 * active status can be set from outside, which rebinds the whole list. It can also change by
 * tapping a row, which notifies only the old and new rows and then reports the tapped status to
 * the callback. Each holder remembers the status it is bound to, so the click listener attached at
 * creation acts on whatever that row currently shows.
 */
package com.lanvino.voip.ui.main.im

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class PresenceChangeAdapter(
        private var data: List<EPresenceStatus>,
        private val onItemClicked: (EPresenceStatus) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<PresenceChangeAdapter.ViewHolder>() {

    private var mActiveStatus: EPresenceStatus? = null

    /**
     * Swaps the list without any notify call, so rows change only on the next refresh.
     */
    fun setData(list: List<EPresenceStatus>) {
        this.data = list
    }

    var activeStatus: EPresenceStatus?
        get() = mActiveStatus
        set(value) {
            // Setting the same status again does nothing; any real change rebinds every row.
            if (mActiveStatus != value) {
                mActiveStatus = value
                notifyDataSetChanged()
            }
        }

    override fun getItemCount() = data.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.presence_status_item)
        val holder = ViewHolder(view)

        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping the row that is already active neither redraws anything nor calls
                // onItemClicked.
                if (mActiveStatus == holder.item) {
                    return
                }

                // Both positions come from a linear scan of data. A status that is absent stays at
                // -1; for example, with no earlier selection previousPosition remains -1.
                var previousPosition = -1
                for (i in data.indices) {
                    if (data[i] == mActiveStatus) {
                        previousPosition = i
                        break
                    }
                }
                // Writes the backing field directly, bypassing the activeStatus setter, so only
                // the two affected rows are notified instead of the full list.
                mActiveStatus = holder.item
                var activePosition = -1
                for (i in data.indices) {
                    if (data[i] == mActiveStatus) {
                        activePosition = i
                        break
                    }
                }
                notifyItemChanged(previousPosition)
                notifyItemChanged(activePosition)
                onItemClicked(holder.item)
            }

        })
        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = data[position]
        // Stored so the listener created in onCreateViewHolder knows which status this recycled
        // row now shows. The lateinit item is assigned only here.
        viewHolder.item = item
        viewHolder.itemStatus.setImageResource(item.iconResourceId)
        viewHolder.itemText.text = item.getString(viewHolder.itemText.context)
        // The check image is visible only on the row equal to the active status.
        viewHolder.itemSelected.setVisible(mActiveStatus == item)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: EPresenceStatus
        var itemText: TextView = itemView.findViewById(R.id.presence_status_item_name)
        var itemStatus: ImageView = itemView.findViewById(R.id.presence_status_item_status)
        var itemSelected: ImageView = itemView.findViewById(R.id.presence_status_item_selected)
    }
}
