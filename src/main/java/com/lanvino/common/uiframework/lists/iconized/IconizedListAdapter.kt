/*
 * Binds IconizedListItem rows into the views that ViewHolder finds, and takes its row selection
 * from AbstractMultiSelectRecyclerAdapter. The four display fields apply to every row. Each setter
 * stores its value and calls notifyDataChanged, so onUpdateNeeded re-binds all rows with the new
 * setting. onNewViewHolderReady runs once per holder, while onUpdateNeeded sets every view's state
 * on each bind, because holders are reused across positions.
 */
package com.lanvino.common.uiframework.lists.iconized

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter

/**
 * A list of [IconizedListItem]s: an icon, a name, an optional description and an optional check
 * icon per row. Icons keep their own colours when [setUseColoredIcons] is on, and are tinted with
 * [setIconColor] otherwise.
 */
class IconizedListAdapter : AbstractMultiSelectRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder>(R.layout.iconized_list_item) {

    /**
     * By default icons are shown in their own colours with no padding; gray is the tint used only
     * once coloured icons are turned off.
     */
    private var mShowIcons = true
    private var mUseColoredIcons = true
    private var mIconColor = Color.GRAY
    private var mIconPadding = 0

    fun setShowIcons(showIcons: Boolean) {
        mShowIcons = showIcons
        notifyDataChanged()
    }

    fun setUseColoredIcons(useColoredIcons: Boolean) {
        mUseColoredIcons = useColoredIcons
        notifyDataChanged()
    }

    fun setIconColor(color: Int) {
        mIconColor = color
        notifyDataChanged()
    }

    /**
     * The space between the icon and the text, in pixels.
     */
    fun setIconPadding(padding: Int) {
        mIconPadding = padding
        notifyDataChanged()
    }

    override fun provideNewViewHolder(itemView: View, layoutId: Int) = ViewHolder(itemView)

    /**
     * Icons of any size fit the row.
     */
    override fun onNewViewHolderReady(viewHolder: ViewHolder, position: Int) {
        viewHolder.icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        viewHolder.checked.scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        // A position with no item leaves the holder showing whatever it was bound to before.
        val item = getItemAt(position) ?: return
        viewHolder.name.text = item.name
        viewHolder.description.text = item.description
        // A null description and an empty one both hide the second line, so no blank row appears
        // under the name.
        viewHolder.description.visibility = if (item.description.isNullOrEmpty()) View.GONE else View.VISIBLE

        // An iconResId of 0 means no icon, and hiding the view also clears an icon left by a
        // reused holder.
        if (mShowIcons && item.iconResId != 0) {
            val icon = viewHolder.icon.context.getDrawable(item.iconResId)
            // The drawable is passed to BriaGraph.coloring with mIconColor only when coloured
            // icons are off and it loaded; a null drawable is set as it is.
            viewHolder.icon.setImageDrawable(
                if (mUseColoredIcons || icon == null) icon else BriaGraph.coloring.colorDrawable(icon, mIconColor)
            )
            // The padding goes on the end side only, which is the right side in left-to-right
            // layouts.
            viewHolder.icon.setPaddingRelative(0, 0, mIconPadding, 0)
            viewHolder.icon.visibility = View.VISIBLE
        } else {
            viewHolder.icon.visibility = View.GONE
        }

        if (item.checkedIconResId != 0) {
            viewHolder.checked.setImageResource(item.checkedIconResId)
            viewHolder.checked.visibility = View.VISIBLE
        } else {
            viewHolder.checked.visibility = View.GONE
        }
    }

    class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iconized_list_item_icon)
        val name: TextView = itemView.findViewById(R.id.iconized_list_item_name)
        val description: TextView = itemView.findViewById(R.id.iconized_list_item_description)
        val checked: ImageView = itemView.findViewById(R.id.iconized_list_item_checked)
    }
}
