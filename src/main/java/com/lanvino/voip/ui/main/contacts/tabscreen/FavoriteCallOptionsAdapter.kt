/*
 * Shows a fixed list of one favorite's phone numbers, each row with its label and formatted
 * number, and passes the tapped number to the onClick callback. The click listener is attached
 * once per row in onCreateViewHolder and reads the holder's item, which onBindViewHolder sets, so
 * a recycled row always reports the number it currently shows.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class FavoriteCallOptionsAdapter(
    private val items: List<FavoritesApiImpl.FavoritePhoneNumber>,
    private val onClick: (FavoritesApiImpl.FavoritePhoneNumber) -> Unit,
    private val recyclerToolkit: RecyclerToolkit
) : RecyclerView.Adapter<FavoriteCallOptionsAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.favorite_call_options_item)
        val viewHolder = ViewHolder(view)
        // The listener reads viewHolder.item when tapped rather than capturing a number here,
        // because the view is created before any item is bound.
        view.onClick {
            onClick(viewHolder.item)
        }
        recyclerToolkit.setRippleOnTouchBounded(view)
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val number = items[position]
        // The item must be stored on the holder here, since the click listener set at creation
        // takes the number from it.
        viewHolder.item = number
        viewHolder.label.text = number.label
        viewHolder.number.text = number.formattedNumber
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var item: FavoritesApiImpl.FavoritePhoneNumber

        val label: TextView = itemView.findViewById(R.id.favorite_call_options_item_label)
        val number: TextView = itemView.findViewById(R.id.favorite_call_options_item_number)
    }
}
