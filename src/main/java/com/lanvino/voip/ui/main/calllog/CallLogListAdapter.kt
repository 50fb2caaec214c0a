package com.lanvino.voip.ui.main.calllog

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListClickHandler
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.ContentRecordViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.ContentViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.GroupViewHolder


/**
 * Holds the call log rows and builds one of three view holders for each row, based on the row's
 * item type. Clicks go to the shared click handler, and group rows also receive the context menu
 * listener.
 */
class CallLogListAdapter(private val clickHandler: CallLogListClickHandler) : RecyclerView.Adapter<CallLogViewHolder<CallLogItemModel>>() {

    private val items = ArrayList<CallLogItemModel>()
    /**
     * Group holders read this when they are created, so it must be set before those holders are
     * built.
     */
    var menuListener: ((ContextMenu, View, ContextMenu.ContextMenuInfo?, Int) -> Any)? = null

    /**
     * Appends to the existing rows rather than replacing them. Call clearItems first to replace
     * the list.
     */
    fun setItems(newItems: List<CallLogItemModel>): Boolean {
        return items.addAll(newItems)
    }

    fun clearItems() {
        items.clear()
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].getItemType()
    }

    /**
     * Any view type other than group or content gets the record holder. The cast lets every holder
     * be treated as taking the base model type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder<CallLogItemModel> {
        return when (viewType) {
            // Only group rows get the context menu listener.
            CallLogItemModel.TYPE_ITEM_GROUP -> GroupViewHolder(parent.inflate(R.layout.calllog_list_item_group),menuListener)
            CallLogItemModel.TYPE_ITEM_CONTENT -> ContentViewHolder(parent.inflate(R.layout.calllog_list_item_content))
            else -> ContentRecordViewHolder(parent.inflate(R.layout.calllog_list_item_content_record))
        } as CallLogViewHolder<CallLogItemModel>
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CallLogViewHolder<CallLogItemModel>, position: Int) {
        holder.bind(items[position], clickHandler)
    }

    private fun ViewGroup.inflate(resourceId: Int): View = LayoutInflater.from(context).inflate(resourceId, this, false)

}
