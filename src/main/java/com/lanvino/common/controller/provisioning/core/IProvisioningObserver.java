/*
 * Hears Provisioning's state changes and failures, which Provisioning posts on the main thread.
 */
package com.lanvino.common.controller.provisioning.core;

public interface IProvisioningObserver {
    void onProvisioningStateChanged();

    void onProvisioningError(ProvisioningError error);
}
