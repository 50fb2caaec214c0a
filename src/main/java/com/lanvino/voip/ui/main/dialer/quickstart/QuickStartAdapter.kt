/*
 * Shows quick start items in a RecyclerView, one icon-and-text row each, and passes the tapped
 * row's item to the supplied callback. setItems swaps in a whole new list. Each row's click
 * listener is attached once when its view is created and reads the item that onBindViewHolder last
 * stored on the holder.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.Item

class QuickStartAdapter(
        private val onItemClicked: (QuickStartDataProvider.Item) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<QuickStartAdapter.ViewHolder>() {

    private var items: List<Item> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    fun setItems(items: List<Item>) {
        this.items = items
        // The whole list is redrawn with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.quick_start_item)
        val holder = ViewHolder(view)

        // holder.item is read at click time, so a recycled view reports the item it is currently
        // bound to.
        view.onClick { onItemClicked(holder.item) }

        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item
        holder.icon.setImageResource(item.icon)
        // item.icon and item.text are resource ids, not a drawable and a string.
        holder.text.setText(item.text)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set only in onBindViewHolder.
         */
        lateinit var item: Item

        val icon: ImageView = itemView.findViewById(R.id.quick_start_item_icon)
        val text: TextView = itemView.findViewById(R.id.quick_start_item_text)
    }
}
