/*
 * Listener bound to one view holder and its adapter; each click goes through
 * clickIfNotInSelectionMode before calling screenCallback.rejectFileTransfer.
 */
package com.lanvino.common.controller.im.adapter

import android.view.View
import com.lanvino.common.uireusable.adapters.getSafeAdapterPosition

class RejectFileTransferClick9(
    private val holder: InstantMessageListAdapter.InstantMessageViewHolder,
    private val adapter: InstantMessageListAdapter
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.clickIfNotInSelectionMode {
            // On a null position nothing happens; otherwise it indexes adapter.list.
            holder.getSafeAdapterPosition()?.let { position ->
                adapter.screenCallback.rejectFileTransfer(adapter.list[position])
            }
        }
    }
}
