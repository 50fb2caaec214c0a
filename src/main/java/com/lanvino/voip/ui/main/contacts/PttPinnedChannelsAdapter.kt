package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import io.reactivex.Observable

/**
 * The tiles of the pinned push-to-talk channels, shown above all channels for quick access.
 */
class PttPinnedChannelsAdapter(
    openUIForChannel: (PttChannel) -> Unit,
    toast: (String) -> Unit,
    private val pttChannels: PttChannels
) : PttChannelTilesAdapter(openUIForChannel, toast) {

    override val channels: Observable<List<PttChannel>>
        get() = pttChannels.pinnedChannelsObservable
}
