/*
 * Shows the presenter's fixed buddy-request actions as a RecyclerView list. Each item becomes one
 * inflated row with its string resource as text and a bounded ripple on touch. Clicking a row
 * hands the bound Item back through the onItemClicked callback supplied by the owning screen.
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

internal class GenbandBuddyRequestActionAdapter(
    private val items: List<GenbandBuddyRequestActionPresenter.Item>, private val onItemClicked: (GenbandBuddyRequestActionPresenter.Item) -> Unit, private val branding: Branding
) : RecyclerView.Adapter<GenbandBuddyRequestActionAdapter.ViewHolder>() {
    override fun getItemCount() = items.size

    /**
     * The click lambda is attached once per holder and reads holder.item only when the click
     * fires, so a recycled row reports whichever item was last bound to it by onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent, R.layout.genband_buddy_request_action_item);
        val holder = ViewHolder(itemView);

        // click listener
        itemView.onClick {
            onItemClicked(holder.item)
        }

        branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection);

        return holder;
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position];
        holder.item = item;

        holder.text.setText(item.text)
    }

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: GenbandBuddyRequestActionPresenter.Item

        val text: TextView = itemView.findViewById(R.id.genband_buddy_request_action_item_text);
    }
}
