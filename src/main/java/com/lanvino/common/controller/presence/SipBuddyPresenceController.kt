/*
 * Tracks SIP presence for buddies and publishes the user's own presence through the SDK presence
 * API, one SIP account at a time. Observers for account registration, account settings and global
 * settings drive sipAccountConnected and sipAccountDisconnected, which create or end an account's
 * publication and its outgoing subscriptions. SDK callbacks are posted to the executor before they
 * touch state. Outgoing and incoming subscriptions share one CopyOnWriteArrayList, publications
 * are keyed by account, and the last published status and note are reused to accept new watchers.
 * Incoming status events are mapped to EPresenceStatus, filtered and passed to IObserver
 * listeners; the account's own address goes to OwnPresenceManager when passive presence is on.
 */
package com.lanvino.common.controller.presence

import android.util.Pair
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.SdkFieldDecoder
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.SipPresencePublication
import com.counterpath.sdk.SipPresenceSubscription
import com.counterpath.sdk.handler.SipPresencePublicationHandler
import com.counterpath.sdk.handler.SipPresenceSubscriptionHandler
import com.counterpath.sdk.pb.Presence
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * getString turns a string resource id into text; its results are compared against presence labels
 * and the rpid:other value. Every collaborator is injected, so the controller starts observing in
 * init as soon as it is constructed.
 */
