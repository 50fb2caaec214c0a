package com.lanvino.common.util.broadworks.`object`

/** The user's Xsi personal phone list (`<Personal>`). */
data class Personal(val entries: MutableList<PersonalEntry> = mutableListOf())
