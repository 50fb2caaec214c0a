/*
 * Teardown function object that calls shutdown on the given PttChannels.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttChannels

internal object PttChannelsShutdown: (PttChannels) -> Unit {

    override fun invoke(it: PttChannels) {
        it.shutdown()
    }
}
