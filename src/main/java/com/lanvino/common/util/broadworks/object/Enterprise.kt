package com.lanvino.common.util.broadworks.`object`

/**
 * One page of the Xsi enterprise directory (`<Enterprise>`): entries from startIndex (1-based),
 * numberOfRecords of them, out of totalAvailableRecords.
 */
data class Enterprise(
    var startIndex: Int = 1,
    var numberOfRecords: Int = 0,
    var totalAvailableRecords: Int = 0,
    val entries: MutableList<DirectoryDetails> = mutableListOf()
)
