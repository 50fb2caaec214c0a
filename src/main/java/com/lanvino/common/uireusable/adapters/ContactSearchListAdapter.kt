package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.t9.ContactDataItem

/**
 * Contacts found by a search (pickers, developer tools): photo, first and last name, and under
 * them the field the search matched ("Phone: 555 1234"), with the searched text highlighted.
 */
open class ContactSearchListAdapter(recyclerView: RecyclerView, dataProvider: ISimpleDataProvider<ContactDataItem>?) :
        AbstractContactAdapter<ContactDataItem>(recyclerView, dataProvider) {

    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        val item = dataProvider?.getItemAt(position) ?: return
        val query = advancedDataProvider?.searchQuery?.toString().orEmpty()

        val selected = isSelected(position)
        viewHolder.getContent().setBackgroundColor(
                if (selected && selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) brandColor else Color.WHITE)
        if (selected && selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi) {
            GlideApp.with(viewHolder.itemPhoto.context).clear(viewHolder.itemPhoto)
            viewHolder.itemPhoto.setImageDrawable(mCheckMark)
        } else {
            GlideApp.with(viewHolder.itemPhoto.context)
                    .load(item.avatarUri)
                    .placeholder(R.drawable.default_avatar)
                    .into(viewHolder.itemPhoto)
        }

        if (item.firstName.isBlank() && item.lastName.isBlank()) {
            viewHolder.itemName1.text = highlighted(item.displayName.trim(), query)
            viewHolder.itemName2.text = ""
        } else {
            viewHolder.itemName1.text = highlighted(item.firstName.trim(), query)
            viewHolder.itemName2.text = highlighted(item.lastName.trim(), query)
        }
        viewHolder.itemAdditionalIcon.visibility = View.GONE
        bindNote(viewHolder, item, query)
    }

    /** The note shows the matched field while searching; none otherwise. */
    protected open fun bindNote(viewHolder: ContactViewHolder, item: ContactDataItem, query: String) {
        if (query.isEmpty() || item.queryData.isEmpty()) {
            viewHolder.itemAdditionalNote.visibility = View.GONE
            return
        }
        showNote(viewHolder, item, query)
    }

    protected fun showNote(viewHolder: ContactViewHolder, item: ContactDataItem, query: String, type: String = item.queryDataType) {
        val label = if (type.isEmpty()) "" else "$type: "
        viewHolder.itemAdditionalNote.text = highlighted(label + item.queryData, query, label.length)
        viewHolder.itemAdditionalNote.visibility = View.VISIBLE
    }

    /**
     * The text with the first case-insensitive match of the query, at or after [from], in the
     * highlight colour; the plain text when there is no match.
     */
    protected fun highlighted(text: String, query: String, from: Int = 0): CharSequence {
        val start = if (query.isEmpty()) -1 else text.indexOf(query, from, ignoreCase = true)
        if (start < 0) {
            return text
        }
        // A fresh builder per call: the name and the note of one row are both spanned.
        return android.text.SpannableStringBuilder(text).apply {
            setSpan(android.text.style.ForegroundColorSpan(mHighlightColor), start, start + query.length, 0)
        }
    }
}
