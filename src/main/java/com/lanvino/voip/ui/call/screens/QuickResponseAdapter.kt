/*
 * Shows a fixed list of response strings as rows that can be tapped. onCreateViewHolder inflates a
 * row, adds a bounded ripple and wires a click handler that passes the row's current string to
 * onItemClicked. onBindViewHolder then stores the string on the holder and shows it.
 */
package com.lanvino.voip.ui.call.screens

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.voip.R

/**
 * A simple and short list of predefined responses to be sent during a call.
 */
class QuickResponseAdapter(private val items: List<String>,
                           private val onItemClicked: (String) -> Unit,
                           private val recyclerToolkit:RecyclerToolkit) :
        RecyclerView.Adapter<QuickResponseAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView = inflateForRecycler(parent, R.layout.quick_response_item)


        val holder = ViewHolder(rootView)
        rootView.onClick {
            // Reads holder.item when the click happens, not when the view is created, so a
            // recycled row reports the string it was most recently bound to.
            onItemClicked(holder.item)
        }
        recyclerToolkit.setRippleOnTouchBounded(rootView)

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        items[position].let {
            // Must be set before any click, because item is lateinit and the click handler reads
            // it.
            holder.item = it
            holder.text.setText(it)
        }
    }

    class ViewHolder(itemView: View):
            RecyclerView.ViewHolder(itemView) {
        lateinit var item: String
        val text: TextView = itemView.findViewById(R.id.quick_response_item_text)
    }
}
