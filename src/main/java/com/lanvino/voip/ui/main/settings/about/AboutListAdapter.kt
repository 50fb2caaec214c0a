/*
 * Shows a list of AboutText entries, drawing the first row as a large bold heading and every other
 * row as smaller normal text. setData replaces the whole list and rebinds every row.
 * onCreateViewHolder gives each holder a single click listener that reads the item
 * onBindViewHolder last stored on that holder, so a holder must be bound before it is clicked.
 * Rows with a spanned value are enabled and show that value; rows without one show plain text and
 * are disabled.
 */
package com.lanvino.voip.ui.main.settings.about

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.datatypes.AboutText
import com.lanvino.voip.R

internal class AboutListAdapter(
    private val onItemClick: (item: AboutText) -> Unit,
    private val textColor: Int
) : RecyclerView.Adapter<AboutListAdapter.ViewHolder>() {

    private var data = listOf<AboutText>()

    internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textView: TextView = itemView.findViewById(R.id.about_item_id)
        // Set on each bind; reading it before the first bind throws, because it is lateinit.
        lateinit var item: AboutText

    }

    fun setData(data: List<AboutText>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.about_text_item)
        val viewHolder = ViewHolder(view)
        // The listener is created once per holder but reads holder.item when clicked, so a
        // recycled holder reports the item it currently shows, not the one it was created for.
        view.setOnClickListener { onItemClick(viewHolder.item) }
        viewHolder.textView.setTextColor(textColor)
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val text = data[position]
        viewHolder.item = text
        // Only the first row is the heading; every bind sets both typeface and size, so a recycled
        // heading holder is reset when it is reused lower down.
        if (position == 0) {
            viewHolder.textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            viewHolder.textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                viewHolder.textView.context.resources.getDimension(R.dimen.text_size_crazy)
            )
        } else {
            viewHolder.textView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            viewHolder.textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                viewHolder.textView.context.resources.getDimension(R.dimen.text_size_ultra)
            )
        }
        // An entry with no spanned text shows its plain text and is disabled; an entry with
        // spanned text is enabled and shows the spanned form.
        if (text.spanned == null) {
            viewHolder.textView.text = text.text
            viewHolder.textView.isEnabled = false
        } else {
            viewHolder.textView.isEnabled = true
            viewHolder.textView.text = text.spanned
        }
        // alignStart false centres the text, so rows centre by default.
        if (text.alignStart) {
            viewHolder.textView.gravity = Gravity.START
        } else {
            viewHolder.textView.gravity = Gravity.CENTER
        }
        val config = ClientConfig.get()
        if (config.isDebugMode) {
            viewHolder.textView.setShadowLayer(1f, 5f, 5f, Color.WHITE)
        }
    }
}
