/*
 * Lists the call-mode choices built by the presenter, one inflated row per item, each showing its
 * ready-made text string with a bounded touch ripple. A click on a row passes the row's bound Item
 * to the onItemClicked callback given by the caller.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

internal class GenbandCallModeAdapter(
        private val items: List<GenbandCallModePresenter.Item>,
        private val onItemClicked: (GenbandCallModePresenter.Item) -> Unit,
        private val branding: Branding) : RecyclerView.Adapter<GenbandCallModeAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    /**
     * The listener is set once when the holder is created and reads holder.item at click time, so
     * it follows whatever item onBindViewHolder bound last.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent, R.layout.genband_call_mode_item)
        val holder = ViewHolder(itemView)

        // click listener
        itemView.onClick { onItemClicked(holder.item) }

        branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item

        holder.text.text = item.text
    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: GenbandCallModePresenter.Item
        val text: TextView = itemView.findViewById(R.id.genband_call_mode_item_text)
    }
}
