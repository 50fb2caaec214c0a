/*
 * Keeps the SIP account's friend list and directory search results in memory, fed by a Genband
 * SOPI client that is built when the SIP registration channel reaches Created, subscribed on
 * Registered, and torn down on Deleted. A personal address book event replaces the friend list,
 * starts presence subscriptions for buddy entries, then appends one entry per SIP buddy on the
 * computation scheduler. Presence changes reported by SipBuddyPresenceController are copied onto
 * matching buddy entries and forwarded to weak observers. Friend list changes are signalled both
 * to observers and through a serialized subject. Several methods lock the instance while reading
 * or replacing mFriendsList, and destroy must run to detach every listener that init attached.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion.getAddressBookEntry
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion.getDataObject
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion.getDataObjectList
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.PresenceWatcherSubsClient
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipGenbandSopiApi
import com.counterpath.sdk.SipPresenceCfgApi
import com.counterpath.sdk.handler.SipGenbandSopiHandler
import com.counterpath.sdk.pb.Genbandsopi

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Acts at once as registration-state observer, SOPI callback handler, network and buddy-list
 * observer, and an observable of its own for UI listeners.
 */
class GenbandContactModule(private val context: Context,
                           private val accounts: IAccounts,
                           private val sipBuddyPresenceController: SipBuddyPresenceController,
                           private val networkModule: NetworkModule,
                           private val buddies: Buddies,
                           private val sipStackManager: SipStackManager,
                           buddyRequests: BuddyRequests)
    : IAccountsStateObserver, SipGenbandSopiHandler, IObservable<IGenbandContactModuleObserver>, INetworkObserver, Buddies.IObserver {

    /**
     * Uninitialised until the first search; InProgress while a directory query is outstanding;
     * Finished after a result arrives or an empty search string is given.
     */
    private enum class SearchingStatusProcess { Uninitialised, InProgress, Finished }

    /**
     * Null until setupConfigurationSopiApi runs and again after destroy; isSopiDetach treats null
     * as detached.
     */
    internal var mSopiApi: SipGenbandSopiApi? = null
    /**
     * Set to true the first time addFriendSubscription sees a non-blank presence list URI and
     * never set back to false in this class.
     */
    private var PRESENCE_LIST_ENABLED: Boolean = false

    /**
     * These three hold the latest background job of each kind so destroy can dispose them; each
     * new job overwrites the stored reference.
     */
    private var updateFriendsWithSipBuddiesDisposable: Disposable? = null
    private var deleteAddressBookDisposable: Disposable? = null
    private var modifyAddressBookDisposable: Disposable? = null

    private var directoryStatusProcess: SearchingStatusProcess = SearchingStatusProcess.Uninitialised
    /**
     * toSerialized lets onNext be called from computation threads and SDK callback threads without
     * overlapping emissions.
     */
    private var friendListObservable: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    /**
     * Holds UI observers weakly, so an observer that is no longer referenced elsewhere stops
     * receiving events.
     */
    private val m_observableAdapter = SyncObservableDelegate<IGenbandContactModuleObserver>()

    /**
     * Matches a presence change against each friend by parsing its softphone into a
     * SipChatParticipantKey; only entries flagged as buddies get the new presence, and every
     * matching entry is updated and reported.
     */
    private val mPresenceCtrlObserver = object : SipBuddyPresenceController.IObserver {
        override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
            if (sipChatParticipantKey.username.isNotEmpty() && !mFriendsList!!.isEmpty()) {
                for (friend in mFriendsList!!) {
                    val remoteUser = SipChatParticipantKey.tryCreateFromString(friend.softphone)
                    if (sipChatParticipantKey == remoteUser && friend.isBuddy) {
                        friend.presence = presence
                        fireOnFriendPresenceChanged(friend)

                    }
                }
            }
        }
    }

    /**
     * Taken from PresenceWatcherSubsClient.getInstance in init.
     */
    private var mPresenceWatcherSubs: PresenceWatcherSubsClient
    /**
     * Client handle returned by createClient; destroy sets it to -1, which isSopiDetach treats as
     * detached, while the initial 0 is not.
     */
    internal var mSopiHandle: Int = 0
    /**
     * Copied from the account's personal-address-book setting in subsribeSopiApi and decides
     * whether the SOPI subscription is made.
     */
    private var mFriendsEnabled: Boolean = false

    /**
     * Created empty in init and may later be replaced by a new list in
     * updateFriendsListWithSipBuddies, so a caller holding an earlier reference keeps the old
     * list.
     */
    internal var mFriendsList: ArrayList<GenbandFriendDataObject>? = null
    private var mDirectorySearchData: ArrayList<GenbandFriendDataObject>? = null

    /**
     * Online returns a new filtered list in which entries without presence count as offline; any
     * other value sorts the live list in place by the entries' natural order and returns it.
     */
    @Synchronized
    fun getFriendList(buddyAvailability: BuddyAvailability): ArrayList<GenbandFriendDataObject> {
        if (buddyAvailability == BuddyAvailability.Online) {
            return mFriendsList?.filter { it.presence?.isStatusOnline ?: false } as ArrayList<GenbandFriendDataObject>
        } else {
            if (!mFriendsList!!.isEmpty()) {
                mFriendsList!!.sort()
            }
            return mFriendsList!!
        }
    }

    /**
     * Same as asking for BuddyAvailability.All, so the result is the live, sorted list.
     */
    fun getFriendList(): ArrayList<GenbandFriendDataObject> {
        return getFriendList(BuddyAvailability.All)
    }

    /**
     * Both lists start empty so the non-null assertions used throughout the class hold from
     * construction.
     */
    init {
        accounts.attachStateObserver(this)

        mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(sipStackManager, accounts, buddyRequests)

        mFriendsList = ArrayList()
        mDirectorySearchData = ArrayList()

        networkModule.attachWeakObserver(this)
        buddies.observable.attachWeakObserver(this)
        sipBuddyPresenceController.observable.attachWeakObserver(mPresenceCtrlObserver)
    }

    /**
     * Releases the SOPI client and sets the handle to -1 so later address book calls return early
     * through isSopiDetach.
     */
    fun destroy() {
        accounts.detachStateObserver(this)
        mSopiApi?.removeHandler(this)
        mSopiApi?.destroy(mSopiHandle)
        mSopiApi = null
        mSopiHandle = -1

        updateFriendsWithSipBuddiesDisposable?.dispose()
        deleteAddressBookDisposable?.dispose()
        modifyAddressBookDisposable?.dispose()
        networkModule.detachObserver(this)
        buddies.observable.detachObserver(this)
        sipBuddyPresenceController.observable.detachObserver(mPresenceCtrlObserver)
    }

    /**
     * Reacts only to SIP accounts on the SIP channel: Created builds the client, Registered
     * subscribes, Unregistered clears the lists, and Deleted unsubscribes and clears them.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        if (account.type === EAccountType.Sip && channel.channel === ERegistrationChannel.Sip) {
            val sdkSipAccount = account.getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount) as SipAccount
            val st = state as ESipRegistrationState
            if (st === ESipRegistrationState.Created) {
                setupConfigurationSopiApi(sdkSipAccount, account)
            } else if (st === ESipRegistrationState.Deleted) {
                unSubsribeSopiApi()
                clearAllCollections()
            } else if (st === ESipRegistrationState.Unregistered) {
                clearAllCollections()
            } else if (state === ESipRegistrationState.Registered) {
                subsribeSopiApi(sdkSipAccount, account)
            }
        }
    }

    /**
     * Removes this handler only if it is attached, then unsubscribes the current handle; does
     * nothing when no API exists.
     */
    fun unSubsribeSopiApi() {
        if (mSopiApi != null) {
            if (mSopiApi!!.handlers.contains(this)) {
                mSopiApi?.removeHandler(this)
            }

            mSopiApi?.unsubscribe(mSopiHandle)
        }
    }

    /**
     * Needs setupConfigurationSopiApi to have run, otherwise it returns at once. The handler is
     * attached only once, and the subscription and presence model are set only when the personal
     * address book is enabled.
     */
    fun subsribeSopiApi(sdkSipAccount: SipAccount, account: Account) {

        if (mSopiApi == null) {
            return
        }

        mFriendsEnabled = account.getBool(EAccountSetting.GenbandAccEnablePersonalAddressBook)

        // Creata a request to receive SOPI notifications
        if (mSopiApi != null && !mSopiApi!!.handlers.contains(this)) {
            mSopiApi?.addHandler(this)
        }

        if (mFriendsEnabled) {
            // Subscribe for handling SOPI notifications
            mSopiApi?.subscribe(mSopiHandle, sdkSipAccount.handle())
            val presenceApi = SipPresenceCfgApi.get(sipStackManager.sipPhone)
            presenceApi?.setSipPresenceModel(1)
        }
    }

    /**
     * Destroys any earlier client handle before fetching the API again, then creates a fresh
     * client from the account's SOPI settings.
     */
    fun setupConfigurationSopiApi(sipAccount: SipAccount, account: Account) {
        mSopiApi?.destroy(mSopiHandle)
        mSopiApi = SipGenbandSopiApi.get(sipStackManager.sipPhone)
        mSopiApi?.subscriptionHandler = sipAccount.handle()

        // Set the settings for the API connection
        val settings = Genbandsopi.GenbandSopiClientSettings()
        // The SOPI user name is the account user name and domain joined with "@".
        settings.username = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)
        settings.password = account.getStr(EAccountSetting.Password)

        // The HTTP user agent from global settings is applied only for this one brand name.
        if (Utils.Build.getBrandName(context).equals("GENBAND-BTSpain")) {
            settings.userAgent = Settings.get(context).getStr(ESetting.HttpUserAgent)
        }
        settings.serverUrl = account.getStr(EAccountSetting.GenbandAccSopiServer)
        settings.ignoreCertValidation(account.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify))

        // If SipGenbandSopiApi.get returned null, createClient is skipped and a
        // NullPointerException is thrown instead of storing a handle.
        mSopiHandle = mSopiApi?.createClient(settings) ?: throw NullPointerException()
    }

    // Handle personal address book updated
    override fun onPersonalAddressBookUpdated(handler: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated?): Int {
        Log.i(TAG, "onPersonalAddressBookUpdated ")

        mFriendsList!!.clear()

        val list = evt?.addressBookUpdatedEvent?.addressEntriesList
        val contacts = getDataObjectList(list, getAccount().id.toString(), true)
        for (c in contacts) {
            mFriendsList!!.add(c!!)
        }

        startFriendsSubscriptions(mFriendsList)

        updateFriendsListWithSipBuddies(false)
        return 0
    }

    // Handle updated user list
    override fun onGetAuthorizedUsers(handler: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers?): Int {
        Log.i(TAG, "onGetAuthorizedUsers ")

        return 0
    }

    override fun onGetBannedUsers(handler: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GetBannedUsers?): Int {
        return 0
    }

    override fun onGetPoliteBlockedUsers(handler: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers?): Int {
        Log.i(TAG, "onGetPoliteBlockedUsers ")

        return 0
    }

    override fun onPersonalAddressBookGroupsUpdated(handler: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated?): Int {
        Log.i(TAG, "onPersonalAddressBookGroupsUpdated ")

        return 0
    }

    /**
     * Replaces the directory results with the event's entries sorted by display name, marks the
     * search Finished, notifies observers and returns the number of results.
     */
    override fun onGlobalAddressBookSearchResult(arg0: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult?): Int {
        Log.i(TAG, "onGlobalAddressBookSearchResult ")

        mDirectorySearchData?.clear()
        val accountId = getAccount().id.toString()
        val aTemp = evt?.searchGlobalAddressBookResultEvent?.addressBookEntryList
        val listUpdTemp = getDataObjectList(aTemp, accountId, false)
        if (listUpdTemp.size > 1) {
            // sortBy places entries with a null display name first.
            listUpdTemp.sortBy { it?.displayName }
        }
        for (c in listUpdTemp) {
            mDirectorySearchData?.add(c!!)
        }

        directoryStatusProcess = SearchingStatusProcess.Finished
        fireOnDirectorySearchListUpdated()
        return mDirectorySearchData?.size ?: throw NullPointerException()
    }

    /**
     * Only logs the error text.
     */
    override fun onError(handler: SipGenbandSopiApi?, evt: Genbandsopi.GenbandSopiEvents.onErrorEvent?): Int {
        Log.i(TAG, "onError " + evt?.errorText)
        return 0
    }

    /**
     * Runs on the computation scheduler and does nothing unless the SIP account is Registered. It
     * copies the list under the instance lock, optionally drops eSip entries, appends one entry
     * per buddy from Buddies, then swaps the reference. Passing true, as onBuddyListUpdated does,
     * stops buddies being appended twice. Failures are only logged.
     */
    fun updateFriendsListWithSipBuddies(shouldBeRemoveSipBuddies: Boolean) {
        updateFriendsWithSipBuddiesDisposable = Completable.fromRunnable {
            if (getAccount().state !== ERegistrationState.Registered) {
                return@fromRunnable
            }
            synchronized(this@GenbandContactModule) {
                val updatedList = ArrayList(mFriendsList!!)
                if (shouldBeRemoveSipBuddies) {
                    val sipList = updatedList.filter {
                        it.type == GenbandFriendDataObject.ContactType.eSip
                    }
                    updatedList.removeAll(sipList)
                }

                for (buddy in buddies.allBuddies) {
                    val dObj = getDataObject(buddy)
                    updatedList.add(dObj)
                }
                mFriendsList = updatedList
            }
            fireOnFriendListUpdated()
        }.subscribeOn(Schedulers.computation()).subscribe({ }, { e -> Log.e(TAG, "updateFriendsListWithSipBuddies error", e) })

    }

    /**
     * XMPP entries are ignored. With no presence list URI the SIP subscription is really ended;
     * otherwise only local flags change. Presence is cleared unless a presence list URI is set and
     * the removal is due to background.
     */
    internal fun removeFriendSubscription(gContactDo: GenbandFriendDataObject, dueToBG: Boolean) {
        if (gContactDo.type == GenbandFriendDataObject.ContactType.eXmpp) {
            return
        }

        val account = getAccount()
        val realEndSub = TextUtils.isEmpty(account.getStr(EAccountSetting.GenbandPresenceListUri))
        com.lanvino.common.util.Log.d(TAG, "removeFriendSubscription - realEndSub:" + realEndSub + ", addr:" + gContactDo.softphone)
        if (realEndSub || !dueToBG) {
            gContactDo.presence = null
        }
        gContactDo.isSubscribed = false

        val chatPartner = SipChatParticipantKey.tryCreateFromString(gContactDo.softphone)
        if (realEndSub && chatPartner != null) {
            sipBuddyPresenceController.sipUnsubscribe(account, chatPartner)
        }
    }

    /**
     * An empty or null list returns without notifying. Otherwise every existing SIP subscription
     * is cancelled first, then each non-XMPP buddy not yet subscribed is subscribed, and observers
     * are notified once at the end.
     */
    @Synchronized
    private fun startFriendsSubscriptions(friendList: ArrayList<GenbandFriendDataObject>?) {

        if (friendList == null || friendList.isEmpty()) {
            return
        }
        sipBuddyPresenceController.cancelAllSipSubscriptions()

        for (g in friendList) {
            if (g.type == GenbandFriendDataObject.ContactType.eXmpp) {
                continue
            }
            if (g.isBuddy && !g.isSubscribed) {
                addFriendSubscription(g)
            }
        }
        fireOnFriendListUpdated()
    }

    /**
     * Returns SUBSCRIPTION_SUCCESS when already subscribed or not a buddy, SUBSCRIPTION_FAILED
     * when the account is not registered, and SUBSCRIPTION_ATTEMPTED once a SIP subscribe has been
     * tried.
     */
    internal fun addFriendSubscription(gContactDo: GenbandFriendDataObject): Int {
        if (gContactDo.isSubscribed) {
            com.lanvino.common.util.Log.d(TAG, "Already subscribed - " + gContactDo.displayName)
            return SUBSCRIPTION_SUCCESS
        }
        val account = getAccount()
        if (account.state !== ERegistrationState.Registered) {
            com.lanvino.common.util.Log.w(TAG, "addFriendSubscription - account not registered")
            return SUBSCRIPTION_FAILED
        }
        val presenceListUri = account.getStr(EAccountSetting.GenbandPresenceListUri)
        com.lanvino.common.util.Log.d(TAG, "addFriendSubscription - presenceListUri:" + presenceListUri + ", addr:" + gContactDo.softphone + ", buddy:" + gContactDo.isBuddy + ", subscribed:" + gContactDo.isSubscribed)
        // trim with it <= ' ' strips leading and trailing spaces and control characters, so a URI
        // of only whitespace counts as trivial.
        val TRIVIAL_SUBSCRIPTION = presenceListUri == null || presenceListUri!!.trim { it <= ' ' } == ""
        if (!TRIVIAL_SUBSCRIPTION) {
            PRESENCE_LIST_ENABLED = true
        }
        var result = SUBSCRIPTION_SUCCESS

        if (gContactDo.isBuddy && !gContactDo.isSubscribed) {

            try {
                // With a presence list URI and no known presence, the entry is set Offline and
                // marked subscribed with no SIP request. With a blank URI, presence is reset to
                // Offline before subscribing.
                if (!PRESENCE_LIST_ENABLED || gContactDo.presence == null) {
                    gContactDo.presence = BuddyPresence(EPresenceStatus.Offline, "")
                    if (!TRIVIAL_SUBSCRIPTION) {
                        gContactDo.isSubscribed = true
                        return SUBSCRIPTION_SUCCESS
                    }
                }
                // add a presence subscription
                val chatPartner = SipChatParticipantKey.tryCreateFromString(gContactDo.softphone)
                // If the softphone does not parse or sipSubscribe returns false, presence is
                // cleared and the entry stays unsubscribed, but the result is still
                // SUBSCRIPTION_ATTEMPTED.
                if (chatPartner != null && sipBuddyPresenceController.sipSubscribe(account, chatPartner)) {
                    gContactDo.isSubscribed = true
                } else {
                    gContactDo.presence = null
                    gContactDo.isSubscribed = false
                }
                result = SUBSCRIPTION_ATTEMPTED
            } catch (ex: Exception) {
                // An exception thrown before the result is updated leaves SUBSCRIPTION_SUCCESS as
                // the return value.
                CrashInDebug.with(TAG, ex)
            }

        }
        return result
    }

    /**
     * Throws a NullPointerException when no SIP account exists, so every caller needs one to be
     * configured.
     */
    fun getAccount(): Account {
        return accounts.getAccount(AccountsFilter.SIP)!!
    }

    override fun attachWeakObserver(observer: IGenbandContactModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IGenbandContactModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    private fun notifyObserver(notification: INotificationAction<IGenbandContactModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * Linear scan without an early exit, so when several entries share the key the last one wins;
     * an empty key or empty list gives null.
     */
    fun getFriendContactByFriendKey(friendKey: String): GenbandFriendDataObject? {
        if (mFriendsList!!.isEmpty() || TextUtils.isEmpty(friendKey)) {
            return null
        }
        var result: GenbandFriendDataObject? = null

        mFriendsList?.forEach {
            if (it.uniqueIdentifier == friendKey) {
                result = it
            }
        }
        return result
    }

    /**
     * Exact, case-sensitive match on softphone; as above, the last matching entry is returned.
     */
    fun getFriendContactByPrimaryAddress(address: String): GenbandFriendDataObject? {
        if (mFriendsList!!.isEmpty() || TextUtils.isEmpty(address)) {
            return null
        }
        var result: GenbandFriendDataObject? = null
        mFriendsList?.forEach {
            if (it.softphone.equals(address)) {
                result = it
            }
        }
        return result
    }

    /**
     * The position must lie within the current results, or the list access throws.
     */
    fun getDirectoryContactByIndexPosition(position: Int): GenbandFriendDataObject? {
        if (mDirectorySearchData != null && !mDirectorySearchData!!.isEmpty()) {
            return mDirectorySearchData!![position]
        }
        return null
    }

    /**
     * Detached means the handle is -1 or no API exists.
     */
    private fun isSopiDetach(): Boolean {
        return !(mSopiHandle != -1 && mSopiApi != null)
    }

    /**--------------------------------------------------------------------------------------------
     * Delete an address book entry.
     * @param genbandFriendDataObject
     */
    @Synchronized
    fun deleteAddrBookEntry(genbandFriendDataObject: GenbandFriendDataObject) {
        if (isSopiDetach()) return

        deleteAddressBookDisposable = Completable.fromRunnable {
            try {
                com.lanvino.common.util.Log.d(TAG, "deleteAddrBookEntry " + genbandFriendDataObject.nickName)

                val nickName = genbandFriendDataObject.nickName
                if (mSopiApi != null) {
                    mSopiApi?.deleteAddressBookEntry(mSopiHandle, nickName)
                }

                mFriendsList!!.remove(genbandFriendDataObject)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, "deleteAddrBookEntry error: ", e)
                mSopiApi?.requestAddressBook(mSopiHandle)
            }
        }.subscribeOn(Schedulers.computation()).subscribe()
    }

    @Synchronized
    fun addAddressBookEntry(gContactDo: GenbandFriendDataObject) {
        try {
            if (isSopiDetach()) {
                return
            }

            // A missing nickname is built from first and last name, for example first "Ann" and no
            // last name gives "Ann " and then "Ann" after trimming.
            if (TextUtils.isEmpty(gContactDo.nickName)) {
                val builder = StringBuilder()

                if (gContactDo.firstName != null) {
                    builder.append(gContactDo.firstName).append(" ")
                }

                if (gContactDo.lastName != null) {
                    builder.append(gContactDo.lastName)
                }
                val name = builder.toString()
                gContactDo.nickName = name.trim { it <= ' ' }
            }

            // An empty softphone falls back to home, then business, then mobile number. A given
            // softphone without "@" gets the account domain appended when ShowUriDomain is on.
            if (TextUtils.isEmpty(gContactDo.softphone)) {
                if (!TextUtils.isEmpty(gContactDo.homePhoneNumber)) {
                    gContactDo.softphone = gContactDo.homePhoneNumber
                } else if (!TextUtils.isEmpty(gContactDo.businessPhoneNumber)) {
                    gContactDo.softphone = gContactDo.businessPhoneNumber
                } else if (!TextUtils.isEmpty(gContactDo.mobile)) {
                    gContactDo.softphone = gContactDo.mobile
                }
            } else {
                if (Settings.get(context).getBool(ESetting.ShowUriDomain)) {
                    if (!gContactDo.softphone!!.contains("@")) {
                        gContactDo.softphone = gContactDo.softphone + "@" + getAccount().getStr(EAccountSetting.Domain)
                    }
                }
            }

            // Every entry added through this path is stored as a personal address book contact.
            gContactDo.type = GenbandFriendDataObject.ContactType.ePab
            val addrBookEntry = getAddressBookEntry(gContactDo)

            mSopiApi?.addAddressBookEntry(mSopiHandle, addrBookEntry)
        } catch (e: Exception) {
            CrashInDebug.with(TAG, "addAddrBookEntry error:", e)
            mSopiApi?.requestAddressBook(mSopiHandle)
        }
    }

    /**--------------------------------------------------------------------------------------------
     * Modify an address book entry.
     */
    @Synchronized
    fun modifyAddrBookEntry(nickName: String?, genbandFriendDataObject: GenbandFriendDataObject) {

        if (isSopiDetach() || TextUtils.isEmpty(nickName)) {
            com.lanvino.common.util.Log.e(TAG, "modifyAddrBookEntry error, no genband account")
            return
        }
        modifyAddressBookDisposable = Completable.fromRunnable {
            try {
                com.lanvino.common.util.Log.d(TAG, "modifyAddrBookEntry " + genbandFriendDataObject.nickName)

                val addrBookEntry = getAddressBookEntry(genbandFriendDataObject)

                if (mSopiApi != null) {
                    mSopiApi?.updateAddressBookEntry(mSopiHandle, nickName, addrBookEntry)
                }

                if (mFriendsList != null)
                    mFriendsList!!.removeAll { it.uniqueIdentifier == genbandFriendDataObject.uniqueIdentifier }

                if (mFriendsList != null)
                    mFriendsList!!.add(genbandFriendDataObject)

                if (genbandFriendDataObject.isBuddy) {
                    addFriendSubscription(genbandFriendDataObject)
                } else {
                    removeFriendSubscription(genbandFriendDataObject, false)
                }
            } catch (e: Exception) {
                CrashInDebug.with(TAG, "modifyAddrBookEntry error: ", e)
                mSopiApi?.requestAddressBook(mSopiHandle)
            }
        }.subscribeOn(Schedulers.computation()).subscribe()
    }

    /**
     * Returns the live results list, not a copy.
     */
    fun getGenbandDirectoryList(): ArrayList<GenbandFriendDataObject>? {
        return mDirectorySearchData
    }

    val isDirectoryDataLoading: Boolean
        get() = directoryStatusProcess == SearchingStatusProcess.InProgress

    /**
     * An empty search clears the results and marks Finished at once; otherwise the state stays
     * InProgress until onGlobalAddressBookSearchResult arrives.
     */
    fun setDirectorySearchString(searchString: String) {
        if (TextUtils.isEmpty(searchString)) {
            directoryStatusProcess = SearchingStatusProcess.Finished
            clearDirectoryCollection()
            return
        }

        directoryStatusProcess = SearchingStatusProcess.InProgress
        mSopiApi?.searchGlobalDirectory(mSopiHandle, searchString, 100)
    }

    /**
     * Notifies only friend list listeners, even though directory results are cleared as well.
     */
    @Synchronized
    private fun clearAllCollections() {
        mDirectorySearchData?.clear()
        mFriendsList?.clear()
        fireOnFriendListUpdated()
    }

    fun clearDirectoryCollection() {
        mDirectorySearchData?.clear()
        fireOnDirectorySearchListUpdated()
    }

    /**
     * Emits the first friend whose softphone matches ignoring case, or signals
     * NoSuchElementException when none does.
     */
    fun calculateIsAlreadyFriend(softphone: String): Single<GenbandFriendDataObject> {
        return Observable.fromIterable(mFriendsList)
                .filter { f -> f.softphone.equals(softphone, ignoreCase = true) }
                .firstOrError().subscribeOn(Schedulers.computation())
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {}

    /**
     * Clears both lists and, unlike clearAllCollections alone, also tells directory listeners.
     */
    override fun onNetworkDisconnected() {
        clearAllCollections()
        fireOnDirectorySearchListUpdated()
    }

    fun getFriendListUpdatedObservable(): Subject<Any> {
        return friendListObservable
    }

    /**
     * A change in the buddy list removes the eSip entries and appends the current buddies again.
     */
    override fun onBuddyListUpdated() {
        updateFriendsListWithSipBuddies(true)
    }

    override fun onBuddyPresenceChanged(buddy: Buddy) {}

    override fun onBuddyRemoved(buddy: Buddy) {}

    override fun onStateChanged(account: Account, state: ERegistrationState) {}

    private fun fireOnDirectorySearchListUpdated() {
        this.notifyObserver(INotificationAction { observer -> observer.onDirectoryContactListUpdated() })
    }

    /**
     * Each friend list change reaches both the weak observers and subscribers of
     * friendListObservable.
     */
    private fun fireOnFriendListUpdated() {
        this.notifyObserver(INotificationAction { observer -> observer.onFriendListUpdated() })
        friendListObservable.onNext(Any())
    }

    private fun fireOnFriendPresenceChanged(gContactDo: GenbandFriendDataObject) {
        notifyObserver(INotificationAction { observer -> observer.onFriendPresenceChanged(gContactDo) })
    }

    /**
     * The three SUBSCRIPTION values are the return codes of addFriendSubscription.
     */
    companion object {

        private val TAG = "GenbandContactModule"
        private val SUBSCRIPTION_SUCCESS = 0
        private val SUBSCRIPTION_ATTEMPTED = 1
        private val SUBSCRIPTION_FAILED = -1
    }
}
