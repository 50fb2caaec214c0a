/*
 * Passes an update only when it is neither deleted nor preexisting.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

internal object SyncableUpdateFilter : Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean = !(it.deleted || it.preexists)
}
