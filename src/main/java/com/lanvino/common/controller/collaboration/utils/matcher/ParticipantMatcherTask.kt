/*
 * Finds the first buddy whose IM address equals the given address; null or empty addresses match
 * nobody.
 */
package com.lanvino.common.controller.collaboration.utils.matcher

import com.lanvino.common.controller.contacts.buddy.Buddy

fun tryFindBuddyByAddress(allBuddies : Collection<Buddy>, jidOrSipRemoteAddress: String?) : Buddy? {
    if (jidOrSipRemoteAddress.isNullOrEmpty())
        return null
    return allBuddies.firstOrNull { it.imAddress == jidOrSipRemoteAddress}
}
