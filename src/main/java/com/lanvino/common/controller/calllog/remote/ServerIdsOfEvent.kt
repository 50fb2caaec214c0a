/*
 * Unwraps an items-updated event into its list of server ids, returned as is without filtering.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent

import io.reactivex.functions.Function

object ServerIdsOfEvent : Function<ItemsUpdatedEvent, List<Long>> {
    override fun apply(it: ItemsUpdatedEvent): List<Long> {
        return it.serverIds
    }
}
