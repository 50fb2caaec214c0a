/*
 * Feeds a fixed list of strings to a RecyclerView, with one canned_im_item row for each string,
 * and reports the tapped string through onItemClicked.
 */
package com.lanvino.voip.ui.main.im

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class CannedImAdapter(
        private val items: List<String>,
        private val onItemClicked: (String) -> Unit,
        private val setRippleOnTouchBounded: (View) -> Unit
) : RecyclerView.Adapter<CannedImAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.canned_im_item_text)
        /**
         * Set in onBindViewHolder. The click listener reads it at tap time, so a recycled holder
         * reports the text it currently shows.
         */
        lateinit var item: String
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.canned_im_item)
        return ViewHolder(view).apply {
            view.onClick { onItemClicked(item) }
            // Applied once for each created view, not on every bind.
            setRippleOnTouchBounded(view)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = items[position]
        holder.apply {
            item = currentItem
            textView.text = currentItem
        }
    }
}
