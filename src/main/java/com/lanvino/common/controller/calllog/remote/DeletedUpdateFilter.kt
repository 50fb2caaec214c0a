/*
 * Passes only call log updates flagged as deleted, dropping every other update.
 */
package com.lanvino.common.controller.calllog.remote

import io.reactivex.functions.Predicate

internal object DeletedUpdateFilter : Predicate<CallLogItemUpdate> {
    override fun test(it: CallLogItemUpdate): Boolean {
        return it.deleted
    }

}
