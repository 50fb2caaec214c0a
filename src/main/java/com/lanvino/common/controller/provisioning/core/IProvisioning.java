package com.lanvino.common.controller.provisioning.core;

/** Log-in against the provisioning server, which hands the app its settings. */
public interface IProvisioning {
    EProvisioningState getLoginState();

    /** Starts a log-in in the background; observers hear how it ends. */
    void logIn(String username, String password, String serverUrl);

    void logOut();

    /** Fetches the settings again with the stored log-in, when logged in. */
    void triggerRefresh();

    void attachObserver(IProvisioningObserver observer);

    void detachObserver(IProvisioningObserver observer);
}
