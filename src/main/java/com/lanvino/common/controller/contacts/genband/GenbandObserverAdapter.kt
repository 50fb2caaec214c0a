/*
 * Implements the three module observer callbacks with empty bodies, so subclasses override only
 * those they need.
 */
package com.lanvino.common.controller.contacts.genband

open class GenbandObserverAdapter : IGenbandContactModuleObserver {
    override fun onDirectoryContactListUpdated() {}

    override fun onFriendListUpdated() {}

    override fun onFriendPresenceChanged(item: GenbandFriendDataObject?) {}
}
