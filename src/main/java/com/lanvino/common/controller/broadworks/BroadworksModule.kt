/*
 * Holds the BroadWorks state for the app. It decides whether the feature is fully enabled from
 * settings, the license type and a billing purchase, and it picks the account whose credentials
 * are used. It also keeps the directory contact list. reloadContactData pages through the
 * enterprise directory on a background thread and sorts the result, then swaps it into mAllData on
 * the main thread and notifies observers through SyncObservableDelegate. The billing controller is
 * only set after observableController emits, so the purchase check is skipped until that happens.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Collections

/**
 * Provides special methods for Broadworks: account credentials, licensing state and the directory contact list.
 */
class BroadworksModule(
        val settings: Settings,
        val context: Context,
        private val accounts: IAccounts,
        observableController: Observable<Any>)
    : IObservable<IBroadworksObserver> {
    /**
     * Assigned only when FeatureBroadWorks is on and observableController has emitted;
     * isBroadworksFullEnabled checks isInitialized before it uses this.
     */
    private lateinit var mBillingCtrl: IBillingCtrlActions
    /**
     * Non-null while a reload thread body is running, and works as the guard against a second
     * reload starting.
     */
    private var mRunningReloadContactDataThread: Thread? = null
    private val TAG = "BroadworksModule"

    private val m_observableAdapter = SyncObservableDelegate<IBroadworksObserver>()
    /**
     * Its contents are replaced only on the main thread, inside reloadContactData; fullData hands
     * out this same instance.
     */
    private val mAllData = (ArrayList<BWContactDataObject>())
    private var mControllersDisposable: Disposable? = null

    init {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            // Each emission reassigns mBillingCtrl from BriaGraph on the main thread, and errors
            // are passed to CrashInDebug.
            mControllersDisposable = observableController.observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        mBillingCtrl = BriaGraph.billingCtrl as IBillingCtrlActions
                    },
                    { err -> CrashInDebug.with(TAG, err) }
            )
        }
    }

    private val mAccountsCtrl : IAccounts get() = accounts

    val isBroadworksFullEnabled: Boolean
        get() {
            if (settings.getBool(ESetting.FeatureBroadWorks) && settings.getBool(ESetting.BroadWorksEnabled)) {
                // Both feature flags must be true, and then any one of these is enough: a free
                // license, a trial license, auto-buy, or a purchased feature. For example, a paid
                // license without auto-buy and before billing is set gives false.
                if ((LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eFree
                                || LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial
                                || settings.getBool(ESetting.FeatureAutoBuyBW)
                                || (::mBillingCtrl.isInitialized && mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature)))) {
                    return true
                }
            }
            return false
        }


    val broadWorksAccount: Account?
        get() {

            if (settings.getBool(ESetting.FeatureBroadWorks)) {
                // Looks up the account by its stored nickname. If none is found it falls back to
                // the primary account and saves that nickname, so later lookups find it directly.
                // If neither exists it throws BroadWorksException, and it returns null only when
                // the feature is off.
                var bwAcc = mAccountsCtrl.getAccountByNickname(settings.getStr(ESetting.BroadWorksAccountId))
                if (bwAcc == null) {
                    bwAcc = mAccountsCtrl.primaryAccount
                    if (bwAcc != null) {
                        settings.set(ESetting.BroadWorksAccountId, bwAcc.nickname)
                    } else {
                        throw BroadWorksException("No BroadWorks and no primary account defined.")
                    }
                }
                return bwAcc
            } else {
                return null
            }


        }

    // Directory Search
    val fullData: ArrayList<BWContactDataObject>
        get() = mAllData

    fun getBWContactByID(id: String?): BWContactDataObject? {
        Log.i(TAG, "getBWContactByID " + id)
        for (contact in mAllData) {
            // Compares case-insensitively and returns the first match, skipping contacts whose
            // userID is null; a null id matches nothing.
            if (contact.userID != null && contact.userID.equals(id, ignoreCase = true)) {
                return contact
            }
        }
        return null
    }

    fun stopDirectorySearch() {

    }

    fun reloadContactData() {

        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            // Only one reload runs at a time. The reference is cleared only at the end of the
            // thread body.
            if (mRunningReloadContactDataThread != null) {
                Log.i(TAG, "reloadContactData: in progress, return")
                return  // skip if previous operation is still in progress
            }

            try {
                mRunningReloadContactDataThread = Thread({
                    // start is a 1-based record index. size starts at 10 only so that the loop
                    // runs once, then takes totalAvailableRecords. With 250 records: start goes 1,
                    // 101, 201, 301, and the loop stops at 301.
                    var start = 1
                    var size = 10
                    var failed = false
                    val data = ArrayList<BWContactDataObject>()
                    while (start <= size) {
                        try {

                            Log.i(TAG, "reloadContactData: start load page i=$start")
                            // Credentials are read again for every page. A BroadWorksException
                            // from resolving the account is caught below and marks the load as
                            // failed.
                            val user = bWUserName
                            val passwd = bWPassword
                            val serverUrl = bWServer
                            val page = BroadWorksConnectionManager.loadEnterprise(user, passwd, serverUrl, start, 100)
                            Log.i(TAG, "reloadContactData: page i=" + page.startIndex + ", n=" + page.numberOfRecords + " of " + page.totalAvailableRecords + " records was successfully loaded")
                            start = page.startIndex + page.numberOfRecords
                            size = page.totalAvailableRecords
                            data.addAll(BroadWorksObjectConversion.toDataObjects(page))
                        } catch (e: BroadWorksException) {
                            Log.i(TAG, "fail connection to server=" + bWServer)
                            failed = true
                            break
                        }
                    }
                    // Sorts by the natural order of BWContactDataObject, so getBWContactByID and
                    // the filtered lists see contacts in that order.
                    Collections.sort(data)
                    if (!failed) {
                        AndroidSchedulers.mainThread().scheduleDirect {
                            mAllData.clear()
                            mAllData.addAll(data)
                            Log.i(TAG, "reloadContactData: complete, size is=" + mAllData.size)
                            // Observers are notified from the main thread after the list is
                            // refilled.
                            fireOnBWContactListUpdated()
                        }
                    }
                    // Cleared after both success and failure, possibly before the scheduled
                    // main-thread swap has run.
                    mRunningReloadContactDataThread = null
                }, "ReloadContactDataThread")
                mRunningReloadContactDataThread!!.start()
            } catch (e: BroadWorksException) {
                Log.i(TAG, e.message)
            }

        }
    }

    private fun fireOnBWContactListUpdated() {
        notifyObserver(INotificationAction<IBroadworksObserver> { observer -> observer.onBWContactListUpdated() })
    }

    private fun notifyObserver(notification: INotificationAction<IBroadworksObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }


    override fun attachWeakObserver(observer: IBroadworksObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }


    override fun detachObserver(observer: IBroadworksObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    fun startDirectorySearch() {
        // Notifies observers without loading anything, so they refilter whatever mAllData already
        // holds.
        fireOnBWContactListUpdated()
    }

    private val fakeList: ArrayList<BWContactDataObject>
        get() {
            val arrayList = ArrayList<BWContactDataObject>()
            var i = 0
            while (i < 100) {
                val userID = "test$i"
                arrayList.add(BWContactDataObject(userID, userID, userID, userID, userID, userID, userID, userID, userID, userID, userID, userID))
                i++
            }
            return arrayList
        }


    val bWUserName: String
        get() {
            val acc = broadWorksAccount
            // Throws NullPointerException when FeatureBroadWorks is off, because broadWorksAccount
            // is then null.
            return acc!!.getStr(EAccountSetting.BwUserName)
        }

    val bWPassword: String
        get() = broadWorksAccount!!.getStr(EAccountSetting.BwPassword)

    val bWServer: String
        get() {
            // Read from the global settings rather than from the account, unlike the user name and
            // password.
            return settings.getStr(ESetting.BroadWorksXsiServer)
        }

    fun clearAllCollections() {}
}
