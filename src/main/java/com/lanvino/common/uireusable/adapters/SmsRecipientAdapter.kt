package com.lanvino.common.uireusable.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.t9.ContactDataItem

/**
 * Recipients of a text message: contacts, one row per phone number. A row always shows the number
 * it stands for under the name (with its type), since the same person can be listed several times.
 */
class SmsRecipientAdapter(recyclerView: RecyclerView, dataProvider: ISimpleDataProvider<ContactDataItem>?) :
        ContactSearchListAdapter(recyclerView, dataProvider) {

    override fun bindNote(viewHolder: ContactViewHolder, item: ContactDataItem, query: String) {
        if (item.queryData.isEmpty()) {
            viewHolder.itemAdditionalNote.visibility = View.GONE
        } else {
            showNote(viewHolder, item, query)
        }
    }
}
