/*
 * Passes only call log entities whose deleted flag is clear; its test matches NotDeletedEntity's.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Predicate

object NotDeletedFetched : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity): Boolean {
        return !it.deleted
    }

}
