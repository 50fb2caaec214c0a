/*
 * Tracks the device's data connection as a state machine and reports changes to weak observers,
 * analytics and a replaying stream of connection types. Connectivity broadcasts reach
 * ConnectivityReceiver, which turns them into ConnectivityEvent values on a serialized subject.
 * init subscribes that subject on the main thread into handleEvent, and registers a
 * PhoneStateListener whose callbacks feed onDataConnectionStateChanged and onServiceStateChanged.
 * Each of these entry points forwards to the current state object, which moves to another state
 * through changeState; the states' onEnter and event methods call the fire* helpers that notify
 * everyone. The constructor registers the receiver, init must run before events are handled, and
 * destroy undoes both.
 */
package com.lanvino.common.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.android.SystemServices;
import com.lanvino.common.network.INetworkObserver.EMobileType;
import com.lanvino.common.network.INetworkObserver.ENetworkType;
import com.lanvino.common.network.INetworkObserver.EPhoneMonitoring;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.reactive.CustomSchedulers;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;

import static com.lanvino.common.controller.settings.ESetting.Allow3gCall;

/**
 * Observers attach through the IObservable methods below, which delegate to m_observableAdapter,
 * and are called back from fireOnDataConnected and fireOnDataDisconnected.
 */
public class NetworkModule implements IObservable<INetworkObserver> {

    private static final String LOG_TAG = "NetworkModule";
    /**
     * Used only by getConnectionType to reach the ConnectivityManager; other lookups go through
     * mContext.getSystemService.
     */
    private final SystemServices mSystemServices;

    /**
     * Each constant except eConnectedCell has a matching state class in getStateObject; a state's
     * type field is compared against these constants in changeState.
     */
    public enum EStates {
        eDisconnected,
        eConnectedWiFi,
        eConnectedCell,
        eConnected3G,
        eConnected3_5G,
        eConnected4G,
        eConnectedCDMA,
        eConnectedEvDo0,
        eConnectedEvDoA,
        eTransition,
        eSuspended;
    }

    /**
     * The current state; null until init creates StateDisconnected, so no event may be dispatched
     * before init.
     */
    private BaseConnectivityState mBaseConnectivityState;

    private Application mApplication;
    private Context mContext;
    private Settings mSettings;
    /**
     * Written only by getConnectionType when the active network is mobile and read only by
     * getCellModeType, so the cell mode reflects the last getConnectionType call. It starts at 0,
     * which falls to the default branch there and gives eNone.
     */
    private int mobileNetworkSubType;
    /**
     * Rebuilt by updateNetworkInterfaces on each scan; it and mIpv6NetworkInterface are reset to
     * null before every scan.
     */
    private NetworkData mVpnNetworkInterface;// save the vpn interface
    private NetworkData mIpv6NetworkInterface;// save the ipv6 interface

    private Disposable mConnectivityObservableDisposable;
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
    /**
     * The serialized wrapper keeps onNext calls from different threads in order. A PublishSubject
     * drops events sent before init subscribes to it.
     */
    private Subject<ConnectivityEvent> mPublishSubject = PublishSubject.<ConnectivityEvent>create().toSerialized();
    private Disposable mPhoneStateListenerDisposable;
    /**
     * A BehaviorProcessor replays the latest type to each new subscriber; the constructor seeds it
     * so the first subscriber gets a value at once.
     */
    private FlowableProcessor<INetworkObserver.ENetworkType> mConnectionTypeProcessor = BehaviorProcessor.<INetworkObserver.ENetworkType>create().toSerialized();

    public NetworkModule(Application context, Settings settings, SystemServices systemServices) {
        mContext = context;
        mApplication = context;
        mSettings = settings;
        mSystemServices = systemServices;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered until destroy, which unregisters it through mApplication,
        // the same object as mContext.
        mContext.registerReceiver(mConnectivityReceiver, filter);

        // Seeds the type stream from the active network before any broadcast has been handled;
        // this call also sets mobileNetworkSubType.
        mConnectionTypeProcessor.onNext(getConnectionType());
    }

    /**
     * Builds a new state instance on every call, so no state keeps data across visits; for example
     * leaving and re-entering eConnectedWiFi gives a fresh instance with an empty SSID.
     */
    private BaseConnectivityState getStateObject(EStates nextState) {
        switch (nextState) {
            case eDisconnected:
                return new StateDisconnected();
            case eConnectedWiFi:
                return new StateConnectedWiFi();
            case eConnected3G:
                return new StateConnected3G();
            case eTransition:
                return new StateTransition();
            case eSuspended:
                return new StateSuspended();
            case eConnected4G:
                return new StateConnected4G();
            case eConnected3_5G:
                return new StateConnected3_5G();
            case eConnectedCDMA:
                return new StateConnectedCDMA();
            case eConnectedEvDo0:
                return new StateConnectedEvDo0();
            case eConnectedEvDoA:
                return new StateConnectedEvDoA();

            default:
                return null;
        }
    }

    private void changeState(EStates nextState) {
        changeState(nextState, false);
    }

