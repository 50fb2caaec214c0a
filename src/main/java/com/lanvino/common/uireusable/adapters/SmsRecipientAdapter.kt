package com.lanvino.common.uireusable.adapters

import android.content.Context
import android.provider.ContactsContract
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider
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
            showNote(viewHolder, item, query, typeLabel(viewHolder.itemAdditionalNote.context, item.queryDataType))
        }
    }

    /** The label of the row's type: the phone type's, Softphone, or none for a typed number. */
    private fun typeLabel(context: Context, type: String): String = when (val code = type.toIntOrNull()) {
        null -> type
        SmsRecipientsDataProvider.SOFTPHONE_TYPE -> context.getString(R.string.tPhoneTypeSoftphone)
        SmsRecipientsDataProvider.NON_CONTACT_TYPE -> ""
        else -> ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, code, "").toString()
    }
}
