/*
 * Shows the stored profiles as RecyclerView rows. onStart subscribes to the profile stream, and
 * each emission replaces the whole item list on the main thread. Each row shows the username, an
 * expandable section opened by an arrow, a delete icon and a keep-password checkbox. Row clicks,
 * deletes and checkbox changes go out through the constructor callbacks. Which rows are expanded
 * is kept in the caller's mExpandedItems set, keyed by username, so the state survives row
 * recycling and rebinding. The list stays empty until onStart has run and the stream has emitted.
 */
package com.lanvino.voip.ui.login.multiprofile

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * mExpandedItems is changed in place by arrow clicks, so the caller's set always holds the
 * currently expanded usernames.
 */
class ProfileListAdapter(private val observableList: Observable<List<ProfileInfo>>,
                         val mExpandedItems: MutableSet<String>,
                         private val onProfileSelected: (ProfileInfo) -> Unit,
                         val onKeepPasswordNewValue: (profileInfo: ProfileInfo, isChecked: Boolean) -> Unit,
                         val onDeleteClicked: (ProfileInfo) -> Unit,
                         private val branding: Branding) : RecyclerView.Adapter<ProfileListAdapter.ViewHolder>() {

    /**
     * Empty until the first emission, so getItemCount returns 0 before then.
     */
    private var items: List<ProfileInfo> = emptyList()

    fun onStart(startStopDisposables: CompositeDisposable) {
        observableList
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The list is replaced wholesale and every row is redrawn. There is no diffing, so
                // each change rebinds all visible rows.
                items = it
                notifyDataSetChanged()
            }, { error ->
                Log.e("ProfileListAdapter", "Observing profiles failed", error)
            })
            .addTo(startStopDisposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflateForRecycler(parent, R.layout.profile_list_screen_list_item)
        // The listener reads viewHolder.profileInfo when the click happens, not an item captured
        // now, because one holder is reused for different profiles as the list scrolls.
        return ViewHolder(itemView).also { viewHolder ->
            itemView.setOnClickListener { onProfileSelected.invoke(viewHolder.profileInfo) }
            branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on each bind. The row click listener and the checkbox listener read it so they act
         * on the profile the row currently shows.
         */
        lateinit var profileInfo: ProfileInfo
        var name: TextView = itemView.findViewById(R.id.profile_screen_list_item_name)
        var deleteAccountImageView: ImageView = itemView.findViewById(R.id.profile_screen_list_item_delete)
        var keepPasswordCheckBox: CheckBox = itemView.findViewById(R.id.profile_screen_list_item_keep_password_checkbox)
        var moreContainer: ViewGroup = itemView.findViewById(R.id.profile_screen_list_item_more_container)
        var moreArrow: ImageView = itemView.findViewById(R.id.profile_screen_list_item_arrow_more)

        fun bind(item: ProfileInfo) {
            profileInfo = item

            name.text = item.username

            // For example, if "alice" is in mExpandedItems, her row shows the extra section and
            // the arrow is turned 180 degrees. Otherwise the section is removed from layout and
            // the arrow is reset.
            if (mExpandedItems.contains(item.username)) {
                moreContainer.visibility = View.VISIBLE
                moreArrow.rotation = 180f
            } else {
                moreContainer.visibility = View.GONE
                moreArrow.rotation = 0f
            }

            // Toggles the expanded state of this profile and rebinds the row
            moreArrow.setOnClickListener {
                if (mExpandedItems.contains(item.username)) {
                    mExpandedItems.remove(item.username)
                } else {
                    mExpandedItems.add(item.username)
                }
                // adapterPosition is the holder's current position, so the rebind targets this row
                // and shows the new expanded state.
                notifyItemChanged(adapterPosition)
            }

            deleteAccountImageView.setOnClickListener { onDeleteClicked(item) }

            // The old listener is detached before isChecked is set. The old listener reads
            // profileInfo, which already points at this item. Setting the box for a recycled row
            // would otherwise report a keep-password change for this profile that the user never
            // made.
            keepPasswordCheckBox.setOnCheckedChangeListener(null)
            keepPasswordCheckBox.isChecked = item.keepPassword
            keepPasswordCheckBox.setOnCheckedChangeListener { _, isChecked ->
                onKeepPasswordNewValue(profileInfo, isChecked)
            }
        }
    }
}
