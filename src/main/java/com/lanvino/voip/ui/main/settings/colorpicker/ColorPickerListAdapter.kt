/*
 * Shows the presenter's color items as rows of a RecyclerView, each with a name and a color
 * swatch. setData swaps in a whole new list. onCreateViewHolder inflates a row once and gives it a
 * ripple and a click handler. onBindViewHolder hands the item at a position to ViewHolder.bind,
 * which stores the item and paints the row. Clicks report whichever item the holder was bound to
 * last.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class ColorPickerListAdapter(private val onItemClick: (ColorPickerPresenter.Item) -> Unit, private val branding: Branding) : RecyclerView.Adapter<ColorPickerListAdapter.ViewHolder>() {

    private var data: List<ColorPickerPresenter.Item> = listOf()

    override fun getItemCount(): Int {
        return data.size
    }

    fun setData(newData: List<ColorPickerPresenter.Item>) {
        // The reference is replaced, not copied, and every row is redrawn because no diff of old
        // and new items is made.
        data = newData
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = ViewHolder(inflateForRecycler(parent, R.layout.color_picker_list_item))
        // The ripple is tinted from the ColorSelection setting, so it follows that color rather
        // than the row's own color.
        branding.rippleOnTouchBounded(viewHolder.itemView, ESetting.ColorSelection)
        // The listener is set once per holder but reads viewHolder.item when the click happens, so
        // a recycled row reports its current item.
        viewHolder.itemView.setOnClickListener { onItemClick(viewHolder.item) }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(data[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val name: TextView
        private val color: ImageView
        /**
         * Set only in bind, so the holder must be bound before its row can be clicked.
         */
        lateinit var item: ColorPickerPresenter.Item

        init {
            name = itemView.findViewById(R.id.color_picker_list_item_name)
            color = itemView.findViewById(R.id.color_picker_list_item_color)
        }

        fun bind(item: ColorPickerPresenter.Item) {
            this.item = item
            name.setText(item.name)
            // Drops the alpha so translucent colors still show as a solid swatch: 0x96FF0000
            // becomes 0xFFFF0000.
            val colorWithoutTransparency = Color.rgb(Color.red(item.color), Color.green(item.color), Color.blue(item.color))
            // SRC_ATOP paints only over the drawable's existing pixels, so the swatch keeps its
            // shape and takes the picked color.
            color.drawable.setColorFilter(colorWithoutTransparency, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
