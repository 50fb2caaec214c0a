/*
 * Keeps every account in one list and its settings in shared preferences, and sets up registration
 * for each. One lock covers the list, the id counter, the primary account and each save. Channel
 * creation, registration and the change notices all run after that lock is released, on the
 * caller's thread. Edits go as a Transaction through apply(), which stores them and tells the
 * change observers; then the caller decides whether to remake channels. The constructor loads the
 * stored accounts, sets the instance that get() returns, starts registration and then attaches the
 * settings and network observers.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.util.IObservable
import org.json.JSONArray
import org.json.JSONObject
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The account store. Accounts are kept, in creation order, with all their EAccountSetting values
 * in the "accounts" shared preferences (temporary ones excepted) and come back with a new
 * instance. Every enabled account registers through the channels the factory gives it, and
 * registers anew when the network changes or one of its channels' global settings does. Change
 * observers are told synchronously after each change; state observers are told on the main thread.
 */
class Accounts(
    private val context: Context,
    private val channelFactory: IRegistrationChannelFactory,
    settings: Settings,
    networkModule: IObservable<INetworkObserver>,
    private val provisioning: () -> IProvisioning,
    private val onSipAccountChanged: () -> Unit
) : IAccounts {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Registration listeners may be called on any thread; state observer callbacks are posted
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards changes to accounts, nextId and primary together with save(), so stored data matches
     * memory; observers are never called while it is held.
     */
    private val lock = Any()
    /**
     * Copy-on-write, so queries and the registerAnew loops read a snapshot without taking the
     * lock.
     */
    private val accounts = CopyOnWriteArrayList<Account>()
    private val stateObservers = CopyOnWriteArrayList<IAccountsStateObserver>()
    private val changeObservers = CopyOnWriteArrayList<IAccountsChangeObserver>()

    /**
     * Volatile because getPrimaryAccount and isPrimaryAccount read it without the lock.
     */
    @Volatile
    private var primary: Account? = null
    /**
     * Only moves forward, except when a create fails. It is saved even when the account is
     * temporary, so numbers of deleted or temporary accounts are not handed out again.
     */
    private var nextId: Int

    // Kept here: the settings and the network module hold their observers weakly.
    private val settingsObserver = ISettingsObserver { changed ->
        registerAnew("GlobalSettings") { channel -> channel.getGlobalSettings().any { it in changed } }
    }
    /**
     * Connecting or disconnecting the network passes a predicate that is always true, so every
     * enabled account gets its channels remade.
     */
    private val networkObserver = object : INetworkObserver {
        override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) =
            registerAnew("NetworkConnected") { true }

        override fun onNetworkDisconnected() = registerAnew("NetworkDisconnected") { true }
    }

    init {
        nextId = prefs.getInt(KEY_NEXT_ID, 1)
        val primaryIdentifier = prefs.getString(KEY_PRIMARY, null)
        // The ids are stored as a list such as "1,3,4"; filtering drops the single empty entry
        // that an empty string splits into.
        for (id in prefs.getString(KEY_IDS, "")!!.split(',').filter { it.isNotEmpty() }) {
            // An id with no stored entry, or one that readData cannot parse, is skipped and does
            // not stop loading.
            val data = prefs.getString(KEY_ACCOUNT + id, null)?.let { readData(it) } ?: continue
            val account = newAccount(id.toInt(), data, false)
            accounts.add(account)
            // The primary account is matched by identifier, such as "acc3", not by numeric id.
            if (data.identifier == primaryIdentifier) primary = account
        }
        instance = this
        val origin = RegistrationRequestContext(RegistrationRequestContext.Origin("Startup"))
        for (account in accounts) {
            // Every loaded account gets channels, even a disabled one; only enabled accounts go on
            // to register.
            account.registration.create(origin)
            if (account.isEnabled) account.register(origin)
        }
        // Observes every global setting; the observer then keeps only the channels whose
        // getGlobalSettings include a changed one.
        settings.attachWeakObserver(settingsObserver, EnumSet.allOf(ESetting::class.java))
        networkModule.attachWeakObserver(networkObserver)
    }

    // region queries
    override fun getAccounts(): List<Account> = accounts.toList()

    /**
     * Each lookup returns matches in creation order, and the first one when there are several.
     */
    override fun getAccounts(filter: IAccountsFilter): List<Account> = accounts.filter { filter.pass(it) }

    override fun getAccount(identifier: String?): Account? = accounts.firstOrNull { it.identifier == identifier }

    override fun getAccount(filter: IAccountsFilter): Account? = accounts.firstOrNull { filter.pass(it) }

    override fun getAccountByNickname(nickname: String?): Account? = accounts.firstOrNull { it.nickname == nickname }

    override fun getPrimaryAccount(): Account? = primary

    /**
     * Compares by identity, so an equal but different Account instance is not primary.
     */
    override fun isPrimaryAccount(account: Account?): Boolean = account != null && account === primary

    override fun getAccountPipeObservable(): IAccounts = this

    /**
     * The lambda runs on every call, so the current provisioning object is returned.
     */
    override fun getProv(): IProvisioning = provisioning()
    // endregion

    // region actions
    override fun setPrimaryAccount(account: Account?) {
        val info = AccountsChangeInfo()
        synchronized(lock) {
            // Returns silently for null, for the current primary account and for an account not in
            // the store; nothing is saved or notified.
            if (account == null || account === primary || !accounts.contains(account)) return
            primary = account
            info.setPrimaryAccountChanged()
            save()
        }
        notifyChanged(info)
    }

    override fun createAccount(template: AccountTemplate): IAccounts.CreateAccountResult = create(template, false)

    override fun createTemporaryAccount(template: AccountTemplate): IAccounts.CreateAccountResult = create(template, true)

    private fun create(template: AccountTemplate, temporary: Boolean): IAccounts.CreateAccountResult {
        val info = AccountsChangeInfo()
        val account: Account
        synchronized(lock) {
            val type = template.accountType
            // The id is taken before validation and given back on failure. For example, with
            // nextId 5 and an empty user name, 5 is taken, nextId becomes 6 and then returns to 5.
            val id = nextId++
            val data = AccountData(IDENTIFIER_PREFIX + id, type, template.settings)
            val userAtDomain = data.userAtDomain
            if (data.getStr(EAccountSetting.UserName).isEmpty()) {
                nextId--
                return IAccounts.CreateAccountResult(null, AccountError(IAccountError.EAccountErrorSource.ActionCreate, "No user name"))
            }
            if (accounts.any { it.type == type && it.userAtDomain.equals(userAtDomain, ignoreCase = true) }) {
                nextId--
                return IAccounts.CreateAccountResult(null, AccountError(IAccountError.EAccountErrorSource.ActionCreate,
                        "An account for $userAtDomain already exists"))
            }
            account = newAccount(id, data, temporary)
            accounts.add(account)
            info.addAdded(account)
            // The first stored SIP account becomes primary when there is none; temporary and
            // non-SIP accounts never do.
            if (primary == null && type == EAccountType.Sip && !temporary) {
                primary = account
                info.setPrimaryAccountChanged()
            }
            save()
        }
        AccountsLog.d(TAG, "Created " + AccountsLog.getAccountInfo(account, context))
        // Channels are created and registered only after the lock is released and the data is
        // saved.
        val origin = RegistrationRequestContext(RegistrationRequestContext.Origin("CreateAccount"))
        account.registration.create(origin)
        if (account.isEnabled) account.register(origin)
        if (account.type == EAccountType.Sip) onSipAccountChanged()
        notifyChanged(info)
        return IAccounts.CreateAccountResult(account, null)
    }

    override fun enableAccount(account: Account?): Boolean = setEnabled(account, true)

    override fun disableAccount(account: Account?): Boolean = setEnabled(account, false)

    private fun setEnabled(account: Account?, enabled: Boolean): Boolean {
        // Returns false for an account not in the store or already in the wanted state.
        if (account == null || !accounts.contains(account)) return false
        if (account.isEnabled == enabled) return false
        val tx = account.data.transaction.set(EAccountSetting.Enabled, enabled)
        if (!apply(account, tx)) return false
        val origin = RegistrationRequestContext(RegistrationRequestContext.Origin(if (enabled) "EnableAccount" else "DisableAccount"))
        // A successful enable or disable clears any earlier action error, so getError falls back
        // to the main channel's error.
        account.setActionError(null)
        // Disabling unregisters but keeps the channels; enabling registers on those same channels
        // rather than remaking them.
        if (enabled) account.register(origin) else account.registration.unregister(origin)
        return true
    }

    override fun updateAccount(account: Account?, transaction: AccountData.Transaction?): Boolean {
        if (account == null || transaction == null || !accounts.contains(account)) return false
        // IAccountObserver state observers hear of the request on the caller's thread before
        // anything is written, unlike the posted state callbacks.
        for (observer in stateObservers) {
            if (observer is IAccountObserver) observer.onUpdateRequested(account, transaction.changedSettings)
        }
        // diff compares string forms, so an Int 5 replaced by the String "5" counts as no change.
        val changed = account.data.diff(account.data.apply(transaction))
        if (!apply(account, transaction)) return false
        // Channels are remade only when the account is enabled and at least one changed setting is
        // among a channel's account settings.
        if (account.isEnabled && account.registration.channels.any { channel -> channel.getAccountSettings().any { it in changed } }) {
            registerAnew(account, "UpdateAccount")
        }
        if (account.type == EAccountType.Sip) onSipAccountChanged()
        return true
    }

    /** Writes the transaction into the account, stores it and tells the change observers. */
    private fun apply(account: Account, transaction: AccountData.Transaction): Boolean {
        val info = AccountsChangeInfo()
        synchronized(lock) {
            val newData = account.data.apply(transaction)
            val changed = account.data.diff(newData)
            // A transaction that changes nothing returns false without saving or notifying;
            // callers then skip re-registration as well.
            if (changed.isEmpty()) return false
            account.setData(newData)
            info.addUpdated(account, changed)
            save()
        }
        notifyChanged(info)
        return true
    }

    /** Registers anew each enabled account with a channel that [concerned] names. */
    private fun registerAnew(origin: String, concerned: (AbstractRegistrationChannel) -> Boolean) {
        // For example, a change to a setting that only one account's SIP channel lists as global
        // remakes just that account, if it is enabled.
        for (account in accounts) {
            if (account.isEnabled && account.registration.channels.any(concerned)) registerAnew(account, origin)
        }
    }

    /** Channels read their settings (and the network) when created, so they are made again. */
    private fun registerAnew(account: Account, origin: String) {
        val requestContext = RegistrationRequestContext(RegistrationRequestContext.Origin(origin))
        val registration = account.registration
        // Delete, then create, then register: registering without the delete would reuse channels
        // built from the old settings.
        registration.delete(requestContext)
        registration.create(requestContext)
        account.register(requestContext)
    }

    override fun deleteAccount(account: Account?): Boolean {
        if (account == null) return false
        val info = AccountsChangeInfo()
        synchronized(lock) {
            // An account not in the store, such as one already deleted, returns false here.
            if (!accounts.remove(account)) return false
            info.addRemoved(account)
            if (account === primary) {
                // Falls back to the first stored SIP account in creation order, or to null. Either
                // way the change is flagged.
                primary = accounts.firstOrNull { it.type == EAccountType.Sip && !it.isTemporary }
                info.setPrimaryAccountChanged()
            }
            save()
        }
        // Channels are torn down only after the account is out of the list and the store is saved.
        account.registration.delete(RegistrationRequestContext(RegistrationRequestContext.Origin("DeleteAccount")))
        AccountsLog.d(TAG, "Deleted " + account.identifier)
        notifyChanged(info)
        return true
    }
    // endregion

    // region observers
    override fun attachStateObserver(observer: IAccountsStateObserver) {
        // Attaching the same observer twice has no effect.
        stateObservers.addIfAbsent(observer)
    }

    override fun detachStateObserver(observer: IAccountsStateObserver) {
        stateObservers.remove(observer)
    }

    override fun attachChangeObserver(observer: IAccountsChangeObserver) {
        changeObservers.addIfAbsent(observer)
    }

    override fun detachChangeObserver(observer: IAccountsChangeObserver) {
        changeObservers.remove(observer)
    }

    private fun notifyChanged(info: AccountsChangeInfo) {
        // Empty change sets reach no observer. The others are called synchronously, in attach
        // order.
        if (info.isEmpty) return
        for (observer in changeObservers) observer.onAccountsChanged(info)
    }
    // endregion

    private fun newAccount(id: Int, data: AccountData, temporary: Boolean): Account {
        // The listener reads account when a callback runs; the variable is assigned once the
        // constructor returns.
        lateinit var account: Account
        val listener = object : AbstractRegistrationManager.IListener {
            override fun onChannelStateChanged(channelId: AbstractRegistrationManager.RegistrationChannelId,
                                               state: IRegistrationChannelState, error: IRegistrationChannelError?,
                                               requestContext: RegistrationRequestContext) {
                AccountsLog.d(TAG, "${account.identifier} $channelId -> $state (${requestContext.origin.name})")
                // Only the account, the channel id and the state reach observers; the error is not
                // passed on.
                mainHandler.post { stateObservers.forEach { it.onChannelStateChanged(account, channelId, state) } }
            }

            override fun onStateChanged(state: ERegistrationState, requestContext: RegistrationRequestContext) {
                AccountsLog.d(TAG, "${account.identifier} -> $state (${requestContext.origin.name})")
                mainHandler.post { stateObservers.forEach { it.onStateChanged(account, state) } }
            }
        }
        account = Account(id, data, temporary, channelFactory, listener)
        return account
    }

    // region storage
    private fun save() {
        val stored = accounts.filter { !it.isTemporary }
        // The whole file is rewritten: clearing first removes the entries of deleted accounts, and
        // temporary ones are never written.
        val editor = prefs.edit().clear()
        editor.putInt(KEY_NEXT_ID, nextId)
        editor.putString(KEY_IDS, stored.joinToString(",") { it.id.toString() })
        // With no primary account the key is absent, and the constructor then reads null and picks
        // no primary.
        primary?.let { editor.putString(KEY_PRIMARY, it.identifier) }
        for (account in stored) editor.putString(KEY_ACCOUNT + account.id, writeData(account.data))
        // apply writes to disk in the background; memory already holds the new values.
        editor.apply()
    }

    private fun writeData(data: AccountData): String {
        val settings = JSONObject()
        for ((setting, value) in data.accountSettings) {
            settings.put(setting.name, when (value) {
                is Boolean, is Int, is Long, is Double, is String -> value
                is Enum<*> -> value.name
                is Collection<*> -> JSONArray(value.map { it?.toString() })
                else -> value.toString()
            })
        }
        // Stored as {"identifier":"acc3","type":"Sip","settings":{...}}. Enums go in by name and
        // collections as arrays of strings.
        return JSONObject().put("identifier", data.identifier).put("type", data.type.name).put("settings", settings).toString()
    }

    private fun readData(json: String): AccountData? = try {
        val obj = JSONObject(json)
        val settings = obj.getJSONObject("settings")
        val values = HashMap<EAccountSetting, Any?>()
        for (name in settings.keys()) {
            // Names that no longer match an EAccountSetting are dropped. Enum values come back as
            // strings, which getEnum still resolves by name.
            val setting = EAccountSetting.values().firstOrNull { it.name == name } ?: continue
            val value = settings.get(name)
            values[setting] = if (value is JSONArray) List(value.length()) { value.getString(it) } else value
        }
        // An unknown type name makes valueOf throw. That is caught below, and the account is
        // skipped.
        AccountData(obj.getString("identifier"), EAccountType.valueOf(obj.getString("type")), values)
    } catch (e: Exception) {
        AccountsLog.e(TAG, "Dropping unreadable stored account", e)
        null
    }
    // endregion

    override fun getAccount(id: Int): Account? = accounts.firstOrNull { it.id == id }

    companion object {
        private const val TAG = "Accounts"
        const val PREFS = "accounts"
        private const val KEY_IDS = "ids"
        private const val KEY_PRIMARY = "primary"
        private const val KEY_NEXT_ID = "nextId"
        /**
         * One entry per stored account, keyed like "account.3".
         */
        private const val KEY_ACCOUNT = "account."
        /**
         * Identifiers are this prefix plus the id, such as "acc3", which AccountData turns into
         * the nickname "acc_3".
         */
        private const val IDENTIFIER_PREFIX = "acc"

        /**
         * Set in the constructor; get() throws until a store has been constructed.
         */
        @Volatile
        private var instance: Accounts? = null

        /** The store the app made; there is one per process. */
        @JvmStatic
        fun get(context: Context): IAccounts =
            instance ?: throw IllegalStateException("Accounts not created yet (context $context)")
    }
}
