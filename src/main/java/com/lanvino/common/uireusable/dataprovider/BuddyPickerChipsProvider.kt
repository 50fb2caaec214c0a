/*
 * Finds the buddy in allBuddies whose uniqueIdentifier equals the chip id, or null if none
 * matches.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy

class BuddyPickerChipsProvider(private val buddies: Buddies) : IChipsViewDataProvider<Buddy> {

    override fun getItemById(id: String): Buddy? {
        return buddies.allBuddies.firstOrNull { it.uniqueIdentifier == id }
    }

}
