/*
 * Accepts every call log entity, so a filtering step passes the whole stream through unchanged.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

internal object AlwaysPassFilter : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity): Boolean = true
}
