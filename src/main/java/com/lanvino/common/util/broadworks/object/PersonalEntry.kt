package com.lanvino.common.util.broadworks.`object`

/** One `<entry>` of the personal phone list. */
data class PersonalEntry(var name: String = "", var number: String = "")