class SipBuddyPresenceController(
    private val getString: (stringResId: Int) -> String,
    private val settings: Settings,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val accounts: IAccounts,
    private val ownPresenceManager: OwnPresenceManager,
    private val licenseCtrl: ILicenseCtrlActions,
    private val executor: Executor,
    private val contactsDB: ContactsDB
) {

    /**
     * Values compared against EAccountSetting.GenbandPresenceMode in publishPresence. Either of
     * the two non-default modes, combined with a DoNotDisturb status, replaces the published note
     * with TELEFONICA_DND_TEXT.
     */
    private object Telefonica {
        const val GENBAND_PRESENCE_MODE_DEFAULT = 0
        const val GENBAND_PRESENCE_MODE_TELEFONICA = 100
        const val GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101
        const val TELEFONICA_DND_TEXT = "Do Not Disturb"
    }

    /**
     * Listeners for buddy presence changes, exposed through observable. Notifications are sent
     * from the executor for SDK events and from the caller's thread when sipSubscribe or
     * sipUnsubscribe is called directly.
     */
    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * Copy-on-write, so loops in this class can remove entries while iterating a snapshot without
     * a ConcurrentModificationException. An entry is identified by its SDK subscription object.
     */
    private val subscriptions = CopyOnWriteArrayList<SubscriptionInfo>()
    /**
     * At most one publication per account. It is created only for accounts with IsPresenceAgent,
     * and it is removed on disconnect or on publication failure.
     */
    private val publications = ConcurrentHashMap<Account, SipPresencePublication>()

    /**
     * Last own status passed to publishPresence, together with mLastCNote below. Both change only
     * when at least one registered SIP account with IsIMPresence is being published to. Until
     * then, new watchers are accepted with Unknown and an empty note.
     */
    private var mLastStatus = EPresenceStatus.Unknown
    private var mLastCNote = ""
    /**
     * Status of the last incoming event that was not dropped, shared by every subscription rather
     * than kept per buddy; the Unknown filter in onIncomingPresenceStatusEvent uses the per-buddy
     * map below instead.
     */
    private var mLastSipPresenceRecvd = EPresenceStatus.Unknown
    /**
     * Holds the last kept status for each remote address, and feeds the Unknown filter in
     * onIncomingPresenceStatusEvent. Entries are only ever written, so a buddy's last status still
     * applies after that buddy is resubscribed.
     */
    private val mLastSipPresenceRecvdByBuddy = ConcurrentHashMap<SipChatParticipantKey, EPresenceStatus>()

    /**
     * Forwards changes to the user's own presence to publishPresence on the executor.
     */
    private val mOwnPresenceManagerObserver = object : OwnPresenceManager.IObserver2 {
        override fun onPresenceUpdate(
            presence: OwnPresence,
            sourceOfChange: OwnPresenceManager.SourceOfChange
        ) {
            Log.d("SipBuddyPresenceController", "Incoming presence from OwnPresenceManager: $presence, $sourceOfChange")
            executor.execute {
                // Presence that came in from the server through the self-subscription
                // (handleIncomingPassivePresence) is not published again. Without this check,
                // every passive update would be republished and echoed back in a loop.
                if (OwnPresenceManager.SourceOfChange.IncomingPassivePresence === sourceOfChange) {
                    return@execute
                }
                publishPresence(presence)
            }
        }
    }

    /**
     * Only SIP channel changes matter here. The state is cast to ESipRegistrationState because SIP
     * channels report that type. Registered connects the account, and the three ending states
     * disconnect it; any other SIP state, such as one still in progress, does nothing.
     */
    private val mAccountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {}
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            executor.execute {
                if (channel.channel === ERegistrationChannel.Sip) {
                    val sipState = state as ESipRegistrationState
                    if (sipState === ESipRegistrationState.Registered) {
                        sipAccountConnected(account)
                    } else if (sipState === ESipRegistrationState.Unregistering || sipState === ESipRegistrationState.Unregistered || sipState === ESipRegistrationState.RegistrationFailed) {
                        sipAccountDisconnected(account)
                    }
                }
            }
        }
    }

    /**
     * Reacts only when an SIP account's IsIMPresence setting is among its changed settings.
     * Turning it on connects the account only if the account is already Registered, and otherwise
     * the later Registered state change connects it. Turning it off disconnects the account
     * whatever its state.
     */
    private val mAccountsChangeObserver: IAccountsChangeObserver =
        object : IAccountsChangeObserver {
            override fun onAccountsChanged(info: AccountsChangeInfo) {
                executor.execute {
                    for (account in info.updatedAccounts) {
                        if (account.type === EAccountType.Sip) {
                            val changed = info.getChangedSettings(account)
                            if (changed.contains(EAccountSetting.IsIMPresence)) {
                                if (account.getBool(EAccountSetting.IsIMPresence)) {
                                    if (account.state === ERegistrationState.Registered) {
                                        sipAccountConnected(account)
                                    }
                                } else {
                                    sipAccountDisconnected(account)
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Success and remove events are only logged. Failure tells OwnPresenceManager and drops the
     * publication, so publishPresence stops publishing for that account until the next connect
     * creates a new one. Incoming subscribers are still notified.
     */
    private val mSipPresencePublicationHandler: SipPresencePublicationHandler =
        object : SipPresencePublicationHandler {
            override fun onPublicationSuccess(
                publication: SipPresencePublication,
                evt: Presence.PresenceEvents.PresencePublicationSuccessEvent
            ) {
                Log.i("SipBuddyPresenceController", "PublishPresence: publication success = $evt")
            }

            override fun onPublicationFailure(
                publication: SipPresencePublication,
                evt: Presence.PresenceEvents.PresencePublicationFailureEvent
            ) {
                Log.i("SipBuddyPresenceController", "PublishPresence: publication failure = ${evt.reason}")

                executor.execute {
                    Log.i("SipBuddyPresenceController", "On Publication failed")
                    // Update the OwnPresenceManager
                    ownPresenceManager.onOwnPresencePublishRejected()
                    // A publication already removed on disconnect was ended there, so only one
                    // still in the map is removed and ended here.
                    if (publications.values.remove(publication)) {
                        try {
                            publication.end()
                        } catch (e: Exception) {
                            // ignored
                        }
                    }
                }
            }

            override fun onPublicationRemove(
                publication: SipPresencePublication,
                evt: Presence.PresenceEvents.PresencePublicationRemoveEvent
            ) {
                Log.i("SipBuddyPresenceController", "PublishPresence: publication remove = $evt")
            }
        }

    /**
     * The new ImPresence value is read on the notifying thread and captured before posting, so the
     * task acts on the value that triggered it. Both branches visit only Registered accounts that
     * have IsIMPresence set.
     */
    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            if (changedSettings.contains(ESetting.ImPresence)) {
                val isImPresenceEnabled = settings.getBool(ESetting.ImPresence)
                Log.d("SipBuddyPresenceController", "ImPresence is now $isImPresenceEnabled")

                executor.execute {
                    if (!isImPresenceEnabled) {
                        for (account in accounts.getAccounts(AccountsFilter.SIP)) {
                            if (account.getBool(EAccountSetting.IsIMPresence) && account.state === ERegistrationState.Registered) {
                                sipAccountDisconnected(account)
                            }
                        }
                    } else {
                        for (account in accounts.getAccounts(AccountsFilter.SIP)) {
                            if (account.state === ERegistrationState.Registered) {
                                if (account.getBool(EAccountSetting.IsIMPresence)) {
                                    sipAccountConnected(account)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The settings and OwnPresenceManager observers are attached weakly, but the fields above hold
     * strong references, so they stay alive as long as this controller does. The account observers
     * are attached strongly and stay until destroy.
     */
    init {
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        ownPresenceManager.observable2.attachWeakObserver(mOwnPresenceManagerObserver)
    }

    private fun getFeaturePassivePresence(): Boolean {
        return settings.getBool(ESetting.FeaturePassivePresence)
    }

    /**
     * Only detaches observers. Any live subscriptions and publications are left as they are;
     * ending them needs cancelAllSipSubscriptions or the disconnect path.
     */
    fun destroy() {
        ownPresenceManager.observable2.detachObserver(mOwnPresenceManagerObserver)
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
        settings.detachObserver(mSettingsObserver)
    }

    /**
     * Gates run in order: license, FeatureImps, ImPresence, SDK account, presence API. A failed
     * gate logs and returns false. It returns true once the API is available, including when an
     * outgoing subscription for this exact remote and account pair already exists. This method
     * does not post to the executor, so it runs on whichever thread calls it.
     */
    fun sipSubscribe(account: Account, remoteAddress: SipChatParticipantKey): Boolean {
        if (licenseCtrl.checkFeature(EFeature.IMPS)) {
            if (settings.getBool(ESetting.FeatureImps)) {
                if (settings.getBool(ESetting.ImPresence)) {
                    val sipAcc = account.sdkSipAccount
                    if (sipAcc != null) {
                        val sipPresenceApi = SipPresenceApi.get(sipAcc)
                        if (sipPresenceApi != null) {
                            // The duplicate check is per account. The same buddy may have outgoing
                            // subscriptions on two different accounts, but not two on one account.
                            val alreadySubscribed = subscriptions
														.filterIsInstance<SubscriptionInfo.Outgoing>()
                                .any {
                                    it.remoteAddress == remoteAddress && it.account == account
																}
                            if (!alreadySubscribed) {
                                val sipPresenceSubscription =
                                    sipPresenceApi.createSubscription()
																val config =
                                    Presence.PresenceSubscriptionSettings()
                                // A single SubscribeRefresh value sets all three timings. For
                                // example, 3600 gives a 3600-second expiry and a resubscribe
                                // window whose minimum and maximum are both 3600 seconds.
                                val interval = account.getInt(EAccountSetting.SubscribeRefresh)
                                config.setExpiresSeconds(interval)
                                config.setMinTimeBeforeResubscribeInSeconds(interval)
                                config.setMaxTimeBeforeResubscribeInSeconds(interval)
																sipPresenceSubscription.applySubscriptionSettings(config)
                                val subscriptionInfo = SubscriptionInfo.Outgoing(
                                    account,
                                    remoteAddress,
                                    sipPresenceSubscription
                                )
                                Log.d("SipBuddyPresenceController", "Subscribing to: $remoteAddress")
                                // The key is formatted as an email-style address and sipified
                                // before being added as the single participant.
                                sipPresenceSubscription.addParticipant(
                                    SipAddressUtils.sipify(
                                        remoteAddress.formattedAsEmailAddress
                                    )
                                )
                                sipPresenceSubscription.start()
                                // The entry is added after start(), and observers immediately
                                // receive Unknown with an empty note. That is what listeners show
                                // until the first status event for this subscription arrives.
                                subscriptions.add(subscriptionInfo)
                                mObservers.notifyObservers {
                                    it.onRemoteSipEndPresenceChanged(
                                        remoteAddress,
                                        BuddyPresence(EPresenceStatus.Unknown, "")
                                    )
                                }
                            } else {
                                Log.d("SipBuddyPresenceController", "Already subscribed to: $remoteAddress")
                            }
                            return true
                        } else {
                            Log.w("SipBuddyPresenceController", "sipPresenceApi unavailable.")
                        }
                    } else {
                        Log.w("SipBuddyPresenceController", "sipAcc unavailable.")
                    }
                } else {
                    Log.w("SipBuddyPresenceController", "ImPresence unavailable.")
                }
            } else {
                Log.w("SipBuddyPresenceController", "FeatureImps unavailable.")
            }
        } else {
            Log.w("SipBuddyPresenceController", "Not licenced.")
        }
        return false
    }

    /**
     * Ends only outgoing subscriptions on the given account. An incoming subscription from the
     * same remote stays, so that watcher still receives our presence. Observers get Unknown once
     * for each ended subscription.
     */
    fun sipUnsubscribe(account: Account, remoteAddress: SipChatParticipantKey) {
        subscriptions
            .filterIsInstance<SubscriptionInfo.Outgoing>()
            .filter { account == it.account }
            .filter { remoteAddress == it.remoteAddress }
            .forEach {
                it.sipPresenceSubscription.end()
                subscriptions.remove(it)
                mObservers.notifyObservers { observer ->
                    observer.onRemoteSipEndPresenceChanged(
                        remoteAddress,
                        BuddyPresence(EPresenceStatus.Unknown, "")
                    )
                }
            }
    }

    /**
     * Ends both outgoing and incoming subscriptions for this remote on every account, without
     * notifying observers.
     */
    fun cancelAllSipSubscriptions(remoteAddress: SipChatParticipantKey) {
        subscriptions
            .filter { remoteAddress == it.remoteAddress }
            .forEach {
                it.sipPresenceSubscription.end()
                subscriptions.remove(it)
							}
    }

    /**
     * Ends every subscription of either type on every account, then empties the list. Observers
     * are not told, and publications are left alone.
     */
    fun cancelAllSipSubscriptions() {
        for (subscription in subscriptions) {
            subscription.sipPresenceSubscription.end()
        }
        subscriptions.clear()
    }

    /**
     * Runs on the executor. First it ends every subscription, outgoing or incoming, whose remote
     * is not in sipBuddies. Then, for each buddy without an outgoing subscription on any account,
     * it subscribes through a registered account for the buddy's server and accepts a pending
     * incoming subscription from that buddy with the last published status.
     */
    fun updateSipSubscriptions(sipBuddies: Set<SipChatParticipantKey>) {
        executor.execute {
            for (subscription in subscriptions) {
                // Removing from the CopyOnWriteArrayList inside this loop is allowed, because the
                // loop walks the snapshot taken when it started.
                val keep = sipBuddies.contains(subscription.remoteAddress)
                if (!keep) {
                    subscription.sipPresenceSubscription.end()
                    subscriptions.remove(subscription)
                }
            }
            for (sipBuddy in sipBuddies) {
                val alreadySubscribed = subscriptions
                    .filterIsInstance<SubscriptionInfo.Outgoing>()
                    .any { it.remoteAddress == sipBuddy }
                if (!alreadySubscribed) {
                    val account =
                        sipBuddyAccounts.findRegisteredAccountForServer(
                            sipBuddy.server
                        )
                    // If no registered account serves the buddy's server, nothing is subscribed
                    // now. The buddy is picked up again on a later call or when an account
                    // connects.
                    if (account.hasValue) {
                        sipSubscribe(account.value, sipBuddy)
                    }
                    val incomingSubscription = subscriptions
                        .filter { it.remoteAddress == sipBuddy }
                        .filterIsInstance<SubscriptionInfo.Incoming>()
                        .firstOrNull()
                    // Only an incoming subscription that has not yet been accepted is accepted
                    // here, and the flag is then set so it is never accepted twice.
                    if (incomingSubscription != null && !incomingSubscription.accepted) {
                        incomingSubscription.sipPresenceSubscription.accept(
                            mapPresenceStatus(mLastStatus),
                            mLastCNote
                        )
                        incomingSubscription.accepted = true
                    }
                }
            }
        }
    }

    /**
     * Runs each time an SIP account is usable for presence, after license, global feature, account
     * enabled, IsIMPresence and tunnel gates. It optionally creates a publication, registers the
     * subscription handler, subscribes to every contact on the account's domain and, with passive
     * presence on, subscribes to the account's own address.
     */
    private fun sipAccountConnected(account: Account) {
        Log.i("SipBuddyPresenceController", "accountConnected ${account.identifier}")
        if (!licenseCtrl.checkFeature(EFeature.IMPS)) {
            Log.w("SipBuddyPresenceController", "Not licenced.")
            return
        }
        if (!settings.getBool(ESetting.FeatureImps)) {
            Log.w("SipBuddyPresenceController", "FeatureImps unavailable.")
            return
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            Log.w("SipBuddyPresenceController", "ImPresence unavailable.")
            return
        }
        if (!account.isEnabled) {
            Log.e(
                "SipBuddyPresenceController",
                "accountConnected - Unexpected case, account is disabled ${account.identifier}"
            )
            return
        }
        if (!account.getBool(EAccountSetting.IsIMPresence)) {
            Log.w("SipBuddyPresenceController", "Account has no IsIMPresence.")
            return
        }
        if (account.isStrettoTunnelAccountEnabled) {
            Log.w("SipBuddyPresenceController", "isStrettoTunnelAccountEnabled")
            return
        }
        Log.d("SipBuddyPresenceController", "IMPS is enabled for account: ${account.identifier}")
        val sipAcc = account.sdkSipAccount
        if (sipAcc == null) {
            Log.e("SipBuddyPresenceController", "Unable to retrieve SIP account")
            return
        }
        val sipPresenceApi = SipPresenceApi.get(sipAcc)
        // A publication exists only for presence-agent accounts. Without one, publishPresence only
        // notifies incoming watchers for this account.
        if (account.getBool(EAccountSetting.IsPresenceAgent)) {
            // Removing the handler before adding it means a repeated connect registers the handler
            // once rather than adding it again.
            sipPresenceApi.removePublicationHandler(mSipPresencePublicationHandler)
            sipPresenceApi.addPublicationHandler(mSipPresencePublicationHandler)
            Log.i("SipBuddyPresenceController", "PublishPresence:  Attempt to create publication")
            // Replaces and ends any publication already stored for this account.
            val publication = sipPresenceApi.createPublication(account.getInt(EAccountSetting.PublishRefresh))
            Log.i("SipBuddyPresenceController", "PublishPresence: create publication finished")
            publications.put(account, publication)?.end()
        }
        sipPresenceApi.removeSubscriptionHandler(sipPresenceSubscriptionHandler)
        sipPresenceApi.addSubscriptionHandler(sipPresenceSubscriptionHandler)
        Log.d(
            "SipBuddyPresenceController",
            "subscribeSipBuddies - connecting on all buddies, acc ${account.identifier}"
        )
        // The domain match is a substring test, so a contact whose domain is sub.example.com
        // matches an account domain of example.com. sipSubscribe still skips any contact this
        // account is already subscribed to.
        contactsDB.allExtensionsData
            .filter { it.domain.contains(account.getStr(EAccountSetting.Domain)) }
            .forEach { data ->
                val server = Server.tryCreateFromString(data.domain)
                if (server != null) {
                    val key = SipChatParticipantKey.tryCreateFromServerAndUsername(server, data.number)
                    if (key != null) {
                        Log.d(
                            "SipBuddyPresenceController",
                            "subscribeSipBuddies - subscribing to $key on account ${account.identifier}"
                        )
                        sipSubscribe(account, key)
                    } else {
                        CrashInDebug.with("SipBuddyPresenceController", "Could not create key: $server, ${data.number}")
                    }
                } else {
                    CrashInDebug.with("SipBuddyPresenceController", "Could not create server: ${data.domain}")
                }
            }
        // The self-subscription's events are recognised in onIncomingPresenceStatusEvent by
        // comparing against the same createFromAccount key.
        if (getFeaturePassivePresence()) {
            val key = SipChatParticipantKey.createFromAccount(account)
            Log.d(
                "SipBuddyPresenceController",
                "subscribeSipBuddies - subscribing to self $key on account ${account.identifier}"
            )
            sipSubscribe(account, key)
        }
    }

    /**
     * Returns early without ending anything if the SDK account or presence API is gone. Otherwise
     * it ends the publication and every subscription of this account, tells observers about the
     * outgoing ones with Unknown, and moves those outgoing buddies to another registered account
     * on the same server if there is one.
     */
    private fun sipAccountDisconnected(account: Account) {
        Log.i(
            "SipBuddyPresenceController",
            "accountDisConnected. Reset buddy subscribe flag for account: ${account.identifier}"
        )
        val sipAcc = account.sdkSipAccount
        if (sipAcc == null) {
            Log.d("SipBuddyPresenceController", "No SDK account.")
            return
        }
        val sipPresenceApi = SipPresenceApi.get(sipAcc)
        if (sipPresenceApi == null) {
            Log.d("SipBuddyPresenceController", "No sipPresenceApi.")
            return
        }
        // If a publication was present, its handler is removed only after the publication has been
        // ended.
        publications.remove(account)?.also { publication ->
            Log.i("SipBuddyPresenceController", "Account disconnected, removing publication.")
            publication.end()
            sipPresenceApi.removePublicationHandler(mSipPresencePublicationHandler)
        }
        sipPresenceApi.removeSubscriptionHandler(sipPresenceSubscriptionHandler)
        // outgoing subscriptions to move over to another registered account
        val endedOutgoing = mutableListOf<SipChatParticipantKey>()
        // filter builds a separate list first, so removing entries from subscriptions during
        // forEach does not affect the walk.
        subscriptions
            .filter { it.account == account }
            .forEach { info ->
                info.sipPresenceSubscription.end()
                Log.d(
                    "SipBuddyPresenceController",
                    "subscriptionEnded: ${info.remoteAddress} type:${info.javaClass}"
                )
                subscriptions.remove(info)
                if (info is SubscriptionInfo.Outgoing) {
                    endedOutgoing.add(info.remoteAddress)
                    mObservers.notifyObservers { observer ->
                        Log.d("SipBuddyPresenceController", "Notifying of unsubscription for ${info.remoteAddress}")
                        observer.onRemoteSipEndPresenceChanged(
                            info.remoteAddress,
                            BuddyPresence(EPresenceStatus.Unknown, "")
                        )
                    }
                }
            }
        // Uses this account's domain to look for a replacement account. If the domain cannot be
        // parsed, or no other registered account exists, the ended buddies stay unsubscribed until
        // something reconnects them.
        val server = Server.tryCreateFromString(account.getStr(EAccountSetting.Domain))
        if (server != null) {
            val otherAccount = sipBuddyAccounts.findRegisteredAccountForServer(server)
            if (otherAccount.hasValue) {
                for (key in endedOutgoing) {
                    sipSubscribe(otherAccount.value, key)
                }
            }
        }
    }

    /**
     * Shared by all accounts. Callbacks find their SubscriptionInfo by the SDK subscription
     * object, so events for subscriptions that were already removed are ignored or only logged.
     */
    private val sipPresenceSubscriptionHandler: SipPresenceSubscriptionHandler =
        object : SipPresenceSubscriptionHandler {
            override fun onIncomingPresenceStatusEvent(
                sipPresenceSubscription: SipPresenceSubscription,
                evt: Presence.PresenceEvents.IncomingPresenceStatusEvent
            ) {
                Log.d(
                    "SipBuddyPresenceController",
                    "onIncomingPresenceStatusEvent h:${sipPresenceSubscription.handle()} s:${SdkFieldDecoder.decodePresenceStatus(
                        evt.status
                    )}"
                )
                // All mapping and state updates happen on the executor. The lookup uses equality,
                // so an event that arrives after its entry has been removed is dropped with a
                // warning.
                executor.execute {
                    val subscription =
                        subscriptions.firstOrNull { it.sipPresenceSubscription == sipPresenceSubscription }
                    if (subscription == null) {
                        Log.w(
                            "SipBuddyPresenceController",
                            "Incoming presence status for unrecognized subscription ${sipPresenceSubscription.handle()}"
                        )
                        return@execute
                    }
                    // Statuses the SDK reports as Other or Unknown are parsed again from the raw
                    // XML. That result replaces both the status and the note, so the SDK's note is
                    // discarded on that path even if the XML gives no status.
                    var status = mapPresenceStatus(evt.status, settings)
                    var cust = evt.statusUpdate?.note
                    if (status === EPresenceStatus.Other || status === EPresenceStatus.Unknown) {
                        val mapped = mapOtherPresenceFromXml(evt.xml)
                        status = mapped.first
                        cust = mapped.second
                    }
                    // Unknown right after OnThePhone, Available or Connected is dropped, so a
                    // known state is not overwritten by an event that carries none.
                    // The last kept event from the same buddy decides this.
                    if (status === EPresenceStatus.Unknown && setOf(
                            EPresenceStatus.OnThePhone,
                            EPresenceStatus.Available,
                            EPresenceStatus.Connected
                        ).contains(mLastSipPresenceRecvdByBuddy[subscription.remoteAddress] ?: EPresenceStatus.Unknown)
                    ) {
                        return@execute
                    }
                    // Both fields are written only after the Unknown filter, so a dropped event
                    // never becomes the basis for the next comparison.
                    mLastSipPresenceRecvd = status
                    mLastSipPresenceRecvdByBuddy[subscription.remoteAddress] = status
                    val account = subscription.account
                    val key = SipChatParticipantKey.createFromAccount(account)
                    // A self-subscription event goes to OwnPresenceManager as passive presence.
                    // mOwnPresenceManagerObserver recognises that source and does not publish it
                    // again. The event is still forwarded to observers below like any buddy
                    // update.
                    if (getFeaturePassivePresence() && key == subscription.remoteAddress) {
                        Log.d(
                            "SipBuddyPresenceController",
                            "onIncomingPresenceStatusEvent - incoming self presence, a:${subscription.remoteAddress} acc:${account.identifier}"
                        )
                        // strip cust if equal to presence string
                        if (cust != null && status.stringResource.run { getString(this).lowercase(Locale.getDefault()) } == cust.lowercase(Locale.getDefault())) {
                            // For example, a status of Away with the label "Away" and an incoming
                            // note of "away" leaves an empty note, so a note that only repeats the
                            // status is not shown as custom text.
                            cust = ""
                        }
                        ownPresenceManager.handleIncomingPassivePresence(
                            OwnPresence(
                                status,
                                cust
                            )
                        )
                    }
                    Log.d(
                        "SipBuddyPresenceController",
                        "incoming presence a:${subscription.remoteAddress} s:$status n:$cust acc:${account.identifier}"
                    )
                    val buddyPresence = BuddyPresence(status, cust)
                    mObservers.notifyObservers {
                        it.onRemoteSipEndPresenceChanged(
                            subscription.remoteAddress,
                            buddyPresence
                        )
                    }
                }
            }

            // Handles only incoming subscriptions, where a remote wants to watch this account. A
            // request is rejected with the not-found status unless the SDK account maps to an app
            // account that has IsIMPresence, the remote address contains the account domain, and
            // the address parses into a key.
            override fun onNewPresenceSubscriptionEvent(
                sipPresenceSubscription: SipPresenceSubscription,
                evt: Presence.PresenceEvents.NewPresenceSubscriptionEvent
            ) {
                Log.d(
                    "SipBuddyPresenceController",
                    "onNewPresenceSubscriptionEvent  h:${sipPresenceSubscription.handle()} t:${SdkFieldDecoder.decodeSubscriptionType(
                        evt.subscriptionType
                    )} addr: ${evt.remoteAddress}"
                )
                executor.execute {
                    if (evt.subscriptionType == Presence.SubscriptionType_Incoming) {
                        val api = sipPresenceSubscription.api
                        val account = accounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(api.account))
                        var rejectSubscription = true
                        val status = EStandardSipStatus.SC_NOT_FOUND

                        if (account == null) {
                            Log.w(
                                "SipBuddyPresenceController",
                                "Account not found for SDK account: ${api.account}"
                            )
                        } else if (!account.getBool(EAccountSetting.IsIMPresence)) {
                            Log.w(
                                "SipBuddyPresenceController",
                                "Account ${account.identifier} does not have presence."
                            )
                        } else {
                            val addr = SipAddressUtils.unSipify(evt.remoteAddress)
                            // Substring match, as with the contact filter in sipAccountConnected.
                            if (!addr.contains(account.getStr(EAccountSetting.Domain))) {
                                Log.w(
                                    "SipBuddyPresenceController",
                                    "Domains do not match. $addr vs ${account.getStr(EAccountSetting.Domain)}"
                                )
                            } else {
                                val key = SipChatParticipantKey.tryCreateFromString(addr)
                                if (key == null) {
                                    CrashInDebug.with(
                                        "SipBuddyPresenceController",
                                        "Could not create key: $addr"
                                    )
                                } else {
                                    rejectSubscription = false

                                    val newIncoming =
                                        SubscriptionInfo.Incoming(
                                            account,
                                            key,
                                            sipPresenceSubscription,
                                            true
                                        )

                                    // The entry is added before the accept, so a publishPresence
                                    // running at the same time can already notify this watcher.
                                    subscriptions.add(newIncoming)

                                    // The new watcher receives the last published status and note
                                    // straight away, or Unknown with an empty note if nothing has
                                    // been published yet.
                                    sipPresenceSubscription.accept(
                                        mapPresenceStatus(mLastStatus),
                                        mLastCNote
                                    )
                                    Log.d("SipBuddyPresenceController", "Subscription from $key accepted.")

                                    // Subscribes back to the watcher, so presence is exchanged in
                                    // both directions. sipSubscribe skips this if an outgoing
                                    // subscription to the watcher already exists on this account.
                                    sipSubscribe(account, key)
                                }
                            }
                        }
                        if (rejectSubscription) {
                            sipPresenceSubscription.reject(status.code)
                        }
                    }
                }
            }

            // Only drops the matching entry; observers are not told, and no resubscribe is
            // attempted here. The lookup uses identity, unlike the equality used in
            // onIncomingPresenceStatusEvent.
            override fun onPresenceSubscriptionEndedEvent(
                sipPresenceSubscription: SipPresenceSubscription,
                evt: Presence.PresenceEvents.PresenceSubscriptionEndedEvent
            ) {
                Log.i(
                    "SipBuddyPresenceController",
                    "onPresenceSubscriptionEndedEvent  h:${sipPresenceSubscription.handle()} end reason:${SdkFieldDecoder.decodeSubscriptionEndReason(
                        evt.endReason
                    )} retry time:${evt.retryTime}"
                )
                executor.execute {
                    try {
                        val subscription =
                            subscriptions.firstOrNull { it.sipPresenceSubscription === sipPresenceSubscription }
                        if (subscription != null) {
                            Log.d("SipBuddyPresenceController", "Removing subscription ${subscription.remoteAddress}")
                            subscriptions.remove(subscription)
                        }
                    } catch (e: Exception) {
                        // ignored
                    }
                }
            }

            // Only logged, once on the SDK thread and once more on the executor.
            override fun onPresenceSubscriptionStateChangedEvent(
                sipPresenceSubscription: SipPresenceSubscription,
                evt: Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent
            ) {
                Log.i(
                    "SipBuddyPresenceController",
                    "onPresenceSubscriptionStateChangedEvent  h:${sipPresenceSubscription.handle()} state:${SdkFieldDecoder.decodeSubscriptionState(
                        evt.subscriptionState
                    )}"
                )
                executor.execute {
                    Log.i(
                        "SipBuddyPresenceController",
                        "OnPresenceSubscriptionStateChangedTask h:${sipPresenceSubscription.handle()} state:${SdkFieldDecoder.decodeSubscriptionState(
                            evt.subscriptionState
                        )}"
                    )
                }
            }

            override fun onPresenceReadyToSendEvent(
                subscription: SipPresenceSubscription,
                evt: Presence.PresenceEvents.PresenceReadyToSendEvent
            ) {
                Log.d(
                    "SipBuddyPresenceController",
                    "onPresenceReadyToSendEvent, h:${subscription.handle()}" + evt.xml
                )
            }
        }

		/**
		 * One entry in subscriptions. Outgoing means this account watches remoteAddress; Incoming
		 * means remoteAddress watches this account and receives our status through notify.
		 */
		private sealed class SubscriptionInfo protected constructor(
				val account: Account,
				val remoteAddress: SipChatParticipantKey,
				val sipPresenceSubscription: SipPresenceSubscription
		) {

        class Outgoing(
            account: Account,
            remoteAddress: SipChatParticipantKey,
            sipPresenceSubscription: SipPresenceSubscription
        ) : SubscriptionInfo(account, remoteAddress, sipPresenceSubscription) {}

        /**
         * accepted is read by updateSipSubscriptions so that an incoming subscription is accepted
         * at most once.
         */
        class Incoming(
            account: Account,
            remoteAddress: SipChatParticipantKey,
            sipPresenceSubscription: SipPresenceSubscription,
            accepted: Boolean
        ) : SubscriptionInfo(account, remoteAddress, sipPresenceSubscription) {
            var accepted = false
						init {
                this.accepted = accepted
            }
        }
    }

    /**
     * Gets Unknown with an empty note when an outgoing subscription starts or ends, and the mapped
     * status and note for each incoming event that is kept.
     */
    interface IObserver {
        fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence)
    }

    /**
     * Runs on the executor. The targets are SIP accounts with IsIMPresence whose SIP channel is
     * Registered; the channel state is checked here, not account.state. For each one it computes
     * the note, stores the status and note as the last published values, then publishes through
     * the account's publication if it has one and notifies every incoming watcher on that account.
     */
    private fun publishPresence(ownPresence: OwnPresence) {
        val acctsList = accounts.getAccounts()
        val sipAccts = acctsList
            .filter { it.type === EAccountType.Sip }
            .filter { it.getBool(EAccountSetting.IsIMPresence) }
            .filter { it.getChannelState(ERegistrationChannel.Sip) === ESipRegistrationState.Registered }
        for (acct in sipAccts) {
            Log.d(
                "SipBuddyPresenceController",
                "publishSipPresence " + acct.identifier + " " + ownPresence
            )

            // Recomputed for each account because the DND override below depends on that account's
            // mode. For example, DoNotDisturb on a mode-100 account publishes TELEFONICA_DND_TEXT,
            // while another account publishes the sanitized note.
            var custNote = OwnPresenceManager.sanitizeCustomNoteForPublishing(ownPresence, settings)

            if ((acct.getInt(EAccountSetting.GenbandPresenceMode) ==
                        Telefonica.GENBAND_PRESENCE_MODE_TELEFONICA ||
                        acct.getInt(EAccountSetting.GenbandPresenceMode) ==
                        Telefonica.GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE) &&
                ownPresence.status === EPresenceStatus.DoNotDisturb
            ) {
                custNote = Telefonica.TELEFONICA_DND_TEXT
            }

            // Inside the loop, so with several accounts mLastCNote ends up as the last account's
            // note, and that note is what later watchers are accepted with.
            mLastStatus = ownPresence.status
            val status = mapPresenceStatus(mLastStatus)
            mLastCNote = custNote

            publications[acct]?.also { pub ->
                Log.i("SipBuddyPresenceController", "PublishPresence publish status = $status")
                pub.publish(status, mLastCNote)
            }
            subscriptions
                .filterIsInstance<SubscriptionInfo.Incoming>()
                .filter { acct == it.account }
                .forEach { info ->
                    info.sipPresenceSubscription.notify(status, mLastCNote)
                }
        }
    }

    /**
     * Fallback parser for statuses the SDK could not map. A non-empty rpid:other value wins: if it
     * equals the be-right-back label, ignoring case, the status is BeRightBack with no note. With
     * FeatureGenband on, for example, rpid:other "Lunch" with basic "closed" gives DoNotDisturb
     * with note "Lunch". Without rpid:other, a document containing a tuple maps basic open to
     * Available and closed to Away. Anything else stays Unknown with an empty note.
     */
    private fun mapOtherPresenceFromXml(xml: String): Pair<EPresenceStatus, String> {
        var presenceStatus = EPresenceStatus.Unknown
        var cNote = ""
        val otherText = findTagValueInXml(xml, "rpid:other")
        if (!otherText.isNullOrEmpty()) {
            if (otherText.equals(getString(R.string.pr_status_be_right_back), ignoreCase = true)) {
                presenceStatus = EPresenceStatus.BeRightBack
            } else if (settings.getBool (ESetting.FeatureGenband)) {
                // the note text is kept only when the <basic> tag gives a status
                val statusText = findTagValueInXml(xml, "basic")
                if (statusText.equals("open", ignoreCase = true)) {
                    presenceStatus = EPresenceStatus.Away
                    cNote = otherText
                } else if (statusText.equals("closed", ignoreCase = true)) {
                    presenceStatus = EPresenceStatus.DoNotDisturb
                    cNote = otherText
                }
            }
        } else if (xml.contains("<tuple")) {
            val statusText = findTagValueInXml(xml, "basic")
            if (!statusText.isNullOrEmpty()) {
                if (statusText.equals("open", ignoreCase = true)) {
                    presenceStatus = EPresenceStatus.Available
                } else if (statusText.equals("closed", ignoreCase = true)) {
                    presenceStatus = EPresenceStatus.Away
                }
            }
        }
        return Pair(presenceStatus, cNote)
    }

    /**
     * Lets callers attach IObserver listeners to buddy presence changes.
     */
    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers
}
