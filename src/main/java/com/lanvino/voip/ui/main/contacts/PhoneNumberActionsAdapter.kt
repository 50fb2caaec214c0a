/*
 * Shows phone-number actions as a vertical list of rows, each a grayed icon and a label, and
 * reports which action was tapped. The owner supplies the click callback, branding and coloring,
 * then pushes data through setItems. Binding stores each row's item in its holder so the click
 * handler can pass it back.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class PhoneNumberActionsAdapter(
    private val onItemClicked: ((PhoneNumberActionsPresenter.Item) -> Unit),
    private val branding: Branding,
    private val coloring: Coloring
) :
    RecyclerView.Adapter<PhoneNumberActionsAdapter.ViewHolder>() {
    private var items: List<PhoneNumberActionsPresenter.Item> = emptyList()

    /**
     * Replaces the whole list and rebinds every row; there is no per-item diffing.
     */
    fun setItems(items: List<PhoneNumberActionsPresenter.Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.phone_number_actions_item)
        val holder = ViewHolder(view)
        // The listener is set once per created view and reads holder.item only when tapped, so it
        // reports whichever item was bound to that holder most recently.
        view.onClick {
            onItemClicked(holder.item)
        }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item

        holder.icon.setImageResource(item.icon)
        // The icon is loaded from its resource first so that holder.icon.drawable exists, then it
        // is tinted gray and set back.
        val drawable = coloring.colorDrawable(holder.icon.drawable, Color.GRAY)
        holder.icon.setImageDrawable(drawable)
        holder.text.text = item.text
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: PhoneNumberActionsPresenter.Item
        val icon: ImageView = itemView.findViewById(R.id.phone_number_actions_item_icon)
        val text: TextView = itemView.findViewById(R.id.phone_number_actions_item_text)
    }
}
