/*
 * Passes only item updates whose deleted flag is clear.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

object NotDeletedUpdate : Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean {
        return !it.deleted
    }
}
