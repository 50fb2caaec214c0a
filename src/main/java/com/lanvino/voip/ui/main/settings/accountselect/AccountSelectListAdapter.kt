/*
 * Binds AccountSelectListItem values into rows showing a selection mark, a name, status and push
 * icons, and an optional badge. Each view holder keeps the item it last bound, so the click
 * listener attached once at creation reports whichever item the row currently shows. setItems
 * replaces the whole list and redraws every row.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

class AccountSelectListAdapter(
		private var items: List<AccountSelectListItem>,
		private val onItemClicked: (AccountSelectListItem) -> Unit,
		private val coloring: Coloring,
		private val branding: Branding)
	: RecyclerView.Adapter<AccountSelectListAdapter.ViewHolder>() {

	override fun getItemCount() = items.size
	fun setItems(items: List<AccountSelectListItem>) {
		this.items = items
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
			= ViewHolder(inflateForRecycler(parent, R.layout.account_select_list_item_v2))
			.apply {
				// The item is read at click time, not at creation. A recycled holder therefore
				// reports its latest bound item. Because item is lateinit, a click before the
				// first bind would throw.
				itemView.onClick { onItemClicked(item) }
				branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
			}

	override fun onBindViewHolder(viewHolder: AccountSelectListAdapter.ViewHolder, position: Int) {
		val item = items[position]
		viewHolder.item = item
		// INVISIBLE rather than GONE keeps the indicator's space in the row whether or not it is
		// selected.
		viewHolder.selected.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
		viewHolder.name.text = item.name
		viewHolder.status.setImageResource(item.mainIconDrawable)
		viewHolder.pushStatus.setImageResource(item.pushIconDrawable)
		updateBadgeView(viewHolder.badgeInfo, item.badgeInfo)
	}

	/**
	 * A null badgeInfo hides the badge. Otherwise the badge is made visible even when it has
	 * neither an icon nor text.
	 */
	private fun updateBadgeView(badgeView: TextView, badgeInfo: BadgeInfo?) {
		if (badgeInfo == null) {
			badgeView.visibility = View.GONE
			return
		}

		if (badgeInfo.icon == null) {
			// Clears the drawables so a recycled view does not keep the icon from a previous row.
			badgeView.setCompoundDrawables(null, null, null, null)
		} else {
			badgeView.setCompoundDrawablesWithIntrinsicBounds(
					coloring.colorDrawable(badgeInfo.icon!!, Coloring.getContrastColor(Color.RED)), null, null, null)
		}

		// Trims every character up to and including space, which covers control characters. For
		// example, "  3\n" becomes "3". Null or blank text sets an empty string, so no stale text
		// survives recycling.
		badgeInfo.text?.trim { it <= ' ' }?.let {
			if (it.isNotEmpty()) {
				badgeView.setText(it)
				badgeView.setTextColor(Coloring.getContrastColor(Color.RED))
			} else {
				badgeView.text = ""
			}
		} ?: run { badgeView.text = "" }
		// This must be set explicitly because an earlier bind of the same holder may have set it
		// to GONE.
		badgeView.visibility = View.VISIBLE
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		/**
		 * Assigned in onBindViewHolder and read by the click listener set in onCreateViewHolder.
		 */
		lateinit var item: AccountSelectListItem

		val selected: ImageView = itemView.findViewById(R.id.account_select_list_selected_indicator)
		val status: ImageView = itemView.findViewById(R.id.account_select_list_item_status_main_icon)
		val pushStatus: ImageView = itemView.findViewById(R.id.account_select_list_item_status_gcm_icon)
		val name: TextView = itemView.findViewById(R.id.account_select_list_item_name)
		val badgeInfo: TextView = itemView.findViewById(R.id.account_select_badge_info)
	}
}
