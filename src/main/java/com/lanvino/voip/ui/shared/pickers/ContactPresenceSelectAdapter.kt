/*
 * Shows the extension choices as a list, one row per presenter Item, and reports a tapped row
 * through the itemClicked callback. Each holder gets its ripple and click listener once, when it
 * is created. onBindViewHolder then stores the bound Item on that holder, so a click reports
 * whichever Item the row currently shows.
 */
package com.lanvino.voip.ui.shared.pickers

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class ContactPresenceSelectAdapter(
        private val items: List<ContactPresenceSelectPresenter.Item>,
        private val itemClicked: (item: ContactPresenceSelectPresenter.Item) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<ContactPresenceSelectAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflateForRecycler(parent, R.layout.contact_presence_select_item)
        val vh = ViewHolder(v)
        branding.rippleOnTouchBounded(v, ESetting.ColorSelection)
        // The lambda reads vh.item at tap time, not at creation, so it relies on onBindViewHolder
        // having set the lateinit item first.
        v.onClick { itemClicked.invoke(vh.item) }
        return vh
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        items[position].apply {
            holder.item = this
            holder.text.text = text
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: ContactPresenceSelectPresenter.Item
        val text: TextView = itemView.findViewById(R.id.contact_presence_select_item_text)
    }
}
