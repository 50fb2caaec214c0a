package com.lanvino.common.uireusable.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.R
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter

import io.reactivex.disposables.Disposable

/**
 * A person row of the contact lists: photo, two name parts, a note under them (presence note or
 * the field a search matched) and a small icon (presence).
 */
class ContactViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
    val personListContentRoot: View = itemView.findViewById(R.id.contact_list_item_root)
    val itemPhoto: ImageView = itemView.findViewById(R.id.contact_list_item_photo)
    val itemName1: TextView = itemView.findViewById(R.id.contact_list_item_name1)
    val itemName2: TextView = itemView.findViewById(R.id.contact_list_item_name2)
    val itemAdditionalNote: TextView = itemView.findViewById(R.id.contact_list_item_note)
    val itemAdditionalIcon: ImageView = itemView.findViewById(R.id.contact_list_item_icon)

    /** The presence lookup running for the item bound now; disposed when the holder is rebound. */
    var presenceIconDisposable: Disposable? = null
}
