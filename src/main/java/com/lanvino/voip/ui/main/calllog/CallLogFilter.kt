/*
 * Decides whether a regular or PTT call-log entity passes the current filter: its call type must
 * fit the FilterType category, then an optional query must appear in its text fields. Instances
 * are immutable, so changes go through the copy methods, which each build a new filter.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.voip.R

class CallLogFilter(val type: FilterType, val query: String? = null) {

    /**
     * Type is checked first; a null query passes every type match, otherwise a case-sensitive
     * substring match on number or remote name decides, e.g. query "55" matches number "+1555".
     */
    fun filter(entity: CallLogEntity): Boolean = when {
        !entity.callType.filterTypeComparator(type) -> false
        query == null -> true
        else -> with(query) {
            entity.number.contains(this) || entity.remoteName.contains(this)
        }
    }

    fun filter(entity: PttCallLogEntity): Boolean = when {
        !entity.callType.filterTypeComparator(type) -> false
        query == null -> true
        else -> with(query) {
            // PTT entries are searched by display name only.
            entity.remoteDisplayName.contains(this)
        }

    }

    private fun CallType.filterTypeComparator(filterType: FilterType) = when (filterType) {
        FilterType.ALL -> true
        // Blocked calls are counted as missed.
        FilterType.MISSED -> this == CallType.MISSED || this == CallType.BLOCKED
        FilterType.CONFERENCE -> this == CallType.CONFERENCE || this == CallType.CONFERENCE_HOSTED
    }

    private fun PttCallType.filterTypeComparator(filterType: FilterType) = when (filterType) {
        FilterType.ALL -> true
        FilterType.MISSED -> this == PttCallType.MISSED
        // PTT entries never pass the conference filter.
        FilterType.CONFERENCE -> false
    }

    fun copyWithQuery(query: String) = CallLogFilter(type, query)

    fun copyWithType(type: FilterType) = CallLogFilter(type, query)

    /**
     * nameResId is the string resource used as the filter's label.
     */
    enum class FilterType(val nameResId: Int) {
        ALL(R.string.tCallLogFilterAll),
        MISSED(R.string.tCallLogFilterMissed),
        CONFERENCE(R.string.tCallLogFilterConference)
    }
}
