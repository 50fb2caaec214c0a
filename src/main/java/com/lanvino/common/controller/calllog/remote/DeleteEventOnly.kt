/*
 * Passes only update-complete events whose delete flag is set, so read-only completions are
 * dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.UpdateItemsCompeteEvent

import io.reactivex.functions.Predicate

object DeleteEventOnly : Predicate<UpdateItemsCompeteEvent> {
    override fun test(it: UpdateItemsCompeteEvent): Boolean {
        return it.delete
    }
}
