package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.util.CrashInDebug

/** Which buddies a list shows: all of them, or only those whose presence is online. */
enum class BuddyAvailability { All, Online }

/**
 * A null buddy goes to CrashInDebug and is never accepted, whatever the availability.
 */
fun BuddyAvailability.accept(buddy: Buddy?): Boolean {
    if (buddy == null) {
        CrashInDebug.with("BuddyAvailability", "buddy is null")
        return false
    }
    return when (this) {
        BuddyAvailability.All -> true
        BuddyAvailability.Online -> buddy.isOnline
    }
}
