/*
 * Maps an id to a presence icon and note: ids containing "SIP" are looked up as friend keys in
 * GenbandContactModule, and any other id comes back as plain description text with no icon.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context

import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.IPresenceMatcher

class FriendPresenceMatcher(
		val context: Context, val genbandContactModule: GenbandContactModule?
) : IPresenceMatcher {

    override fun getPresenceResources(id: String): IPresenceMatcher.Resources {
        if (id.contains("SIP")) {
            // The module must be non-null for any id containing "SIP", because !! throws
            // otherwise.
            val contact = genbandContactModule!!.getFriendContactByFriendKey(id)
            if (contact != null) {
                val presence = contact.presence
                // Icon and note stay null unless the contact has a presence with a status.
                val iconId = if (presence?.status == null) null else presence.status!!.iconResourceId
                val desc = if (presence?.status == null) null else presence.getPresenceNote(context)
                return IPresenceMatcher.Resources(iconId, desc)
            } else {
                return IPresenceMatcher.Resources(null, null)
            }
        } else {
            return IPresenceMatcher.Resources(null, id)
        }
    }

    override fun getPresence(id: String): BuddyPresence? {
        return null
    }

}