    /**
     * Does nothing when the target equals the current state's type, so onExit and onEnter never
     * run for a transition to the same state. sameAddress reaches the new state's onEnter, where
     * the mobile states use it to skip a repeated connected notification.
     */
    private void changeState(EStates nextState, boolean sameAddress) {
        if (nextState == mBaseConnectivityState.type)
            return;

        mBaseConnectivityState.onExit();
        mBaseConnectivityState = getStateObject(nextState);
        mBaseConnectivityState.onEnter(sameAddress);
    }

    /**
     * Used only to enter eSuspended; the IP string is handed to onEnter(String) so StateSuspended
     * can later tell whether the data connection came back on the same address.
     */
    private void changeState(EStates nextState, String ip) {
        if (nextState == mBaseConnectivityState.type)
            return;

        mBaseConnectivityState.onExit();
        mBaseConnectivityState = getStateObject(nextState);
        mBaseConnectivityState.onEnter(ip);
    }

    /**
     * The order matters: the settings observer and the initial state exist before the subject is
     * subscribed, so the first event dispatched by handleEvent always finds a state object.
     */
    public void init() {
        mSettings.attachWeakObserver(mSettingsObserver, mObservedSettings);

        // The initial state is entered through the no-argument onEnter and does not go through
        // changeState, so no onExit runs and no disconnect is reported here.
        mBaseConnectivityState = new StateDisconnected();
        mBaseConnectivityState.onEnter();

        // Every event is handled on the main thread; errors from handleEvent end the subscription
        // and go to CrashInDebug.
        mConnectivityObservableDisposable = mPublishSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> handleEvent(event), e -> CrashInDebug.with(LOG_TAG, e));

        // The listener is built inside the runnable so it is created on the looper thread of
        // genericThreadWithLooper; a PhoneStateListener made with the no-argument constructor
        // delivers its callbacks on the Looper of the thread that created it.
        mPhoneStateListenerDisposable = Completable.fromRunnable(() -> {
            mPhoneStateListener = new PhoneStateListener() {
                public void onDataConnectionStateChanged(int state) {
                    NetworkModule.this.onDataConnectionStateChanged(state);
                }

                public void onServiceStateChanged(ServiceState event) {
                    NetworkModule.this.onServiceStateChanged(event);
                }
            };

            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        }).subscribeOn(CustomSchedulers.genericThreadWithLooper()).subscribe();

