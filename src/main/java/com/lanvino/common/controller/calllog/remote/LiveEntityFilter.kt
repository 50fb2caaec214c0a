/*
 * Keeps only call log entities not flagged deleted; same test as NotDeletedFilter.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

internal object LiveEntityFilter : Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity): Boolean = !it.deleted
}
