package com.lanvino.common.controller.presence

/** Told when the number of pending buddy (presence subscription) requests changes. */
interface IBuddyRequestNumberObserver {
    /** newRequestCount: requests not seen yet; allRequestsCount: all pending requests. */
    fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int)
}
