/*
 * Registration changes drive the flow: onStateChanged calls follow or unfollow, which attach or
 * detach one shared handler on an account's SDK presence API and record that account in
 * watchedAccounts. When a watcher subscribes, the handler maps the SDK account back to the app
 * account through that map and posts a buddy request whose answer callback keeps the subscription,
 * so respond can reach it once the user decides. All access to watchedAccounts goes through the
 * synchronized follow, unfollow and accountOf.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPresenceApi
import com.counterpath.sdk.SipPresenceSubscription
import com.counterpath.sdk.handler.SipPresenceSubscriptionHandler
import com.counterpath.sdk.pb.Presence
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils

/**
 * Watches who subscribes to the presence of the Genband accounts (SIP accounts with a Genband
 * presence list) and turns each such watcher into a buddy request, answered from the request list:
 * approving accepts the subscription, ShowOffline accepts it with the user shown as not available,
 * declining rejects it. Accounts with IM presence on are left to SipBuddyPresenceController,
 * which accepts their watchers itself.
 */
class PresenceWatcherSubsClient private constructor(
    private val sipStackManager: SipStackManager,
    private val accounts: IAccounts,
    private val buddyRequests: BuddyRequests
) : IAccountsStateObserver {

    /** The SDK accounts whose presence API has [handler] attached. */
    private val watchedAccounts = HashMap<String, SipAccount>()

    /**
     * A single handler serves every followed account, so accountOf has to tell them apart.
     */
    private val handler = object : SipPresenceSubscriptionHandler {
        override fun onNewPresenceSubscriptionEvent(
            subscription: SipPresenceSubscription,
            event: Presence.PresenceEvents.NewPresenceSubscriptionEvent
        ) {
            // Only subscriptions from others to this user's presence are watchers; the app's own
            // outgoing subscriptions are skipped.
            if (event.subscriptionType != Presence.SubscriptionType_Incoming) return
            // Null when the SDK account is no longer followed, for example after an unfollow raced
            // with the event.
            val account = accountOf(subscription.api.account) ?: return
            // The settings are read again at event time, so switching IM presence on after follow
            // stops new requests here.
            if (!handlesWatchers(account)) return
            val address = SipAddressUtils.unSipify(event.remoteAddress)
            val request = BuddyRequest(address, address.substringBefore('@'), account.identifier)
            Log.d(TAG, "Watcher $address asks for the presence of ${account.identifier}")
            // The subscription stays pending until the request list calls back with the user's
            // answer.
            buddyRequests.addGenbandRequest(request) { answer -> respond(subscription, answer) }
        }

        override fun onIncomingPresenceStatusEvent(
            subscription: SipPresenceSubscription,
            event: Presence.PresenceEvents.IncomingPresenceStatusEvent
        ) = Unit // Statuses of watched buddies are SipBuddyPresenceController's.

        override fun onPresenceSubscriptionEndedEvent(
            subscription: SipPresenceSubscription,
            event: Presence.PresenceEvents.PresenceSubscriptionEndedEvent
        ) {
            Log.d(TAG, "Subscription $subscription ended, reason ${event.endReason}")
        }

        override fun onPresenceSubscriptionStateChangedEvent(
            subscription: SipPresenceSubscription,
            event: Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent
        ) = Unit

        override fun onPresenceReadyToSendEvent(
            subscription: SipPresenceSubscription,
            event: Presence.PresenceEvents.PresenceReadyToSendEvent
        ) = Unit
    }

    /**
     * The observer is attached before the scan, so an account that registers during the scan still
     * gets followed. The duplicate check in follow makes a second follow of the same account do
     * nothing.
     */
    init {
        accounts.attachStateObserver(this)
        accounts.accounts.filter { it.state == ERegistrationState.Registered }.forEach { follow(it) }
    }

    /**
     * Every state except Registered unfollows; for an account that was never followed, unfollow
     * returns at once.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
        if (state == ERegistrationState.Registered) follow(account) else unfollow(account)
    }

    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) = Unit

    private fun handlesWatchers(account: Account): Boolean =
        account.type == EAccountType.Sip &&
            account.getStr(EAccountSetting.GenbandPresenceListUri).isNotEmpty() &&
            !account.getBool(EAccountSetting.IsIMPresence)

    /**
     * The SDK account is kept by identifier so that unfollow detaches from the same object even if
     * the app account later points elsewhere.
     */
    @Synchronized
    private fun follow(account: Account) {
        if (!handlesWatchers(account) || watchedAccounts.containsKey(account.identifier)) return
        // Falls back to the stack's account under the same nickname; if neither exists, the
        // account is not followed.
        val sdkAccount = account.sdkSipAccount ?: sipStackManager.getSipAccount(account.nickname) ?: return
        SipPresenceApi.get(sdkAccount)?.addSubscriptionHandler(handler)
        watchedAccounts[account.identifier] = sdkAccount
    }

    @Synchronized
    private fun unfollow(account: Account) {
        val sdkAccount = watchedAccounts.remove(account.identifier) ?: return
        SipPresenceApi.get(sdkAccount)?.removeSubscriptionHandler(handler)
    }

    @Synchronized
    private fun accountOf(sdkAccount: SipAccount): Account? {
        // Linear scan comparing by identity, then resolving the identifier to the app's current
        // Account, which may be null if that account is gone.
        val identifier = watchedAccounts.entries.firstOrNull { it.value === sdkAccount }?.key ?: return null
        return accounts.getAccount(identifier)
    }

    private fun respond(subscription: SipPresenceSubscription, answer: BuddyRequest.EGenbandResponseType) {
        when (answer) {
            // Both approve answers accept with Available; adding the watcher as a buddy is not
            // handled here.
            BuddyRequest.EGenbandResponseType.Approve,
            BuddyRequest.EGenbandResponseType.ApproveAndAdd ->
                subscription.accept(Presence.PresenceStatus_Available, "")
            BuddyRequest.EGenbandResponseType.ShowOffline ->
                subscription.accept(Presence.PresenceStatus_NotAvailable, "")
            BuddyRequest.EGenbandResponseType.Decline ->
                subscription.reject(EStandardSipStatus.SC_DECLINE.code)
        }
    }

    companion object {
        private const val TAG = "PresenceWatcherSubsClient"

        /**
         * Volatile so that the unlocked first read in getInstance sees a fully built client.
         * Arguments passed after the first call are ignored.
         */
        @Volatile
        private var instance: PresenceWatcherSubsClient? = null

        /** The one client; the first call makes it with these collaborators. */
        @JvmStatic
        fun getInstance(sipStackManager: SipStackManager, accounts: IAccounts, buddyRequests: BuddyRequests): PresenceWatcherSubsClient =
            instance ?: synchronized(this) {
                instance ?: PresenceWatcherSubsClient(sipStackManager, accounts, buddyRequests).also { instance = it }
            }
    }
}
