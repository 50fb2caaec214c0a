/*
 * Lets through only items-updated events whose read flag is true, dropping all others.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.ItemsUpdatedEvent
import io.reactivex.functions.Predicate

internal object ReadEventFilter : Predicate<ItemsUpdatedEvent> {
    override fun test(it: ItemsUpdatedEvent): Boolean {
        return it.read
    }
}
