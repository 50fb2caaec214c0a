/*
 * Keeps a local cache of a BroadWorks user's service settings, fetched from the XSI server named
 * in settings, and pushes edits back to that server. Loading runs on background threads:
 * reloadAllBroadWorksData first fetches the list of services the server offers, then
 * reloadBWServiceManagement clears the cache and fetches only the services on that list, and
 * observers then get onDataChanged followed by onReloadDataFinished. Getters hand out clone() of
 * the cached objects, while setters send a change to the server and store it in the cache only
 * after the call succeeds. Provisioning and settings callbacks copy login credentials into the
 * BroadWorks account and reload, or clear the cache on logout. It also remembers when an
 * enterprise call was last placed, so that one later check can tell whether a call falls within a
 * five second window.
 */
package com.lanvino.common.controller.bw

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal

import java.util.ArrayList

/**
 * Observes provisioning so it can react to login and logout, and observes settings so it can start
 * or stop that observation when BroadWorks is toggled. Every server call takes the user name and
 * password stored on the BroadWorks account plus the XSI server setting.
 */
class BWServiceMgtController(
    private val mContext: Context,
    private val mSettingsCtrl: ISettingsReader<ESetting>,
    private val mAccounts: IAccounts,
    private val mProvisioning: IProvisioning,
    private val mNetworkModule: NetworkModule,
    private val mToaster: Toaster
) : IProvisioningObserver, ISettingsObserver {

    /**
     * Cached server state for each service. Each is null until its load succeeds, after clearData,
     * or when the server does not list the service. These fields are written from worker threads
     * and read by the getters.
     */
    private var mBroadWorksAnywhere: BroadWorksAnywhere? = null
    private var mCallForwardingAlways: CallForwardingAlways? = null
    private var mCallForwardingBusy: CallForwardingBusy? = null
    private var mCallForwardingNoAnswer: CallForwardingNoAnswer? = null
    private var mDoNotDisturb: DoNotDisturb? = null
    private var mRemoteOffice: RemoteOffice? = null
    private var mSimultaneousRingPersonal: SimultaneousRingPersonal? = null

    /**
     * Listeners told when cached data changes or when a full reload ends; callers reach them
     * through getObservable.
     */
    private val mObservers = SyncObservableDelegate<IObserver>()

    /**
     * Services the server reports as available. isServiceSupported uses this list to decide which
     * settings to fetch. It is empty until the first successful load and is cleared when that load
     * fails.
     */
    private var mAvailableServices: List<Service> = ArrayList()

    // -1 when no enterprise call is pending
    private var mLastEnterpriseCallTime = -1L

    /**
     * Construction starts a background reload at once, so the cache fills asynchronously after the
     * constructor returns.
     */
    init {
        reloadAllBroadWorksData()

        // Provisioning events are watched only when the BroadWorks feature flag is on;
        // onSettingsChanged can attach or detach later.
        if (mSettingsCtrl.getBool(ESetting.FeatureBroadWorks)) {
            mProvisioning.attachObserver(this)
        }
    }

    /**
     * Case-insensitive linear search of the server's service names; for example "do not disturb"
     * matches "Do Not Disturb". Returns false for any name when the list is empty.
     */
    fun isServiceSupported(serviceName: String): Boolean {
        for (service: Service in mAvailableServices) {
            if (service.name.equals(serviceName, true)) {
                return true;
            }
        }
        return false
    }

    /**
     * Full refresh entry point, which does nothing unless BroadWorks is fully enabled. One worker
     * thread fetches the service list and then starts the per-service reload. That order matters
     * because the reload filters on mAvailableServices. The worker then refreshes the enterprise
     * call log and contacts.
     */
    fun reloadAllBroadWorksData() {
        if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
            Thread(Runnable {
                try {
                    val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
                    mAvailableServices = BroadWorksConnectionManager.loadAvailableServices(
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                    )
                } catch (e: BroadWorksException) {
                    // On failure the list is emptied, so the per-service reload that follows
                    // fetches nothing and only clears the cache and notifies observers.
                    Log.w(TAG, e.message)
                    (mAvailableServices as ArrayList<Service>).clear()
                }
                // Runs even after a failed service list load, so observers still receive
                // onReloadDataFinished.
                reloadBWServiceManagement()
                // With the enterprise call log setting on, a new CallLogEntity is stored in the
                // call log repository.
                if (mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
                    BriaGraph.callLogRepo.put(CallLogEntity())
                }
                // Contact data is reloaded last, after the per-service worker has been started but
                // not necessarily finished.
                BriaGraph.broadWorksModule.reloadContactData()
            }, "reloadAllBroadWorksData").start()
        }
    }

    /**
     * Clears the cache on the calling thread before starting its worker, so getters return null
     * while fetching is in progress.
     */
    private fun reloadBWServiceManagement() {
        clearData()

        Thread(Runnable {
            try {
                val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
                // Each service is fetched only if the server listed it. Each doLoad call catches
                // its own BroadWorksException, so a failing service leaves its cache null and
                // shows a toast while the rest still load.
                if (isServiceSupported("BroadWorks Anywhere")) {
                    doLoadBroadWorksAnywhere(broadworksAccount)
                }
                if (isServiceSupported("Call Forwarding Always")) {
                    doLoadCallForwardingAlways(broadworksAccount)
                }
                if (isServiceSupported("Call Forwarding Busy")) {
                    doLoadCallForwardingBusy(broadworksAccount)
                }
                if (isServiceSupported("Call Forwarding No Answer")) {
                    doLoadCallForwardingNoAnswer(broadworksAccount)
                }
                if (isServiceSupported("Do Not Disturb")) {
                    doLoadDoNotDisturb(broadworksAccount)
                }
                if (isServiceSupported("Remote Office")) {
                    doLoadRemoteOffice(broadworksAccount)
                }
                if (isServiceSupported("Simultaneous Ring Personal")) {
                    doLoadSimultaneousRingPersonal(broadworksAccount)
                }
            } catch (e: BroadWorksException) {
                var err = e.localizedMessage
                // When the device has no data network, a localized no-network message replaces the
                // exception text.
                if(mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE) {
                    err = mContext.getString(R.string.tNoDataNetworkAvailable)
                }
                showMessage(err)
            }

            // Observers are always notified, first that data changed and then that the reload
            // finished, whether or not any load failed.
            fireOnDataChanged()
            fireOnReloadDataFinished()
        }, "reloadBWServiceManagement").start()
    }

    /**
     * Resets all seven cached services to null; the available service list is left unchanged.
     */
    private fun clearData() {
        mCallForwardingAlways = null
        mCallForwardingBusy = null
        mCallForwardingNoAnswer = null
        mDoNotDisturb = null
        mRemoteOffice = null
        mSimultaneousRingPersonal = null
        mBroadWorksAnywhere = null
    }

    /**
     * Logs the message as a warning and passes it to the Toaster as a long toast meant only for
     * when the app is in the foreground.
     */
    private fun showMessage(message: String) {
        Log.w(TAG, message)
        mToaster.toastLongWhenInForeground(message)
    }

    /**
     * Fetches one service synchronously on the caller's thread. Every doLoad method follows this
     * pattern: it stores the result on success, or stores null and shows a toast on failure. The
     * account must be non-null for the !! to pass.
     */
    private fun doLoadBroadWorksAnywhere(broadworksAccount: Account?) {
        try {
            mBroadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mBroadWorksAnywhere = null
            showMessage(e.localizedMessage)
        }
    }

    /**
     * Same pattern as doLoadBroadWorksAnywhere, applied to Call Forwarding Always.
     */
    private fun doLoadCallForwardingAlways(broadworksAccount: Account?) {
        try {
            mCallForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mCallForwardingAlways = null
            showMessage(e.localizedMessage)
        }
    }

    private fun doLoadCallForwardingBusy(broadworksAccount: Account?) {
        try {
            mCallForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mCallForwardingBusy = null
            showMessage(e.localizedMessage)
        }
    }

    private fun doLoadCallForwardingNoAnswer(broadworksAccount: Account?) {
        try {
            mCallForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mCallForwardingNoAnswer = null
            showMessage(e.localizedMessage)
        }
    }

    private fun doLoadDoNotDisturb(broadworksAccount: Account?) {
        try {
            mDoNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(
                broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                broadworksAccount.getStr(EAccountSetting.BwPassword),
                mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mDoNotDisturb = null
            showMessage(e.localizedMessage)
        }
    }

    private fun doLoadRemoteOffice(broadworksAccount: Account?) {
        try {
            mRemoteOffice = BroadWorksConnectionManager.loadRemoteOffice(
                broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                broadworksAccount.getStr(EAccountSetting.BwPassword),
                mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mRemoteOffice = null
            showMessage(e.localizedMessage)
        }
    }

    private fun doLoadSimultaneousRingPersonal(broadworksAccount: Account?) {
        try {
            mSimultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(
                broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                broadworksAccount.getStr(EAccountSetting.BwPassword),
                mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
            )
        } catch (e: BroadWorksException) {
            mSimultaneousRingPersonal = null
            showMessage(e.localizedMessage)
        }
    }

    /**
     * Returns clone() of the cached value, or null when nothing is loaded. Changes reach the
     * server only through setBroadWorksAnywhere.
     */
    fun getBroadWorksAnywhere() = mBroadWorksAnywhere?.clone()

    /**
     * Returns at once and pushes the new value on a worker thread; the account is read before the
     * thread starts. The cache is replaced only after the server accepts the value. On failure the
     * old value stays, a toast is shown and observers are told to re-read it.
     */
    @Throws(BroadWorksException::class)
    fun setBroadWorksAnywhere(broadWorksAnywhere: BroadWorksAnywhere?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setBroadWorksAnywhere(
                        broadWorksAnywhere,
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mBroadWorksAnywhere = broadWorksAnywhere
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetBroadWorksAnywhereThread").start()
    }

    /**
     * Refetches Anywhere on a worker thread and notifies observers when done, whether the fetch
     * succeeded or left the cache null.
     */
    @Throws(BroadWorksException::class)
    fun loadBroadWorksAnywhere() {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            doLoadBroadWorksAnywhere(broadworksAccount)
            fireOnDataChanged()
        }, "LoadBroadWorksAnywhereThread").start()
    }

    /**
     * Deletes the Anywhere location identified by number on the server. It then calls
     * loadBroadWorksAnywhere, which starts another thread to refetch, so the cache reflects the
     * server instead of being edited locally.
     */
    @Throws(BroadWorksException::class)
    fun deleteBWBroadWorksAnywhereLocation(number: String) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer),
                        number
                )
                loadBroadWorksAnywhere()
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "DeleteBroadWorksAnywhereLocationThread").start()
    }

    /**
     * Creates a location on the server and, as with deletion, refreshes the cache with a follow-up
     * fetch instead of adding the location locally.
     */
    @Throws(BroadWorksException::class)
    fun createBWBroadWorksAnywhereLocation(location: BroadWorksAnywhereLocation?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.createBroadWorksAnywhereLocation(
                        location,
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                loadBroadWorksAnywhere()
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "CreateBroadWorksAnywhereLocationThread").start()
    }

    /**
     * Like the other getters, returns clone() of the cache or null.
     */
    fun getCallForwardingAlways(): CallForwardingAlways? = mCallForwardingAlways?.clone()

    /**
     * Follows the setBroadWorksAnywhere pattern: push on a worker thread, update the cache only on
     * success, and show a toast and notify observers on failure. The remaining setters do the same
     * for their services.
     */
    @Throws(BroadWorksException::class)
    fun setCallForwardingAlways(callForwardingAlways: CallForwardingAlways?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setCallForwardingAlways(
                        callForwardingAlways,
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mCallForwardingAlways = callForwardingAlways
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetCallForwardingAlwaysThread").start()
    }

    fun getCallForwardingBusy(): CallForwardingBusy? = mCallForwardingBusy?.clone()

    @Throws(BroadWorksException::class)
    fun setCallForwardingBusy(callForwardingBusy: CallForwardingBusy?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setCallForwardingBusy(
                        callForwardingBusy,
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mCallForwardingBusy = callForwardingBusy
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetCallForwardingBusyThread").start()
    }

    fun getCallForwardingNoAnswer(): CallForwardingNoAnswer? = mCallForwardingNoAnswer?.clone()

    @Throws(BroadWorksException::class)
    fun setCallForwardingNoAnswer(callForwardingNoAnswer: CallForwardingNoAnswer?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setCallForwardingNoAnswer(
                        callForwardingNoAnswer,
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mCallForwardingNoAnswer = callForwardingNoAnswer
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetCallForwardingNoAnswerThread").start()
    }

    fun getDoNotDisturb(): DoNotDisturb? = mDoNotDisturb?.clone()

    @Throws(BroadWorksException::class)
    fun setDoNotDisturb(doNotDisturb: DoNotDisturb?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setDoNotDisturb(
                    doNotDisturb,
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mDoNotDisturb = doNotDisturb
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetDoNotDisturbThread").start()
    }

    fun getRemoteOffice(): RemoteOffice? = mRemoteOffice?.clone()

    @Throws(BroadWorksException::class)
    fun setRemoteOffice(remoteOffice: RemoteOffice?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setRemoteOffice(
                    remoteOffice,
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mRemoteOffice = remoteOffice
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetRemoteOfficeThread").start()
    }

    fun getSimultaneousRingPersonal(): SimultaneousRingPersonal? = mSimultaneousRingPersonal?.clone()

    @Throws(BroadWorksException::class)
    fun setSimultaneousRingPersonal(simultaneousRingPersonal: SimultaneousRingPersonal?) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.setSimultaneousRingPersonal(
                    simultaneousRingPersonal,
                    broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                    broadworksAccount.getStr(EAccountSetting.BwPassword),
                    mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mSimultaneousRingPersonal = simultaneousRingPersonal
            } catch (e: BroadWorksException) {
                showMessage(e.localizedMessage)
                fireOnDataChanged()
            }
        }, "SetSimultaneousRingPersonalThread").start()
    }

    /**
     * Asks the server to place a call to phoneNumber on a worker thread. Success stamps the
     * current time so isEnterpriseCallTimePeriod can recognize the call shortly afterwards.
     * Failure resets the stamp to -1 and shows a toast.
     */
    @Throws(BroadWorksException::class)
    fun callEnterpriseNumber(phoneNumber: String) {
        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
        Thread(Runnable {
            try {
                BroadWorksConnectionManager.callEnterpriseNumber(
                        phoneNumber,
                        broadworksAccount!!.getStr(EAccountSetting.BwUserName),
                        broadworksAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)
                )
                mLastEnterpriseCallTime = System.currentTimeMillis()
            } catch (e: BroadWorksException) {
                mLastEnterpriseCallTime = (-1L)
                showMessage(e.localizedMessage)
            }
        }, "CallEnterpriseNumberThread").start()
    }

    /**
     * One-shot check that reads the stamp and then resets it, so only the first check after a
     * successful enterprise call can return true. For example, a stamp of 10000 checked at 13000
     * gives 3000 < 5000, which is true. A check at 16000 gives 6000, which is false. Any second
     * check returns false because the stamp is then -1.
     */
    fun isEnterpriseCallTimePeriod(): Boolean {
        val lastTime = mLastEnterpriseCallTime
        mLastEnterpriseCallTime = -1L
        return lastTime >= 0L && (System.currentTimeMillis() - lastTime) < ENTERPRISE_CALL_TIME_PERIOD
    }

    private fun fireOnDataChanged() {
        notifyObserver(INotificationAction { obj: IObserver -> obj.onDataChanged() })
    }

    /**
     * Sent only at the end of reloadBWServiceManagement, after onDataChanged.
     */
    private fun fireOnReloadDataFinished() {
        notifyObserver(INotificationAction { obj: IObserver -> obj.onReloadDataFinished() })
    }

    /**
     * Reacts only while BroadWorks is fully enabled. On login it stores credentials in the
     * BroadWorks account and reloads everything. On logout it only clears the cached services.
     * Other states are ignored.
     */
    override fun onProvisioningStateChanged() {
        if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
            if (mProvisioning.getLoginState() == EProvisioningState.LoggedIn) {
                // The XSI credentials are preferred. An empty or null value falls back to the
                // provisioning login, so a user without a separate XSI login reuses the
                // provisioning one.
                var bwUserName = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)
                var bwPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword)

                if (TextUtils.isEmpty(bwUserName)) {
                    bwUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername)
                }

                if (TextUtils.isEmpty(bwPassword)) {
                    bwPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword)
                }

                // Skipped if either value is still null after the fallback.
                if (bwUserName != null && bwPassword != null) {
                    try {
                        val broadworksAccount = BriaGraph.broadWorksModule.broadWorksAccount
                        val accData = broadworksAccount!!.data
                        // Both values are set on one transaction and passed to updateAccount
                        // before reloadAllBroadWorksData runs, because every server call reads the
                        // credentials from this account.
                        val transaction = accData.transaction
                        transaction.set(EAccountSetting.BwUserName, bwUserName)
                        transaction.set(EAccountSetting.BwPassword, bwPassword)
                        mAccounts.updateAccount(broadworksAccount, transaction)

                        reloadAllBroadWorksData()
                    } catch (e: BroadWorksException) {
                        Log.i(TAG, e.message)
                    }
                }
            } else if (mProvisioning.getLoginState() == EProvisioningState.LoggedOut) {
                // Logout only empties the cache. It fires no observer notification and leaves the
                // service list and the account credentials as they were.
                clearData()
            }
        }
    }

    override fun onProvisioningError(error: ProvisioningError) {
        // do nothing
    }

    /**
     * Only a change to BroadWorksEnabled matters here. Provisioning observation is attached when
     * BroadWorks is fully enabled and detached otherwise. This check differs from the
     * FeatureBroadWorks check in init.
     */
    override fun onSettingsChanged(changedSettings: MutableSet<out ESetting>) {
        if (changedSettings.contains(ESetting.BroadWorksEnabled)) {
            if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
                mProvisioning.attachObserver(this)
            } else {
                mProvisioning.detachObserver(this)
            }
        }
    }

    /**
     * onDataChanged follows any cache refresh or failed edit, while onReloadDataFinished follows
     * only a full service reload.
     */
    interface IObserver {
        fun onDataChanged()
        fun onReloadDataFinished()
    }

    private fun notifyObserver(notification: INotificationAction<IObserver>) {
        mObservers.notifyObservers(notification);
    }

    /**
     * Lets callers register an IObserver; the returned object is the controller's own delegate.
     */
    fun getObservable(): IObservable<IObserver> {
        return mObservers;
    }

    companion object {
        private const val TAG = "BWServiceMgtController"
        /**
         * Window in milliseconds after a successful enterprise call during which
         * isEnterpriseCallTimePeriod returns true.
         */
        private const val ENTERPRISE_CALL_TIME_PERIOD = 5000L
    }
}
