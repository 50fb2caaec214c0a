package com.lanvino.common.controller.contacts.ldap

import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.Validator.getSanitizedPhoneNumber
import com.counterpath.sdk.SipLdapApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.handler.SipLdapHandler.SipLdapHandlerAdapter
import com.counterpath.sdk.pb.Ldap
import com.counterpath.sdk.pb.Ldap.LdapCertStrategy
import com.counterpath.sdk.pb.Ldap.LdapClientSettings
import com.counterpath.sdk.pb.Ldap.LdapEncryption
import com.counterpath.sdk.pb.Ldap.LdapErrorType
import com.counterpath.sdk.pb.Ldap.LdapErrorType.LdapConnectionError
import com.counterpath.sdk.pb.Ldap.LdapErrorType.LdapNoResults
import com.counterpath.sdk.pb.Ldap.LdapErrorType.LdapSearchError
import com.counterpath.sdk.pb.Ldap.LdapSearchScope
import com.counterpath.sdk.pb.Ldap.LdapState
import com.counterpath.sdk.pb.Ldap.LdapState.Connected
import com.counterpath.sdk.pb.Ldap.LdapState.Connecting
import com.counterpath.sdk.pb.Ldap.LdapState.Disconnected
import com.counterpath.sdk.pb.Ldap.onErrorEvent
import com.counterpath.sdk.pb.Ldap.onStateChangedEvent
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet

/**
 * Wraps one SDK LDAP client. It creates the client when the SIP stack manager is published,
 * configures it from Settings and runs searches built from the enabled filter settings. It caches
 * the latest result set and notifies observers whenever that cache or the error state changes. It
 * also reacts to network loss and to changes in the filter toggles.
 */
