/*
 * Checks CallLogFilter's predicate on four fixed entries. The filter type picks call types, a
 * query narrows entries by number or remote name with case kept, and copyWithQuery adds a query
 * while keeping the type.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.voip.ui.main.calllog.CallLogFilter.FilterType
import org.junit.Assert.assertEquals
import org.junit.Test

class CallLogFilterTest {
    /**
     * One entry per call type, in a fixed order that shown keeps. The conference entry room7 has
     * no remote name.
     */
    private val log = listOf(
        CallLogEntity(number = "1001", remoteName = "Grace", callType = CallType.MISSED),
        CallLogEntity(number = "1002", remoteName = "Henry", callType = CallType.BLOCKED),
        CallLogEntity(number = "2001", remoteName = "Ivan", callType = CallType.INCOMING),
        CallLogEntity(number = "room7", callType = CallType.CONFERENCE_HOSTED))

    private fun shown(filter: CallLogFilter) = log.filter { filter.filter(it) }.map { it.number }

    @Test
    fun missedTabKeepsMissedAndBlockedCallsAndSearchMatchesNumberOrName() {
        assertEquals(listOf("1001", "1002", "2001", "room7"), shown(CallLogFilter(FilterType.ALL)))
        // The MISSED type keeps BLOCKED calls as well as MISSED ones.
        assertEquals(listOf("1001", "1002"), shown(CallLogFilter(FilterType.MISSED)))
        assertEquals(listOf("room7"), shown(CallLogFilter(FilterType.CONFERENCE)))
        // "100" matches as part of the numbers 1001 and 1002, while 2001 and room7 are dropped.
        assertEquals(listOf("1001", "1002"), shown(CallLogFilter(FilterType.ALL, "100")))
        assertEquals(listOf("2001"), shown(CallLogFilter(FilterType.ALL).copyWithQuery("Iva")))
        // search keeps the tab, and matches case as typed
        assertEquals(listOf("1002"), shown(CallLogFilter(FilterType.MISSED, "Hen")))
        assertEquals(emptyList<String>(), shown(CallLogFilter(FilterType.MISSED, "hen")))
        // Ivan's name matches, but his call is INCOMING, so the MISSED type drops him.
        assertEquals(emptyList<String>(), shown(CallLogFilter(FilterType.MISSED).copyWithQuery("Ivan")))
    }
}
