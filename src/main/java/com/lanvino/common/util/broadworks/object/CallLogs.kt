package com.lanvino.common.util.broadworks.`object`

/** Xsi basic call logs (`<CallLogs>`): placed, received and missed calls. */
data class CallLogs(
    val placed: MutableList<CallLogsEntry> = mutableListOf(),
    val received: MutableList<CallLogsEntry> = mutableListOf(),
    val missed: MutableList<CallLogsEntry> = mutableListOf()
)
