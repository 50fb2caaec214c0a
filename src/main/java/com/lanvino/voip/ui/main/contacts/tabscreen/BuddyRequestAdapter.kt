/*
 * Shows pending buddy requests as rows that show only a name, and passes a tapped row's request to
 * the callback given at construction. Each holder keeps the request it was last bound to. The
 * single click listener set when a row is created reads that request at tap time, so a recycled
 * row reports its current request. setItems swaps in a whole new list and redraws every row.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class BuddyRequestAdapter(
    private var items: List<BuddyRequest>,
    private val onItemClicked: (BuddyRequest)->Unit,
    private val branding: Branding
): RecyclerView.Adapter<BuddyRequestAdapter.ViewHolder>() {

    fun setItems(items: List<BuddyRequest>) {
        this.items = items
        // The list reference is replaced without diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    class ViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: BuddyRequest
        val name: TextView = itemView.findViewById(R.id.buddy_request_item_name)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.buddy_request_item)
        val viewHolder = ViewHolder(view)
        // Reads holder.item when tapped instead of capturing a request here, because the same view
        // is later bound to other positions.
        view.onClick{ onItemClicked(viewHolder.item) }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val buddyRequest = items[position]
        holder.item = buddyRequest

        holder.name.text = buddyRequest.displayName
    }
}
