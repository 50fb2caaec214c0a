package com.lanvino.common.uiframework.lists.recycler

import android.view.View

/**
 * Clicks and long clicks on the rows of a RecyclerView, by adapter position.
 */
interface IOnRecyclerViewItemEventsListener {

    fun onItemClick(item: View?, index: Int)

    fun onItemLongClick(item: View?, index: Int)
}
