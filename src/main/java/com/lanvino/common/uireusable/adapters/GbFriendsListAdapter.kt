package com.lanvino.common.uireusable.adapters

import android.view.View

import androidx.annotation.LayoutRes

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * Friends (of the Genband address book) to pick: the same rows as the buddy picker, photo, name,
 * presence icon and note, with the check mark or highlight of a picked friend.
 */
class GbFriendsListAdapter(
        dataProvider: ISimpleDataProvider<GenbandFriendDataObject>,
        @LayoutRes layoutId: Int
) : AbstractMultiSelectRecyclerAdapter<GenbandFriendDataObject, BuddyListAdapter.ViewHolder>(dataProvider, layoutId) {

    private var rowBinder: BuddyListAdapter.PersonRowBinder? = null

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        rowBinder = BuddyListAdapter.PersonRowBinder(recyclerView)
    }

    override fun provideNewViewHolder(itemView: View, layoutId: Int) = BuddyListAdapter.ViewHolder(itemView)

    override fun onNewViewHolderReady(viewHolder: BuddyListAdapter.ViewHolder, viewType: Int) {
        viewHolder.presenceNote.visibility = View.GONE
    }

    override fun onUpdateNeeded(viewHolder: BuddyListAdapter.ViewHolder, position: Int) {
        val friend = dataProvider?.getItemAt(position) ?: return
        rowBinder?.bind(viewHolder, friend, isSelected(position), selectionMode)
    }
}
