package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy

/** [BuddyAvailability.accept] for callers that pass the availability as an argument. */
fun accept(availability: BuddyAvailability, buddy: Buddy?): Boolean = availability.accept(buddy)
