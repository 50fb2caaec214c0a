/*
 * Pulls the server id list out of an items-updated event, returning the event's own list as is.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent
import io.reactivex.functions.Function

internal object ServerIdsExtractor : Function<ItemsUpdatedEvent, List<Long>> {
    override fun apply(it: ItemsUpdatedEvent): List<Long> {
        return it.serverIds
    }
}
