/*
 * Maps an icon name given in a custom quick start item to a drawable resource id, or to null when
 * the name is not known.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.voip.R

object QuickStartCustomItemIconMap {
    // Icon names usable in custom quick start items
    private val map =
            mapOf(
                    "dialpad" to R.drawable.tab_icon_phone,
                    "megaphone" to R.drawable.ic_announcements,
                    "phone_with_arrow" to R.drawable.icon_pushcell)

    fun mapStringToId(iconStringId: String?): Int? {
        if (iconStringId == null || iconStringId.isBlank()) {
            return null
        }
        // Lowercasing makes the lookup case-insensitive, so "Dialpad" and "DIALPAD" both find
        // "dialpad". A null, blank or unlisted name returns null.
        val key = iconStringId.toLowerCase()
        return if (map.containsKey(key)) {
            map[key]
        } else {
            null
        }
    }
}