        // Caches the setting so the settings observer can tell a real change from a repeated
        // notification.
        mAllow3gCall = mSettings.getBool(ESetting.Allow3gCall);
    }

    /**
     * A null TelephonyManager gives false; a GSM phone counts as ready only with its SIM in
     * SIM_STATE_READY; any other phone type counts as ready without a SIM check.
     */
    private boolean checkIfPhoneIsReady() {
        boolean status = false;
        final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM) {
                if (telephonyManager.getSimState()==TelephonyManager.SIM_STATE_READY)
                    status = true;
            } else status=true;
        }
        return status;
    }

    public boolean isWifiConnected() {
        return getConnectionType() == ENetworkType.WIFI;
    }

    /**
     * Only Wi-Fi, mobile and Ethernet are recognised; any other active type, or no active network,
     * gives NONE. As a side effect a mobile network stores its subtype for getCellModeType.
     */
    public ENetworkType getConnectionType() {
        ConnectivityManager manager = mSystemServices.getConnectivityManager();
        NetworkInfo network = manager.getActiveNetworkInfo();
        Log.d(LOG_TAG, "getConnectionType: " + network);
        if (network != null) {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                 return ENetworkType.WIFI;
            } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileNetworkSubType = network.getSubtype();
                return ENetworkType.MOBILE;
            } else if (network.getType() == ConnectivityManager.TYPE_ETHERNET){
                return ENetworkType.ETHERNET;
            }
        }
        return ENetworkType.NONE;
    }

    /**
     * Maps the stored subtype to a cell mode. HSPAP gives e3_75G here, while handleEvent and
     * onDataConnectionStateChanged map HSPAP to e4G; EDGE, GPRS, GSM and any unlisted subtype give
     * eNone.
     */
    public EMobileType getCellModeType() {
        EMobileType type = EMobileType.eNone;
        switch(mobileNetworkSubType) {
            // LTE falls through to the EHRPD case, so both give e4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
                // 4G 20Mbps
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                type = EMobileType.e4G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                // ~ 600 - 3000 kbps
                type = EMobileType.e3G;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                // EVDO revision 0 - ~ 400 - 1000 kbps
                type = EMobileType.eEvDo0;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                // EVDO revision A - ~ 600 - 1400 kbps
                type =  EMobileType.eEvDoA;
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                type =  EMobileType.e3_5G;
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                type =  EMobileType.e3_5G;
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                // HSPA+
                type =  EMobileType.e3_75G;
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                type =  EMobileType.eCdma;
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                // ~ 100-400 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS:
                // ~ 100 kbps
            case TelephonyManager.NETWORK_TYPE_GSM:
            default:
                type =  EMobileType.eNone;
                break;
        }
        return type;
    }

    /**
     * Broadcasts registered without a handler are delivered on the main thread; the receiver only
     * builds an event and pushes it into mPublishSubject, leaving all state handling to
     * handleEvent.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private static final String LOG_TAG = "ConnectivityReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.i(LOG_TAG, "onReceived() called OK " + intent);

                boolean hasConnectivity = false;
                NetworkInfo network_info = null;
                // When the broadcast says there is no connectivity at all, neither network-info
                // extra is read and the event carries hasConnectivity false.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (noConnectivity) {
                    Log.i(LOG_TAG, " No connectivity!");
                } else {
                    network_info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (network_info != null && network_info.isConnected()) {
                        hasConnectivity = true;
                    } else {
                        if (network_info == null) {
                            Log.w(LOG_TAG, "EXTRA_NETWORK_INFO returns null");
                        } else {
                            Log.i(LOG_TAG, "EXTRA_NETWORK_INFO is not in connected state");
                        }
                        // If the primary network is absent or not connected, the other network in
                        // the broadcast is tried; a connected one there still counts as
                        // connectivity.
                        network_info = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                        if (network_info != null && network_info.isConnected()) {
                            // Fall back to the other network when the primary one is not connected
                            if (network_info.isAvailable()) {
                                Log.d(LOG_TAG, "Connection available - type " + network_info.getType());
                            }
                            hasConnectivity = true;
                        } else {
                            if (network_info == null) {
                                Log.w(LOG_TAG, "EXTRA_OTHER_NETWORK_INFO returns null");
                            } else {
                                Log.i(LOG_TAG, "EXTRA_OTHER_NETWORK_INFO is not in connected state");
                            }
                        }
                    }
                }

                // The -1 values are sent only with hasConnectivity false, and handleEvent returns
                // before reading type or subtype in that case.
                int networkType = -1, networkSubType = -1;
                if (hasConnectivity) {
                    networkType = network_info.getType();
                    networkSubType = network_info.getSubtype();
                }

                // One event goes out per connectivity broadcast, connected or not; deduplication
                // happens in the states through changeState.
                mPublishSubject.onNext(new ConnectivityEvent(hasConnectivity, networkType, networkSubType));

            } else {
                Log.i(LOG_TAG, "onReceived() called " + intent);
            }
        }
    }

    /**
     * Last seen value of Allow3gCall; set in init and updated on each settings change.
     */
    private boolean mAllow3gCall;
    private final Set<ESetting> mObservedSettings = EnumSet.of(Allow3gCall);
    /**
     * Reacts only when Allow3gCall actually flips while the active network is Wi-Fi: for example
     * false to true sends onNetworkConnected(WIFI, eNone) and true to false sends
     * onNetworkDisconnected. The state machine itself is not changed by this path.
     */
    private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(Set<ESetting> keys) {
            if (keys.contains(Allow3gCall)) {
                boolean allow3gCall = mSettings.getBool(Allow3gCall);

                if (mAllow3gCall != allow3gCall) {
                    if (getConnectionType() == ENetworkType.WIFI) {
                        if (allow3gCall) {
                            fireOnDataConnected(getConnectionType(), EMobileType.eNone);
                        } else {
                            fireOnDataDisconnected();
                        }
                    }
                }

                // Stored on every notification about the key, including when no network
                // notification was sent.
                mAllow3gCall = allow3gCall;
            }
        }
    };

    /**
     * Runs on the main thread from the subject and shares the module lock with the phone callbacks
     * and the transition timeout, so only one of them drives the state at a time.
     */
    private synchronized void handleEvent(ConnectivityEvent event) {
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            }
            catch (Exception e) {
            }

        }

        // A no-connectivity event always goes to onDisconnected, whatever the previous network
        // type was.
        if (!event.getHasConnectivity()) {
            mBaseConnectivityState.onDisconnected();
            return;
        }

        // Only Wi-Fi and the mobile family reach the state; other types such as Ethernet produce
        // no state call at all.
        switch (event.getNetworkType()) {
            case ConnectivityManager.TYPE_WIFI:
                mBaseConnectivityState.onConnectedWifi();
                break;

            // Mobile connections use a secondary subtype
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                // Subtypes not listed below, such as EDGE or GPRS, produce no state call, so the
                // state stays where it was.
                switch (event.getNetworkSubtype()) {

                    //4G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        // ~ 10+ Mbps
                        mBaseConnectivityState.onConnectedCell(EMobileType.e4G);
                        break;

                    // 3.5G
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        // ~ 3.6-7.2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        mBaseConnectivityState.onConnectedCell(EMobileType.e3_5G);
                        break;


                    // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        // ~ 400-7000 kbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        // HSDPA - ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        // HSUPA - ~ 1-23 Mbps
                        mBaseConnectivityState.onConnectedCell(EMobileType.e3G);
                        break;

                    // 2G
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        // ~14-64 kbps
                        mBaseConnectivityState.onConnectedCell(EMobileType.eCdma);
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        // EVDO revision 0 - ~ 400 - 1000 kbps
                        mBaseConnectivityState.onConnectedCell(EMobileType.eEvDo0);
                        break;

                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        // EVDO revision A - ~ 600 - 1400 kbps
                        mBaseConnectivityState.onConnectedCell(EMobileType.eEvDoA);
                        break;
                }
                break;
        }
    }

    /**
     * Called on the listener's looper thread and synchronized with handleEvent. For DATA_CONNECTED
     * the cell mode comes from TelephonyManager.getNetworkType at this moment, not from the
     * callback. Every state other than connected or suspended, including DATA_CONNECTING, is
     * treated as a cell disconnect.
     */
    final synchronized void onDataConnectionStateChanged(int state) {

        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // Declared final, so the compiler checks that each branch below assigns it exactly
                // once before onCell reads it.
                final EMobileType currentType;

                if(telephonyManager != null)
                {
                    switch (telephonyManager.getNetworkType())
                    {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            // 4G 20Mbps
                        case TelephonyManager.NETWORK_TYPE_EHRPD: // fall thru
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            currentType = EMobileType.e4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // fall thru
                        case TelephonyManager.NETWORK_TYPE_HSUPA: // fall thru
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            // ~ 600 - 3000 kbps
                            currentType = EMobileType.e3G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            // EVDO revision 0 - ~ 400 - 1000 kbps
                            currentType = EMobileType.eEvDo0;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            // EVDO revision A - ~ 600 - 1400 kbps
                            currentType =  EMobileType.eEvDoA;
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            currentType =  EMobileType.e3_5G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            currentType =  EMobileType.e3_5G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            currentType =  EMobileType.eCdma;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            // ~ 100-400 kbps
                            // fall thru
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            // ~ 100 kbps
                            // fall thru
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            // LEGACY ...
                        default:
                            currentType =  EMobileType.eNone;
                    }
                } else
                    currentType =  EMobileType.eNone;

                // The state decides what a cell connection means; StateTransition, StateSuspended
                // and the mobile states override onCell.
                mBaseConnectivityState.onCell(currentType);

                break;

            case TelephonyManager.DATA_SUSPENDED:
                mBaseConnectivityState.onSuspended();
                break;

            case TelephonyManager.DATA_DISCONNECTED:
            default:
                mBaseConnectivityState.onCellDisconnected();
                break;
        }
    }

    /**
     * Starts at POWEROFF, so the first callback reporting any other service state counts as a
     * change and is reported.
     */
    private INetworkObserver.EPhoneMonitoring mLastServiceState = EPhoneMonitoring.POWEROFF;
    /**
     * Acts only when the mapped state differs from the stored one; for example AVAILABLE to LOST
     * logs and reports once, and a further LOST is ignored. Only a change into POWEROFF is
     * forwarded to the state machine.
     */
    final synchronized void onServiceStateChanged(ServiceState serviceState) {
        if(mLastServiceState != serviceStateSwitcher(serviceState.getState())) {
            fireOnServiceStatusChanged(serviceStateSwitcher(serviceState.getState()));

            mLastServiceState = serviceStateSwitcher(serviceState.getState());
            if(mLastServiceState == EPhoneMonitoring.POWEROFF) {
                mBaseConnectivityState.onPowerOff();
            }
        }
    }

    /**
     * Any state code not listed, and STATE_POWER_OFF, map to POWEROFF; the Integer parameter is
     * unboxed by the switch.
     */
    private EPhoneMonitoring serviceStateSwitcher (Integer serviceState) {
        switch (serviceState) {
            case ServiceState.STATE_IN_SERVICE:
                return EPhoneMonitoring.AVAILABLE;
            case ServiceState.STATE_OUT_OF_SERVICE:
                return EPhoneMonitoring.LOST;
            case ServiceState.STATE_EMERGENCY_ONLY:
                return EPhoneMonitoring.EMERGENCY;
            case ServiceState.STATE_POWER_OFF:
                return EPhoneMonitoring.POWEROFF;
            default:
                return EPhoneMonitoring.POWEROFF;
        }
    }

    /**
     * Scans interfaces that are up and not loopback, recording each non-loopback IPv4 or IPv6
     * address in upper case with any zone suffix removed. Interfaces with no such address are
     * skipped. An interface whose name starts with ppp, tun, tap, l2t or ips becomes the VPN
     * interface; among the rest the first with an IPv6 address becomes the IPv6 interface. A
     * SocketException ends the scan with whatever was found so far.
     */
    private void updateNetworkInterfaces()
    {
        NetworkData wlanNetworkInterface = null;

        // Resetting first means an interface that has gone away is not reported from a previous
        // scan.
        mVpnNetworkInterface = null; //reset it first!
        mIpv6NetworkInterface = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface netInterface : interfaces) {

                if (netInterface.isLoopback() || !netInterface.isUp())
                    continue;

                NetworkData networkData = new NetworkData();
                networkData.name = netInterface.getName();
                networkData.displayName = netInterface.getDisplayName();

                for (InetAddress address : Collections.list(netInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress())
                        continue;

                    if ((address instanceof Inet4Address || address instanceof Inet6Address))
                    {
                        // For example fe80::1%wlan0 becomes FE80::1%WLAN0 and then FE80::1 after
                        // the suffix from the percent sign is cut off.
                        String addressString = address.getHostAddress().toUpperCase();
                        if (addressString.contains("%")) {
                            int ifcIndex = addressString.indexOf("%");
                            if (ifcIndex != -1)
                                addressString = addressString.substring(0,ifcIndex); // strip the zone index
                        }
                        networkData.ipAddresses.add(addressString);

                        if (address instanceof Inet6Address) {
                            networkData.isIpv6 = true;
                        } else {
                            networkData.isIpv4 = true;
                        }
                    }
                }

                // Parent, sub-interfaces and flags are recorded for every up interface, but only
                // those with at least one address are kept below.
                if (netInterface.getParent() != null) {
                    networkData.parentInterface = netInterface.getParent().getName();
                }

                for (NetworkInterface subInterface : Collections.list(netInterface.getSubInterfaces())) {
                    networkData.subInterfaces.add(subInterface.getName());
                }

                networkData.isVirtual = netInterface.isVirtual();
                networkData.isP2P = netInterface.isPointToPoint();
                networkData.toString = netInterface.toString();

                if (networkData.ipAddresses.isEmpty())
                    continue;

                // Compares the first three characters of the name, so tun0 gives tun and is taken
                // as a VPN interface.
                String shortIfcName = networkData.name.substring(0,3);
                if ( shortIfcName.equals("ppp") || shortIfcName.equals("tun") || shortIfcName.equals("tap") || shortIfcName.equals("l2t") || shortIfcName.equals("ips") )
                {
                    // A later matching interface overwrites an earlier one, so the last VPN
                    // interface in enumeration order wins.
                    mVpnNetworkInterface = networkData;
                } else {
                    // Only the first non-VPN interface with an IPv6 address is kept; the IPv4
                    // candidate is found the same way but never stored outside this method.
                    if (networkData.isIpv6 && mIpv6NetworkInterface == null)
                        mIpv6NetworkInterface = networkData;

                    if (networkData.isIpv4 && wlanNetworkInterface == null)
                        wlanNetworkInterface = networkData;
                }

            }
        } catch (SocketException e) {
            Log.e(LOG_TAG, e.toString());
        }
        //ignore 'wlanNetworkInterface'
    }

    /**
     * With refresh false this returns the result of the last scan, which is null if no scan has
     * run or none was found.
     */
    public NetworkData getVpnNetworkInterface(boolean refresh) {
        if (refresh)
            updateNetworkInterfaces();

        return mVpnNetworkInterface;
    }

    /**
     * Always rescans before returning, unlike getVpnNetworkInterface.
     */
    public NetworkData getIpv6NetworkInterface() {
        updateNetworkInterfaces();
        return mIpv6NetworkInterface;
    }

    /**
     * Get IP address from first interface that has a usable non-localhost address
     * @return the IP address as text, or null if none was found
     */
    public String getLocalIpAddress(INetworkParams networkParams) {
        // Interfaces are tried in enumeration order with no check for up or loopback;
        // getPreferableIpAddress is what skips loopback addresses. When networkParams is given,
        // the connected states receive their IP and interface display name this way, since they
        // pass themselves in.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            if( interfaces != null ) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface iFace = interfaces.nextElement();

                    if( iFace.getDisplayName() == null ) {
                        continue;
                    }

                    List<InetAddress> addresses = Collections.list(iFace.getInetAddresses());

                    if( addresses.isEmpty() ) {
                        continue;
                    }

                    // An empty string means this interface has no usable address, so the loop
                    // moves on to the next interface.
                    String ip = getPreferableIpAddress(addresses);
                    if( !TextUtils.isEmpty(ip) ) {
                        if(networkParams != null) {
                            networkParams.setIPAddress(ip);
                            networkParams.setNetworkIfcName(iFace.getDisplayName());
                        }
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(LOG_TAG, ex.toString());
        } catch (NullPointerException ex) {
            Log.e(LOG_TAG, "getNetworkInterfaces failed with  NullPointerException");
        }

        return null;
    }

    private String getPreferableIpAddress(List<InetAddress> addresses) {
        if(addresses.isEmpty()) {
            return "";
        }
        InetAddress preferableAddress = null;
        if(addresses.size() > 1) {
            for (InetAddress address : addresses) {
                if(address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    preferableAddress = address;
                    break;
                }
            }

            if(preferableAddress == null) {
                for (InetAddress address : addresses) {
                    if(!address.isLoopbackAddress()) {
                        preferableAddress = address;
                        break;
                    }
                }
            }
        } else {
            InetAddress address = addresses.get(0);
            preferableAddress = address.isLoopbackAddress() ? null : address;
        }

        if(preferableAddress != null) {
            byte[] addr = preferableAddress.getAddress();

            String ip = Utils.getIpAddressAsText(addr);

            if( TextUtils.isEmpty(ip) ) {
                Log.w(LOG_TAG, "Failed to get IP address from byte array");
            } else {
                return ip;
            }
        } else {
            Log.w(LOG_TAG, "No valid InetAddress for the current Network Interface");
        }

        return "";
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // STATE DISCONNECTED //
    class StateDisconnected extends BaseConnectivityState {
        { type = EStates.eDisconnected; }

        /**
         * From the disconnected state Wi-Fi goes straight to eConnectedWiFi, whose onEnter reports
         * the connection.
         */
        public void onConnectedWifi() {
            changeState(EStates.eConnectedWiFi);
        }

        /**
         * Cell modes with no state here, eNone and e3_75G, are ignored and the module stays
         * disconnected.
         */
        public void onConnectedCell(EMobileType type) {
            switch (type) {
                case e3_5G:
                    changeState(EStates.eConnected3_5G);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA);
                    break;
                default:
                    break;
            }
        }

        /**
         * After the base handling, observers are told of the disconnect even though the state does
         * not change, so each repeated no-connectivity broadcast while disconnected notifies them
         * again.
         */
        @Override
        public void onDisconnected() {
            super.onDisconnected();

            fireOnDataDisconnected();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // STATE TRANSITION //
    class StateTransition extends BaseConnectivityState {
        /**
         * Timer made in onEnter; its expiry reaches onTimeout.
         */
        Timer _timer;

        /**
         * If the base onEnter refuses entry, no timer is started and nothing is reported.
         * Otherwise observers hear of the disconnect at once while the state waits for a reconnect
         * before settling in eDisconnected.
         */
        public boolean onEnter(boolean sameAddress) {
            if (!super.onEnter(sameAddress))
                return false;

            // CreateTimer is given the class name and the value 3000; its expiry leads to
            // onTimeout.
            _timer = CreateTimer(getClass().getSimpleName(), 3000);

            fireOnDataDisconnected();

            return true;
        }

        /**
         * The timer callback takes the module lock like handleEvent and the phone callbacks, and
         * moves to eDisconnected only while _alive holds, so a late expiry does not pull another
         * state down.
         */
        @Override
        public void onTimeout() {
            synchronized (NetworkModule.this) {
                if (_alive)
                    onDisconnected(); // timeout reached ==> disconnect
            }
        }

        /**
         * Both a timeout and a no-connectivity event while waiting end in eDisconnected.
         */
        @Override
        public void onDisconnected() {
            changeState(EStates.eDisconnected);
        }

        /**
         * A cell connection reported by a connectivity broadcast is handled the same way as one
         * from the phone listener.
         */
        @Override
        public void onConnectedCell(EMobileType type) {
            onCell(type);
        }

        public void onCell(EMobileType type) {
            switch (type) {
                case e3_5G:
                    changeState(EStates.eConnected3_5G);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectedWifi() {
            changeState(EStates.eConnectedWiFi);
        }

        @Override
        public void onPowerOff() {
            changeState(EStates.eDisconnected);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // STATE CONNECTED //
    abstract class AbstractStateConnectedMobile extends BaseConnectedState {
        abstract EMobileType getCellType();

        /**
         * Uses the no-argument base onEnter. If the phone is not ready the method returns false
         * without notifying anyone. With sameAddress true the connected notification is skipped,
         * as when data resumes from StateSuspended on the same IP.
         */
        public boolean onEnter(boolean sameAddress) {
            super.onEnter();

            if( !checkIfPhoneIsReady() ) {
                return false;
            }

            if (!sameAddress) {
                fireOnDataConnected(ENetworkType.MOBILE, getCellType());
            }

            return true;
        }

        /**
         * Wi-Fi takes priority over cell: a Wi-Fi event leaves any mobile state for
         * eConnectedWiFi.
         */
        @Override
        public void onConnectedWifi() {
            changeState(EStates.eConnectedWiFi);
        }

        public EMobileType getType() {
            return getCellType();
        }

        /**
         * A dropped cell data connection goes through eTransition, which reports the disconnect
         * and waits for a reconnect.
         */
        public void onCellDisconnected() {
            changeState(EStates.eTransition);
        }

        /**
         * sameAddress needs the current local IP to equal mIpAddr and the new type to equal this
         * state's type. For example in the 3G state onCell(e4G) gives sameAddress false and a move
         * to eConnected4G with a connected notification; eNone and e3_75G change nothing.
         */
        public void onCell(EMobileType type) {
            String localIpAddress = getLocalIpAddress(null);
            boolean sameAddress =
                    localIpAddress != null && localIpAddress.equals(mIpAddr) && getCellType() == type;

            switch (type) {
                case e3_5G:
                    changeState(EStates.eConnected3_5G, sameAddress);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G, sameAddress);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G, sameAddress);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA, sameAddress);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0, sameAddress);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA, sameAddress);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPowerOff() {
            changeState(EStates.eDisconnected);
        }

        /**
         * Passes this state as the INetworkParams sink, so its IP and interface name are refreshed
         * from the first usable interface.
         */
        @Override
        protected void updateNetworkParams() {
            getLocalIpAddress(this);
        }
    }

    /**
     * GSM-family states add a cell-mode report after a successful entry and support data
     * suspension, carrying the current IP into eSuspended so a resume on the same address stays
     * quiet.
     */
    abstract class AbstractStateConnectedGSMSimultan extends AbstractStateConnectedMobile {
        public boolean onEnter(boolean sameAddress) {
            final boolean res = super.onEnter(sameAddress);
            if (res) {
                // Runs only when the base entry succeeded, so a phone that is not ready produces
                // no report.
                fireOnCellModeChanged();
            }
            return res;
        }

        AbstractStateConnectedGSMSimultan() {
        }

        public void onSuspended() {
            // Hands mIpAddr to the String overload of changeState so StateSuspended can compare it
            // when data returns.
            changeState(EStates.eSuspended, mIpAddr);
        }

    }

    /**
     * The three GSM-family states differ only in the cell type they report.
     */
    class StateConnected3_5G extends AbstractStateConnectedGSMSimultan {
        protected EMobileType getCellType() {
            return EMobileType.e3_5G;
        }
    }

    class StateConnected4G extends AbstractStateConnectedGSMSimultan {
        @Override
        EMobileType getCellType() {
            return EMobileType.e4G;
        }
    }

    class StateConnected3G extends AbstractStateConnectedGSMSimultan {
        @Override
        EMobileType getCellType() {
            return EMobileType.e3G;
        }
    }

    /**
     * The cell-mode report is made in the constructor, so it runs when getStateObject builds the
     * state, after the old state's onExit and before onEnter, whether or not the phone is ready.
     * The two EV-DO states below inherit this and have no suspended handling of their own.
     */
    class StateConnectedCDMA extends AbstractStateConnectedMobile {
        StateConnectedCDMA() {
            fireOnCellModeChanged();
        }

        protected EMobileType getCellType() {
            return EMobileType.eCdma;
        }
    }

    /**
     * Keeps the CDMA behaviour and reports the EV-DO revision 0 cell type instead.
     */
    class StateConnectedEvDo0 extends StateConnectedCDMA {
        protected EMobileType getCellType() {
            return EMobileType.eEvDo0;
        }
    }

    /**
     * Keeps the CDMA behaviour and reports the EV-DO revision A cell type instead.
     */
    class StateConnectedEvDoA extends StateConnectedCDMA {
        protected EMobileType getCellType() {
            return EMobileType.eEvDoA;
        }
    }

    class StateConnectedWiFi extends BaseConnectedState {
        /**
         * SSID seen on entry or on the last access-point change; onConnectedWifi compares against
         * it to spot a switch to a different access point.
         */
        private String mSsid = "";

        @Override
        protected void updateNetworkParams() {
            getLocalIpAddress(this);
        }

        StateConnectedWiFi() {
            mSsid = "";
        }

        /**
         * Reads the int from WifiInfo.getIpAddress lowest byte first. For example 0xC801A8C0 gives
         * 192, 168, 1, then for the top byte 0xC8000000 >> 24 is -56 after the arithmetic shift,
         * and adding 256 gives 200, so the text is 192.168.1.200.
         */
        private String getFormatedIPAddress(int ip) {
            String ret = "";

            for (int i = 0; i < 4; i++) {
                int offset = i * 8;
                int mask = 0xFF << offset;
                int cleared = ip & mask;
                int shifted = cleared >> offset;
                if (shifted < 0) {
                    shifted = 256 + shifted;
                }

                ret += shifted;

                if (i != 3) {
                    ret += ".";
                }
            }

            return ret;
        }

        /**
         * Ignores sameAddress and always reports a Wi-Fi connection on entry, after recording the
         * SSID when one is available.
         */
        public boolean onEnter(boolean sameAddress) {
            super.onEnter();
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getSSID() != null) {
                    this.mSsid = wifiInfo.getSSID();
                }
            }

            fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
            return true;
        }

        /**
         * Losing Wi-Fi goes through eTransition, which reports the disconnect and gives a
         * reconnect a chance first.
         */
        @Override
        public void onDisconnected() {
            changeState(EStates.eTransition);
        }

        /**
         * Runs when another Wi-Fi broadcast arrives while already on Wi-Fi, because changeState
         * ignores a move to the same state. A new SSID, or the same SSID with a different IP than
         * mIpAddr, refreshes the IP and reports a connection; missing Wi-Fi info also reports one.
         */
        @Override
        public void onConnectedWifi() {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getSSID() != null) { // We are already connected
                    if (!this.mSsid.equals(wifiInfo.getSSID())) { // User connected to a different access point
                        this.mSsid = wifiInfo.getSSID();
                        getLocalIpAddress(this);
                        fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
                    } else { // User reconnected to the same access point
                        // mIpAddr was filled by getLocalIpAddress, so this compares that text with
                        // the dotted form of the Wi-Fi address.
                        if (!mIpAddr.equals(getFormatedIPAddress(wifiInfo.getIpAddress()))) {
                            getLocalIpAddress(this);
                            fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
                        }
                    }
                } else {
                    // No connection info available, so report proactively
                    fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
                }
            } else {
                fireOnDataConnected(ENetworkType.WIFI, EMobileType.eNone);
            }
        }

        /**
         * Loss of cell radio power while on Wi-Fi is still routed through eTransition.
         */
        @Override
        public void onPowerOff() {
            changeState(EStates.eTransition);
        }
    }

    class StateSuspended extends BaseConnectivityState {
        /**
         * IP of the mobile state that was suspended; it stays null when the state is entered
         * through the boolean overload, and then no resume counts as same-address.
         */
        String mIpAddr;

        @Override
        public boolean onEnter(boolean sameAddress) {
            super.onEnter();
            return true;
        }

        @Override
        public boolean onEnter(String ip) {
            super.onEnter();
            mIpAddr = ip;
            return true;
        }

        @Override
        public void onCell(EMobileType type) {
            String ip = getLocalIpAddress(null);
            boolean sameAddress = (ip != null && ip.equals(mIpAddr));

            switch (type) {
                case e3_5G:
                    changeState(EStates.eConnected3_5G, sameAddress);
                    break;
                case e3G:
                    changeState(EStates.eConnected3G, sameAddress);
                    break;
                case e4G:
                    changeState(EStates.eConnected4G, sameAddress);
                    break;
                case eCdma:
                    changeState(EStates.eConnectedCDMA, sameAddress);
                    break;
                case eEvDo0:
                    changeState(EStates.eConnectedEvDo0, sameAddress);
                    break;
                case eEvDoA:
                    changeState(EStates.eConnectedEvDoA, sameAddress);
                    break;
                default:
                    break;
            }
        }

        /**
         * Radio power-off ends the suspension without going through eTransition, and no disconnect
         * is reported on this path.
         */
        @Override
        public void onPowerOff() {
            changeState(EStates.eDisconnected);
        }

        @Override
        public void onConnectedWifi() {
            changeState(EStates.eConnectedWiFi);
        }
    }

    ///////////////////////////////////////////////////////
    private void fireOnCellModeChanged() {
        reportStateToAnalytics(getConnectionType());
    }

    /**
     * Notifies observers first, then analytics, then pushes the type into the replaying stream.
     * The log line calls getLocalIpAddress, so each notification also enumerates the network
     * interfaces.
     */
    private void fireOnDataConnected(ENetworkType type, EMobileType mobilType) {
        Log.i(LOG_TAG, "onDataConnected- " + "Network connection type is " + type.name()
                + ", Network mobile type is " + mobilType.name()
                + ", IP address is " + getLocalIpAddress(null));
        notifyObserver(new INotificationAction<INetworkObserver>() {
            @Override
            public void execute(INetworkObserver observer) {
                observer.onNetworkConnected(type, mobilType);
            }
        });
        reportStateToAnalytics(type);
        mConnectionTypeProcessor.onNext(type);
    }

    /**
     * Mirrors fireOnDataConnected with NONE as the type pushed to analytics and the stream.
     */
    private void fireOnDataDisconnected() {
        Log.i(LOG_TAG, "onDataDisconnected");
        notifyObserver(new INotificationAction<INetworkObserver>() {
            @Override
            public void execute(INetworkObserver observer) {
                observer.onNetworkDisconnected();
            }
        });
        reportStateToAnalytics(ENetworkType.NONE);
        mConnectionTypeProcessor.onNext(ENetworkType.NONE);
    }

    /**
     * The service status is only logged; analytics gets the current connection type, not the
     * service status.
     */
    private void fireOnServiceStatusChanged(final EPhoneMonitoring serviceStatus) {
        Log.i(LOG_TAG, "onServiceStatusChanged- " + "Phone status is " + serviceStatus.name());
        reportStateToAnalytics(getConnectionType());
    }

    /**
     * NONE sends only connection_fail; every other type sends the established and changed events
     * and a BI connection report.
     */
    private void reportStateToAnalytics(ENetworkType type) {
        if (type == ENetworkType.NONE) {
            Analytics.send("connection_fail");
        } else {
            Analytics.send("connection_established");
            Analytics.send("connection_changed", "state", type.name());
            BIAnalytics.get().reportConnectionState(type);
        }
    }

    /**
     * True only after the phone listener has reported STATE_IN_SERVICE as the latest service
     * state; before any callback it is false.
     */
    public boolean isCellServiceReady() {
        return mLastServiceState == EPhoneMonitoring.AVAILABLE;
    }

    //Observer
    @Override
    public void attachWeakObserver(INetworkObserver object) {
        m_observableAdapter.attachWeakObserver(object);
    }

    @Override
    public void detachObserver(INetworkObserver object) {
        m_observableAdapter.detachObserver(object);
    }

    private SyncObservableDelegate<INetworkObserver> m_observableAdapter = new SyncObservableDelegate<>();
    /**
     * Assigned on the looper thread when init's runnable runs, so destroy checks it for null
     * before unregistering.
     */
    private PhoneStateListener mPhoneStateListener;

    private void notifyObserver(INotificationAction<INetworkObserver> action) {
        m_observableAdapter.notifyObservers(action);
    }

    /**
     * Stops the phone callbacks, ends the event subscription and unregisters the broadcast
     * receiver. Call it once: unregistering a receiver that is no longer registered throws
     * IllegalArgumentException.
     */
    public void destroy() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && mPhoneStateListener != null) {
            try {
                // Listening with LISTEN_NONE stops all callbacks to this listener.
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Throwable e) {
                // failures while unregistering the listener are ignored
            }
        }

        if (mConnectivityObservableDisposable != null) {
            mConnectivityObservableDisposable.dispose();
        }

        if (mPhoneStateListenerDisposable != null) {
            mPhoneStateListenerDisposable.dispose();
        }

        mApplication.unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Returns the processor itself, so a subscriber gets the latest type at once and then each
     * type pushed by the fire* helpers.
     */
    public Flowable<INetworkObserver.ENetworkType> getConnectionTypeFlowable() {
        return mConnectionTypeProcessor;
    }

}
