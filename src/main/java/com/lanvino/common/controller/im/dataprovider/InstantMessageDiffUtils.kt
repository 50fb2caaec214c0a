/*
 * Compares two snapshots of message rows for RecyclerView's DiffUtil. Items count as the same when
 * externalId and conversationId match. Contents count as the same when conversation, id, article
 * presence, buddy visibility, selection, error, status and transfer progress all match.
 */
package com.lanvino.common.controller.im.dataprovider

import androidx.recyclerview.widget.DiffUtil
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * Diff callback for list of  messages
 */
class InstantMessageDiffUtils      /**
 * @param mOldData data before update
 * @param mNewData data after update
 */(
    private val mOldData: List<MessageListItemData>,
    private val mNewData: List<MessageListItemData>
) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
        return mOldData.size
    }

        override fun getNewListSize(): Int {
        return mNewData.size
    }

        // Identity ignores the local id, so a row that keeps its externalId but gets a new id
        // counts as the same item, and the content check then marks it changed.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return mOldData[oldItemPosition].externalId == mNewData[newItemPosition].externalId && mOldData[oldItemPosition].conversationId == mNewData[newItemPosition].conversationId
    }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // status is compared by reference (===), so two equal status objects that are separate
        // instances count as a change.
        return mOldData[oldItemPosition].conversationId == mNewData[newItemPosition].conversationId && mOldData[oldItemPosition].id == mNewData[newItemPosition].id && mOldData[oldItemPosition].containsArticle() == mNewData[newItemPosition].containsArticle()
                && mOldData[oldItemPosition].buddyVisible == mNewData[newItemPosition].buddyVisible && mOldData[oldItemPosition].selected == mNewData[newItemPosition].selected
                && mOldData[oldItemPosition].error == mNewData[newItemPosition].error && mOldData[oldItemPosition].status === mNewData[newItemPosition].status && mOldData[oldItemPosition].fileTransferProgress == mNewData[newItemPosition].fileTransferProgress
    }

}
