/*
 * Passes only items-updated events whose deleted flag is set, so other update events are filtered
 * out.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent

import io.reactivex.functions.Predicate

object DeletedItemsEvent : Predicate<ItemsUpdatedEvent> {
    override fun test(it: ItemsUpdatedEvent): Boolean {
        return it.deleted
    }
}