class LdapModule(
        val settings: Settings,
        val mNetworkModule: NetworkModule
) : INetworkObserver, ISettingsObserver {

    private val TAG = "LdapModule"

    /**
     * Assigned only in initLdapApi, when the stack manager observable emits. Of the methods here,
     * only setDirectorySearchString checks isInitialized first; connect, disconnect and destroy
     * use it directly and need it set.
     */
    private lateinit var mApi: SipLdapApi
    /**
     * Set to true by connect and by the Connecting state. Set to false by the Disconnected state
     * and by every fireOnDirectoryListUpdated call, so each observer notification also ends the
     * loading state.
     */
    private var isDataLoading = false

    /**
     * Client handle returned by CreateClient; every mApi call on this client passes it.
     */
    private var mLdapHandle = 0
    /**
     * Counts the filter clauses appended during a single setDirectorySearchString call; it is
     * reset to 0 at the start of each build.
     */
    private var mTotalFilters = 0
    /**
     * Pending server-availability check started by connect. It is disposed by disconnect and
     * before a new check starts, so a stale check cannot call Connect afterwards.
     */
    private var mCheckServerAvailabilityDisposable: Disposable? = null

    /**
     * Result cache that onLdapData replaces wholesale. ldapList hands out this same list object,
     * so holders see later clears and refills.
     */
    private var mDirectorySearchData: MutableList<LdapContactDataObject> = mutableListOf()
    private val m_observableAdapter = SyncObservableDelegate<ILdapModuleObserver>()

    /**
     * Updated from SDK state events, and also set directly by disconnect without waiting for an
     * event.
     */
    private var mCurrentState = LdapState.Disconnected
    /**
     * Holds the last error recorded by onError, connect or applyDataSettings; getErrorDataString
     * turns it into a message resource.
     */
    private var mCurrentError = LdapErrorType.NoError

    /**
     * Remembered so the search can be replayed when the client reaches Connected and when filter
     * toggles change.
     */
    private var lastSearchedQuery = ""

    /**
     * Filter toggles registered with Settings in init; a change to any of them reaches
     * onSettingsChanged.
     */
    private val mObservedSettings = EnumSet.of(
            ESetting.LdapFilterFirstName,
            ESetting.LdapFilterLastName,
            ESetting.LdapFilterSoftphone,
            ESetting.LdapFilterJobTitle,
            ESetting.LdapFilterDepartment,
            ESetting.LdapFilterCity,
            ESetting.LdapFilterWorkPhone,
            ESetting.LdapFilterOfficePhone,
            ESetting.LdapFilterHomePhone,
            ESetting.LdapFilterMobilePhone,
            ESetting.LdapFilterEmail,
            ESetting.LdapFilterJabber)


    /**
     * SDK callbacks for this module's client: result delivery, connection state and errors.
     */
    private val mHandlerSipLdapHandler = object : SipLdapHandlerAdapter() {
        override fun onLdapData(ldapApi: SipLdapApi?, evt: Ldap.onLdapDataEvent) {
            Log.i(TAG, "onStateChanged state")
            // Results are built into a separate list and swapped in only after every entry is
            // converted.
            val data = mutableListOf<LdapContactDataObject>()
            for (dataEntry in evt.dataEntry) {
                Log.i(TAG, "============ LDAP DATA  =============== ")
                Log.i(TAG, "onStateChanged: DisplayName = " + dataEntry.getDisplayName())
                Log.i(TAG, "onStateChanged: FirstName = " + dataEntry.getFirstName())
                Log.i(TAG, "onStateChanged: LastName = " + dataEntry.getLastName())
                Log.i(TAG, "onStateChanged: Softphone = " + dataEntry.getSoftphone())
                Log.i(TAG, "onStateChanged: JobTitle = " + dataEntry.getJobTitle())
                Log.i(TAG, "onStateChanged: Department = " + dataEntry.getDepartment())
                Log.i(TAG, "onStateChanged: City = " + dataEntry.getCity())
                Log.i(TAG, "onStateChanged: WorkPhone = " + dataEntry.getWorkPhone())
                Log.i(TAG, "onStateChanged: OfficePhone = " + dataEntry.getOfficePhone())
                Log.i(TAG, "onStateChanged: HomePhone = " + dataEntry.getHomePhone())
                Log.i(TAG, "onStateChanged: MobilePhone = " + dataEntry.getMobilePhone())
                Log.i(TAG, "onStateChanged: Email = " + dataEntry.getEmail())
                Log.i(TAG, "onStateChanged: Jabber = " + dataEntry.getJabber())

                val displayName = dataEntry.getDisplayName()
                val firstName = dataEntry.getFirstName()
                val lastName = dataEntry.getLastName()
                val mobilePhone = dataEntry.getMobilePhone()

                // Display name, first and last name and mobile phone always go through the
                // constructor; the other attributes below are copied only when non-empty, so an
                // empty attribute never overwrites the constructor's value.
                val contact = LdapContactDataObject(
                        displayName,
                        -1,
                        firstName,
                        lastName,
                        mobilePhone
                )

                if (dataEntry.getEmail().isNotEmpty()) {
                    contact.emailAddress = dataEntry.getEmail()
                }

                if (dataEntry.getOfficePhone().isNotEmpty()) {
                    contact.officePhoneNumber = dataEntry.getOfficePhone()
                }

                if (dataEntry.getWorkPhone().isNotEmpty()) {
                    contact.businessPhoneNumber = dataEntry.getWorkPhone()
                }

                if (dataEntry.getHomePhone().isNotEmpty()) {
                    contact.homePhoneNumber = dataEntry.getHomePhone()
                }

                if (dataEntry.getSoftphone().isNotEmpty()) {
                    contact.softphone = dataEntry.getSoftphone()
                }

                if (dataEntry.getDepartment().isNotEmpty()) {
                    contact.department = dataEntry.getDepartment()
                }

                if (dataEntry.getJabber().isNotEmpty()) {
                    contact.jabber = dataEntry.getJabber()
                }

                if (dataEntry.getJobTitle().isNotEmpty()) {
                    contact.jobTitle = dataEntry.getJobTitle()
                }

                if (dataEntry.getCity().isNotEmpty()) {
                    contact.city = dataEntry.getCity()
                }

                data.add(contact)
            }

            // Replaces the cache in one step, then notifies observers, which also clears
            // isDataLoading.
            mDirectorySearchData.clear()
            mDirectorySearchData.addAll(data)
            fireOnDirectoryListUpdated()
        }

        override fun onStateChanged(ldapApi: SipLdapApi?, evt: onStateChangedEvent) {
            Log.i(TAG, "onStateChanged state = " + evt.getLdapState())
            mCurrentState = evt.getLdapState()
            // Connecting marks loading and Disconnected clears it. Connected re-issues the
            // remembered query, so a search requested before the connection finished still runs.
            if (mCurrentState == Connecting) {
                isDataLoading = true
            } else if (mCurrentState == Disconnected) {
                isDataLoading = false
            } else if (mCurrentState == Connected) {
                setDirectorySearchString(lastSearchedQuery)
            }
        }

        override fun onError(ldapApi: SipLdapApi?, evt: onErrorEvent) {
            mCurrentError = evt.getErrorType()
            // Connection and search errors tear the client down; disconnect notifies observers,
            // who can then read the message through getErrorDataString.
            if (mCurrentError == LdapConnectionError || mCurrentError == LdapSearchError) {
                disconnect()
            }
            // No results empties the cache, so stale matches from an earlier query are not shown.
            if (mCurrentError == LdapNoResults) {
                mDirectorySearchData.clear()
                fireOnDirectoryListUpdated()
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this subscription
     * starts before init. If the observable emits synchronously, initLdapApi runs during
     * construction and needs mHandlerSipLdapHandler, which is declared above. An error from the
     * observable is rethrown as a RuntimeException.
     */
    private var mStackManagerDisposable: Disposable = SipStackManagerInstanceObservable.getObservable()
            .subscribe({ sipStackManager -> initLdapApi(sipStackManager) }, { throw RuntimeException(it) })


    init {
        // Registers for the filter toggles only; this module is attached weakly.
        this.settings.attachWeakObserver(this, mObservedSettings)
    }

    private fun initLdapApi(sipStackManager: SipStackManager) {
        // Each emission creates a new client, stores its handle and registers the handler. The
        // network observer is attached through BriaGraph.networkModule, not through the
        // mNetworkModule constructor argument.
        mApi = SipLdapApi.get(sipStackManager.sipPhone as SipPhone?)
        mLdapHandle = mApi.CreateClient()
        mApi.addHandler(mHandlerSipLdapHandler)
        BriaGraph.networkModule.attachWeakObserver(this)
    }

    fun disconnect() {
        // Cancels any pending availability check first, so a check that completes later cannot
        // call Connect on a client being disconnected.
        mCheckServerAvailabilityDisposable?.dispose()

        // The state is marked disconnected right away instead of waiting for a state event.
        mApi.Disconnect(mLdapHandle)
        mCurrentState = Disconnected
        // Notifying also resets isDataLoading, so the UI leaves its loading state even if no
        // Disconnected event arrives.
        fireOnDirectoryListUpdated()

    }

    fun connect() {
        // The loading flag is set even when already Connected. In that case nothing else happens,
        // and the flag stays true until a later notification or setDataLoading clears it.
        isDataLoading = true
        if (mCurrentState != Connected) {
            mCheckServerAvailabilityDisposable?.dispose()
            // Both the check and its result handler run on the io scheduler, so applyDataSettings
            // and Connect run off the calling thread.
            mCheckServerAvailabilityDisposable = isLdapServerAvailable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ available ->
                        Log.d(TAG, "Ldap server available: "+ available)
                        if (available) {
                            // Settings are pushed to the client before Connect so the connection
                            // uses current server, credentials and attribute mapping.
                            applyDataSettings()
                            mApi.Connect(mLdapHandle)
                        } else {
                            // Observers are notified without any client call; they learn the
                            // reason from getErrorDataString.
                            mCurrentError = LdapConnectionError
                            fireOnDirectoryListUpdated()
                        }

                    }, {
                        Log.w(TAG, "Check LDAP server availability error", it)
                        mCurrentError = LdapConnectionError
                        fireOnDirectoryListUpdated()
                    })
        }
    }

    /**
     * Availability here means only that the LdapServer setting is non-empty; no network probe is
     * made, and the result is emitted immediately.
     */
    private fun isLdapServerAvailable(): Single<Boolean> {
        val server = settings.getStr(ESetting.LdapServer)
        return if (TextUtils.isEmpty(server))
            Single.just(false)
        else Single.just(true)
    }

    fun destroy() {
        // disconnect runs while the handler is still attached and mApi is still in use, so destroy
        // needs mApi initialized.
        disconnect()
        mApi.removeHandler(mHandlerSipLdapHandler)
        BriaGraph.networkModule.detachObserver(this)
    }

    /**
     * Empties the cache and notifies; the client connection is left as it is.
     */
    fun clearAllCollections() {
        mDirectorySearchData.clear()
        fireOnDirectoryListUpdated()
    }

    /**
     * NoError and LdapNoResults both map to the "no results" text, so an empty list without an
     * error still gets a message.
     */
    fun getErrorDataString() : Int = when(mCurrentError) {
        LdapConnectionError -> R.string.tLdapConnectionError
        LdapSearchError -> R.string.tLdapSearchError
        LdapNoResults -> R.string.tNoResults
        LdapErrorType.NoError -> R.string.tNoResults
    }

    /**
     * Builds client settings and the attribute map from Settings and applies both to the current
     * handle. If the server setting is empty, it records a connection error and returns before
     * calling the SDK.
     */
    private fun applyDataSettings() {

        val clientSettings = LdapClientSettings()

        var server = settings.getStr(ESetting.LdapServer)
        if (TextUtils.isEmpty(server)) {
            Log.e(TAG, "Bad ldap server setting")
            mCurrentError = LdapConnectionError
            return
        }

        val encryptionStr = settings.getStr(ESetting.LdapEncryption)
        // Only the exact strings "starttls" and "ldaps" select encryption; any other value,
        // including empty, means none.
        var encryption = when(encryptionStr) {
            "starttls" -> LdapEncryption.Starttls
            "ldaps" -> LdapEncryption.Ldaps
            else -> LdapEncryption.None
        }

        val strategyStr = settings.getStr(ESetting.LdapCertStrategy)
        // Unrecognised or empty strategy values fall back to Hard, the same as "hard".
        val strategy = when (strategyStr) {
            "demand" -> LdapCertStrategy.Demand
            "hard" -> LdapCertStrategy.Hard
            "allow" -> LdapCertStrategy.Allow
            "never" -> LdapCertStrategy.Never
            else -> LdapCertStrategy.Hard
        }

        // LdapUseSSL upgrades only an unencrypted setting to LDAPS; a starttls choice is kept as
        // it is.
        if (encryption == LdapEncryption.None && settings.getBool(ESetting.LdapUseSSL)) {
            encryption = LdapEncryption.Ldaps
        }

        if (!server.startsWith("ldap://") && !server.startsWith("ldaps://")) {
            server = if (encryption == LdapEncryption.Ldaps) {
                "ldaps://$server"
            } else {
                "ldap://$server"
            }
        }

        val username = settings.getStr(ESetting.LdapUserName)
        val password = settings.getStr(ESetting.LdapPassword)

        clientSettings.setUserName(username)
        clientSettings.setPassword(password)
        clientSettings.setServerUrl(server)
        clientSettings.setEncryption(encryption)
        clientSettings.setCertStrategy(strategy)
        clientSettings.setConnectionTimeout(15)
        mApi.ApplySettings(mLdapHandle, clientSettings)

        // Maps each contact field to the attribute name stored in Settings. These same settings
        // give the attribute names used in search filters. trim with it <= ' ' strips leading and
        // trailing spaces and control characters.
        val dataMap = Ldap.LdapDataMap()
        dataMap.setDisplayName(settings.getStr(ESetting.DisplayName).trim { it <= ' ' })
        dataMap.setFirstName(settings.getStr(ESetting.FirstName).trim { it <= ' ' })
        dataMap.setLastName(settings.getStr(ESetting.LastName).trim { it <= ' ' })
        dataMap.setMobilePhone(settings.getStr(ESetting.MobilePhone).trim { it <= ' ' })
        dataMap.setOfficePhone(settings.getStr(ESetting.OfficePhone).trim { it <= ' ' })
        dataMap.setEmail(settings.getStr(ESetting.Email).trim { it <= ' ' })
        dataMap.setWorkPhone(settings.getStr(ESetting.WorkPhone).trim { it <= ' ' })
        dataMap.setHomePhone(settings.getStr(ESetting.HomePhone).trim { it <= ' ' })
        dataMap.setSoftphone(settings.getStr(ESetting.Softphone).trim { it <= ' ' })
        dataMap.setDepartment(settings.getStr(ESetting.Department).trim { it <= ' ' })
        dataMap.setJabber(settings.getStr(ESetting.Jabber).trim { it <= ' ' })
        dataMap.setJobTitle(settings.getStr(ESetting.JobTitle).trim { it <= ' ' })
        dataMap.setCity(settings.getStr(ESetting.City).trim { it <= ' ' })
        mApi.SetDataMap(mLdapHandle, dataMap)
    }

    /**
     * Two passes. The first collects contacts whose softphone, mobile, home, business or office
     * number, once sanitized, equals number; number itself is compared as given, so callers pass
     * it already sanitized. The second returns the first collected contact whose name matches
     * displayName ignoring case. A null or empty displayName accepts the first number match. Email
     * and jabber are never compared.
     */
    fun getContact(number: String, displayName: String?): LdapContactDataObject? {
        val objectsWithSpecificNumber = mutableListOf<LdapContactDataObject>()

        for (contact in mDirectorySearchData) {
            if ((contact.softphone != null && getSanitizedPhoneNumber(contact.softphone) == number)
                    || (contact.mobile != null && getSanitizedPhoneNumber(contact.mobile) == number)
                    || (contact.homePhoneNumber != null && getSanitizedPhoneNumber(contact.homePhoneNumber) == number)
                    || (contact.businessPhoneNumber != null && getSanitizedPhoneNumber(contact.businessPhoneNumber) == number)
                    || (contact.officePhoneNumber != null && getSanitizedPhoneNumber(contact.officePhoneNumber) == number)) {
                objectsWithSpecificNumber.add(contact)
            }
        }

        for (contact in objectsWithSpecificNumber) {
            // First and last name joined with a space and trimmed: "Ana" and "" give "Ana". If the
            // result is empty, nickName is compared instead.
            var knownDisplayName = "${contact.firstName} ${contact.lastName}".trim { it <= ' ' }
            if (TextUtils.isEmpty(knownDisplayName)) knownDisplayName = contact.nickName

            if (TextUtils.isEmpty(displayName)
                    || displayName.equals(knownDisplayName, ignoreCase = true)) {
                return contact
            }
        }
        return null
    }

    /**
     * Returns the first cached contact whose nickName equals key ignoring case; a null key matches
     * no contact whose nickName is non-null.
     */
    fun getContact(key: String?): LdapContactDataObject? {

        Log.d(TAG, "getLdapContactByKey $key")

        for (contact in mDirectorySearchData) {
            if (contact.nickName != null &&
                    contact.nickName.equals(key, ignoreCase = true)) {
                return contact
            }
        }
        return null
    }

    val ldapList: List<LdapContactDataObject> get() = mDirectorySearchData

    /**
     * Returns the shared filter-toggle list, not a copy.
     */
    val ldapFilterList: ArrayList<ESetting> get() = listOfLdapFilters

    /**
     * Attach Observer for directory list updates
     */
    fun attachWeakObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    /**
     * Detach attached Observer
     */
    fun detachObserver(observer: ILdapModuleObserver) {
        m_observableAdapter.detachObserver(observer)
    }

    private fun notifyObserver(notification: INotificationAction<ILdapModuleObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * The single notification path for cache and error changes; observers re-read ldapList and
     * getErrorDataString in response.
     */
    private fun fireOnDirectoryListUpdated() {
        isDataLoading = false
        notifyObserver(INotificationAction<ILdapModuleObserver> { it.onDirectoryListUpdated() })
    }

    fun isDataLoading(): Boolean = isDataLoading

    fun setDataLoading(value: Boolean) {
        isDataLoading = value
    }

    /**
     * Builds an LDAP filter from the enabled toggles and runs it on the current handle. Results
     * arrive later through onLdapData, or an onError with LdapNoResults.
     */
    fun setDirectorySearchString(searchString: String) {
        Log.d(TAG, "setDirectorySearchString $searchString")

        // Stored before any early return, so the query is replayed on Connected even if the API
        // was not ready now.
        lastSearchedQuery = searchString

        val rootDN = settings.getStr(ESetting.LdapRootDN)
        var searchBaseDN = settings.getStr(ESetting.LdapSearchBaseDN)
        // Strips one outer pair of parentheses so the base can be wrapped uniformly:
        // "(objectClass=person)" becomes "objectClass=person".
        searchBaseDN = removeParenthesesIfExists(searchBaseDN)

        if (TextUtils.isEmpty(searchBaseDN)) {
            searchBaseDN = "objectClass=*"
            Log.d(TAG, "searchBaseDN is not set, defaulting to $searchBaseDN")
        }

        val scopeSetting = settings.getInt(ESetting.LdapSearchScope)
        Log.d(TAG, "scope setting is $scopeSetting")

        // Only 0 to 3 are accepted; any other stored value throws out of this method before a
        // search is issued.
        val scope = when (scopeSetting) {
            0 -> LdapSearchScope.Base
            1 -> LdapSearchScope.OneLevel
            2 -> LdapSearchScope.SubTree
            3 -> LdapSearchScope.Children
            else -> throw IllegalArgumentException("LdapSearchScope invalid = $scopeSetting")
        }

        // For "first second" input, the display name is also matched as "second* first"
        var formattedSearchWithWildcards = ""
        // The input is split at the first space only: "john smith" adds "smith* john", and "a b c"
        // adds "b c* a".
        val containsSpace = searchString.contains(" ")
        if (containsSpace) {
            val firstString = searchString.substring(0, searchString.indexOf(" "))
            val secondString = searchString.substring(searchString.indexOf(" ") + 1)
            formattedSearchWithWildcards = "$secondString* $firstString"
        }

        // Reset here because addLdapFilterIfEnabled increments it as a side effect.
        mTotalFilters = 0
        var searchPattern = ""
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterDisplayName,
                ESetting.DisplayName,
                searchString)

        // The reordered form already contains '*', so addLdapFilterIfEnabled adds no second
        // trailing wildcard.
        if (containsSpace){
            searchPattern += addLdapFilterIfEnabled(
                    ESetting.LdapFilterDisplayName,
                    ESetting.DisplayName,
                    formattedSearchWithWildcards)
        }

        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterFirstName,
                ESetting.FirstName,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterLastName,
                ESetting.LastName,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterSoftphone,
                ESetting.Softphone,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterJobTitle,
                ESetting.JobTitle,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterDepartment,
                ESetting.Department,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterCity,
                ESetting.City,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterWorkPhone,
                ESetting.WorkPhone,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterOfficePhone,
                ESetting.OfficePhone,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterHomePhone,
                ESetting.HomePhone,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterMobilePhone,
                ESetting.MobilePhone,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterEmail,
                ESetting.Email,
                searchString)
        searchPattern += addLdapFilterIfEnabled(
                ESetting.LdapFilterJabber,
                ESetting.Jabber,
                searchString)

        // The clauses are ORed and ANDed with the base filter. With the default base and one
        // clause on attribute cn for "jo", the result is "(&(objectClass=*)(|(cn=jo*)))". A base
        // that already contains '&', such as "&(a=1)(b=2)", is extended in place to
        // "(&(a=1)(b=2)(|...))".
        if (!TextUtils.isEmpty(searchBaseDN)) {
            searchPattern = if (searchBaseDN.contains("&")) {
                "($searchBaseDN(|$searchPattern))"
            } else {
                "(&($searchBaseDN)(|$searchPattern))"
            }
        } else {
            if (mTotalFilters > 1) {
                searchPattern = "($searchPattern)"
            }
        }

        // Checked only after the filter is built; the query is still remembered for the replay on
        // Connected.
        if (!this::mApi.isInitialized) {
            Log.d(TAG, "api is not initialise")
            return
        }

        Log.d(TAG, "searchPattern: $searchPattern")

        mApi.Search(
                mLdapHandle,
                searchPattern,
                rootDN,
                scope,
                15,
                0,
                false)
    }

    /**
     * Returns an empty string unless the toggle is on and the attribute name setting is non-empty.
     * Otherwise it returns one equality clause, adds a trailing '*' when needle has none, and
     * counts the clause in mTotalFilters. For attribute sn, "smi" gives "(sn=smi*)", while "smith*
     * john" stays "(sn=smith* john)".
     */
    private fun addLdapFilterIfEnabled(
            ldapFilter: ESetting,
            ldapFilterValue: ESetting,
            needle: String
    ): String {
        val str = if (needle.contains("*")) ")" else "*)"
        var searchPattern = ""
        if (settings.getBool(ldapFilter) && !TextUtils.isEmpty(settings.getStr(ldapFilterValue))) {
            ++mTotalFilters
            searchPattern += "(" + settings.getStr(ldapFilterValue) + "=" + escapeLdapFilterValue(needle) + str
        }
        return searchPattern
    }

    // '*' is kept as a substring wildcard; the other special filter characters are escaped (RFC 4515)
    private fun escapeLdapFilterValue(value: String): String {
        // Example: "a(b" becomes "a\28b" and "x*" is kept as "x*".
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\5c")
                '(' -> sb.append("\\28")
                ')' -> sb.append("\\29")
                '\u0000' -> sb.append("\\00")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * The same twelve toggles as mObservedSettings; onSettingsChanged checks them to decide
     * between clearing and re-searching. LdapFilterDisplayName is consulted by
     * setDirectorySearchString but is not in this list.
     */
    private val listOfLdapFilters = arrayListOf(
            ESetting.LdapFilterFirstName,
            ESetting.LdapFilterLastName,
            ESetting.LdapFilterSoftphone,
            ESetting.LdapFilterJobTitle,
            ESetting.LdapFilterDepartment,
            ESetting.LdapFilterCity,
            ESetting.LdapFilterWorkPhone,
            ESetting.LdapFilterOfficePhone,
            ESetting.LdapFilterHomePhone,
            ESetting.LdapFilterMobilePhone,
            ESetting.LdapFilterEmail,
            ESetting.LdapFilterJabber)

    private fun removeParenthesesIfExists(input: String): String {
        // ".+" needs at least one character inside, so "()" is returned unchanged; input without
        // both outer parentheses is also returned unchanged.
        val pattern = "\\(.+\\)".toRegex()
        return if (pattern.matches(input)){
            input.substring(1, input.length - 1)
        } else input
    }

    fun lastSearchedQuery() = lastSearchedQuery

    /**
     * Regaining the network starts no reconnection here; a caller must call connect again.
     */
    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
    }

    override fun onNetworkDisconnected() {
        // The cache is emptied before disconnect, so the notification that disconnect sends
        // already shows an empty list.
        mDirectorySearchData.clear()
        disconnect()
    }

    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        // Ignored unless both the LDAP feature and LDAP itself are enabled.
        if (isLdapFullEnabled()) {
            val enabledFilters = listOfLdapFilters.filter { ldapFilter ->
                settings.getBool(ldapFilter)
            }
            // With every toggle off, the remembered query is dropped and the list cleared, so a
            // later Connected replays an empty query.
            if (enabledFilters.size == 0) {
                lastSearchedQuery = ""
                clearAllCollections()
            } else {
                // A search is issued once for each changed toggle in the batch, so two toggles
                // changed together start two identical searches.
                listOfLdapFilters.forEach { ldapFilter ->
                    if (changedSettings.contains(ldapFilter)) {
                        setDirectorySearchString(lastSearchedQuery)
                    }
                }
            }
        }
    }

    /**
     * Both settings must be true; either one false disables settings-driven searches.
     */
    private fun isLdapFullEnabled() =
            settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)

}
