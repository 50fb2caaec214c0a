/*
 * Feeds the full channel list to the shared tile adapter, which subscribes to it in onStart, and
 * adds a long-press popup that flips a channel between enabled and disabled; the popup is built
 * here but shown by the caller through showPopupMenu.
 */
package com.lanvino.voip.ui.main.contacts

import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.voip.R
import io.reactivex.Observable

/**
 * The tiles of all push-to-talk channels. A long press offers to enable or disable the channel,
 * in a popup shown through [showPopupMenu].
 */
class PttAllChannelsAdapter(
    private val showPopupMenu: (PopupMenu) -> Unit,
    openUIForChannel: (PttChannel) -> Unit,
    toast: (String) -> Unit,
    private val pttChannels: PttChannels
) : PttChannelTilesAdapter(openUIForChannel, toast) {

    override val channels: Observable<List<PttChannel>>
        get() = pttChannels.allChannelsObservable

    override fun onChannelLongClicked(tile: View, channel: PttChannel): Boolean {
        val popup = PopupMenu(tile.context, tile)
        popup.inflate(R.menu.ptt_channel_menu)
        // Only the item opposite to the channel's current state is visible, so both menu items can
        // share the single toggle call below.
        popup.menu.findItem(R.id.ptt_channel_menu_enable).isVisible = channel.disabled
        popup.menu.findItem(R.id.ptt_channel_menu_disable).isVisible = !channel.disabled
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.ptt_channel_menu_enable, R.id.ptt_channel_menu_disable -> {
                    pttChannels.toggleDisabledState(channel)
                    true
                }
                else -> false
            }
        }
        showPopupMenu(popup)
        // Returning true consumes the long press, so the tile's ordinary tap handling does not
        // also run.
        return true
    }
}
