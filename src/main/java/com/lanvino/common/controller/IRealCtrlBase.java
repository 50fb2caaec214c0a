package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.IObservable;

/**
 * Contract for a controller with observers of type T and events of type K from getEvents.
 * Lifecycle: onStartCtrl before onReadyCtrl, then onDestroyCtrl for clean-up; observers stay
 * attached.
 */
public interface IRealCtrlBase <T extends IRealCtrlObserver, K> {
    void setContext(Context fContext);

    /**
     * Invoked once the SIP stack manager is available to the controller
     */
    void onStackManagerInitialized(SipStackManager stackManager);

    /**
     * Purpose of this method it to start the lifecycle of the controller, do not start any independent
     * functionality here, do not register listener or receivers
     */
    void onStartCtrl();

    /**
     * Purpose of this method it to start any self-initializer functionality and register listener or receivers
     */
    void onReadyCtrl();

    /**
     * Purpose of this method is to perform any clean-up is necessary,
     * cleaning up resources, unregister listeners, and deinitialize the UI
     * without removing observer
     */
    void onDestroyCtrl();

    /**
     * This method detaches listeners if existing
     */
    void onDetach();

    /**
     * Method returns observable for controller
     */
    IObservable<T> getObservable();
    /**
     * Method returns RX interfaces of the controller
     */
    K getEvents();

}
