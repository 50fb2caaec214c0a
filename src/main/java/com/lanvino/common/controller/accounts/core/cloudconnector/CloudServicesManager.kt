package com.lanvino.common.controller.accounts.core.cloudconnector

import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.util.IObservable

/**
 * The cloud services of the accounts, built by CloudServicesManagerFactory once the SIP stack
 * exists, with the settings, the stack's phone and the network module.
 *
 * Nothing in the callers says more than that it is built and destroyed: it holds its
 * collaborators until [destroy] lets them go.
 */
class CloudServicesManager(
    settings: Settings,
    sipPhone: SipPhoneAndroid,
    networkModule: IObservable<INetworkObserver>
) {
    @Volatile
    private var settings: Settings? = settings

    @Volatile
    private var sipPhone: SipPhoneAndroid? = sipPhone

    @Volatile
    private var networkModule: IObservable<INetworkObserver>? = networkModule

    /** Lets go of the settings, the phone and the network module; called once at shutdown. */
    fun destroy() {
        settings = null
        sipPhone = null
        networkModule = null
    }
}
