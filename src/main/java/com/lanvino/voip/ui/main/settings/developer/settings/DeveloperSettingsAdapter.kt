/*
 * Shows developer settings in a RecyclerView, one row per entry of the mutable items list: the
 * setting name, the current value for non-boolean settings, the default value when one exists, and
 * a tinted checkbox image for boolean settings. A row tap passes the item last bound to that
 * holder to onItemClick. After a setting changes, itemHasChanged swaps in the new Item with the
 * same setting and redraws only that row.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsPresenter.Item

class DeveloperSettingsAdapter(
    val items: MutableList<Item>,
    private val onItemClick: (Item) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<DeveloperSettingsAdapter.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.developer_setting_item)
        val viewHolder = ViewHolder(view)

        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        // The listener is set once per holder but reads viewHolder.item at click time, so it
        // reports whichever item was bound most recently.
        view.setOnClickListener { onItemClick(viewHolder.item) }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.item = item
        // Compares against a freshly created Boolean() instance, so the result depends on
        // SettingType's equality.
        val isBooleanSetting = item.setting.type == SettingType.Boolean()
        holder.nameTextView.text = item.settingName

        if (!isBooleanSetting) {
            val value = item.currentValue
            // A value made only of whitespace or control characters (every char <= ' ') becomes
            // the escaped text "<EMPTY>"; anything else is HTML-escaped so it shows as text inside
            // the bold tag, e.g. "a<b" displays literally.
            val shownValue = "&lt;EMPTY&gt;".takeIf { value.trim { it <= ' ' }.isEmpty() } ?: TextUtils.htmlEncode(value)
            AndroidUtils.setHtml(holder.currentValueTextView, "Value: <b>$shownValue</b>")
            // Visibility is set in both branches because holders are reused and may come from a
            // row of the other kind.
            holder.currentValueTextView.visibility = View.VISIBLE
        } else {
            holder.currentValueTextView.visibility = View.GONE
        }

        val defaultValue = item.defaultValue
        if (defaultValue != null) {
            holder.defaultValueTextView.visibility = View.VISIBLE
            // Escaping happens before the blank test, which gives the same result: "  " stays "
            // ", trims to empty and shows <EMPTY>.
            val value = TextUtils.htmlEncode(defaultValue).takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() } ?: "&lt;EMPTY&gt;"
            AndroidUtils.setHtml(holder.defaultValueTextView, "Default value: <i>$value</i>")
        } else {
            holder.defaultValueTextView.visibility = View.GONE
        }

        if (isBooleanSetting) {
            holder.checkedStateView.visibility = View.VISIBLE
            // Each branch sets both image and tint, so a recycled holder never keeps the previous
            // row's tint.
            if (holder.item.currentBoolValue) {
                holder.checkedStateView.setImageResource(R.drawable.checkbox_on)
                holder.checkedStateView.imageTintList = ColorStateList.valueOf(Color.BLACK)
            } else {
                holder.checkedStateView.setImageResource(R.drawable.checkbox_off)
                val color = ActivityCompat.getColor(holder.checkedStateView.context, R.color.DefColorBrandTint)
                holder.checkedStateView.imageTintList = ColorStateList.valueOf(color)
            }
        } else {
            holder.checkedStateView.visibility = View.GONE
        }
    }

    fun itemHasChanged(item: Item) {
        // Matches by setting, not position; if no item has that setting, indexOfFirst returns -1
        // and the assignment throws IndexOutOfBoundsException.
        val itemIndex = items.indexOfFirst { it.setting == item.setting }
        items[itemIndex] = item
        notifyItemChanged(itemIndex)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned in onBindViewHolder; reading it before the first bind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var item: Item
        val nameTextView: TextView = itemView.findViewById(R.id.developer_setting_item_name)
        val currentValueTextView: TextView = itemView.findViewById(R.id.developer_setting_item_value)
        val defaultValueTextView: TextView = itemView.findViewById(R.id.developer_setting_item_default_value)
        val checkedStateView: ImageView = itemView.findViewById(R.id.developer_setting_item_checkbox)
    }
}
