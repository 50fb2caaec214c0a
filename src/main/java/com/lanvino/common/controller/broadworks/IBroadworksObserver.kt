package com.lanvino.common.controller.broadworks

/** Told (on the loading thread) when the BroadWorks enterprise directory has been loaded again. */
interface IBroadworksObserver {
    fun onBWContactListUpdated()
}
