/*
 * Keeps entities whose unread flag is false, that is, call log entries already seen.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

internal object SeenEntityFilter : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity): Boolean {
        return !it.unread
    }
}
