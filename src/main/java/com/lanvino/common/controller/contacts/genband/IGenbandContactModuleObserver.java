package com.lanvino.common.controller.contacts.genband;

/** Told when the Genband directory search results, the friend list or a friend's presence change. */
public interface IGenbandContactModuleObserver {
    void onDirectoryContactListUpdated();

    void onFriendListUpdated();

    void onFriendPresenceChanged(GenbandFriendDataObject friend);
}
