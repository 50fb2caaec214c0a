package com.lanvino.common.controller.settings.core;

/**
 * Told when the settings owner (the signed-in provisioning user, see Settings#getOwner) changes.
 */
public interface ISettingsOwnerObserver {
    void onOwnerChanged();
}
