/*
 * Holds the start and end address strings of a push-to-talk unicast range. Both are mutable
 * settings-typed fields, and the class has value equality over both.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.core.types.SettingTypeId

/**
 * An IP address range used for push-to-talk unicast.
 */
class PttUnicastIpRange {
    @JvmField
    @SettingTypeId("STR")
    var start: String = ""

    @JvmField
    @SettingTypeId("STR")
    var end: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as PttUnicastIpRange

        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        // Combines both strings so that ranges equal under equals always share a hash.
        result = 31 * result + end.hashCode()
        return result
    }
}
