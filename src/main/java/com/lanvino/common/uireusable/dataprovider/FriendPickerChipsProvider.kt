/*
 * Finds the friend with the chip id as uniqueIdentifier in the contact module's friend list; null
 * if the module, list or match is missing.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.modules.BriaGraph

class FriendPickerChipsProvider : IChipsViewDataProvider<GenbandFriendDataObject> {

    override fun getItemById(id: String): GenbandFriendDataObject? {
        return BriaGraph.genbandContactModule?.getFriendList()?.firstOrNull { it.uniqueIdentifier == id }
    }

}
