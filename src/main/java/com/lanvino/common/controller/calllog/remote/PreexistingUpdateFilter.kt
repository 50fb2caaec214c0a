/*
 * Passes only updates whose preexists flag is set.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

internal object PreexistingUpdateFilter : Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean = it.preexists
}
