/*
 * Passes only update-complete events whose read flag is set, so delete-only completions are
 * dropped.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.UpdateItemsCompeteEvent

import io.reactivex.functions.Predicate

object ReadItemsEvent : Predicate<UpdateItemsCompeteEvent> {
    override fun test(it: UpdateItemsCompeteEvent): Boolean {
        return it.read
    }
}
