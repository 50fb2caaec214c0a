package com.lanvino.common.util.broadworks.`object`

/** Xsi enhanced call logs (`<EnhancedCallLogs>`): one page of placed, received and missed calls. */
data class EnhancedCallLogs(
    var startIndex: Int = 1,
    var numberOfRecords: Int = 0,
    var totalAvailableRecords: Int = 0,
    val placed: MutableList<CallLogsEntry> = mutableListOf(),
    val received: MutableList<CallLogsEntry> = mutableListOf(),
    val missed: MutableList<CallLogsEntry> = mutableListOf()
)
