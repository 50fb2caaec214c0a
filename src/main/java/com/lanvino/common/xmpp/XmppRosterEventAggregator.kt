package com.lanvino.common.xmpp

import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.notification.NotificationBuddyRequest
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Gathers the roster events of every XMPP account (from the SDK and from the JSON proxy channel)
 * into streams tagged with the account, and keeps each account's current roster so a consumer
 * that starts late (buddy lists, buddy requests) can read it. An account's roster and pending
 * requests are dropped when its XMPP channel unregisters.
 *
 * The tracker and the notification are given lazily because they are built from objects that
 * themselves listen here.
 */
class XmppRosterEventAggregator(
        private val registrationStateTracker: () -> AccountRegistrationStateTracker,
        private val buddyRequestNotification: () -> NotificationBuddyRequest
) {

    /** A change of one account's roster; a full update replaces the whole roster with [added]. */
    data class RosterUpdate(val accountIdentifier: String, val xmppSdk: XmppSdk, val fullUpdate: Boolean,
                            val added: List<Xmpproster.RosterItem>, val removed: List<Xmpproster.RosterItem>)

    /** A roster contact's presence changed; [note] is the status text it sent. */
    data class PresenceUpdate(val accountIdentifier: String, val xmppSdk: XmppSdk, val jid: BareJid, val note: String, val cannedPresence: Int)

    /** [jid] asks to see this account's presence. */
    data class SubscriptionRequest(val accountIdentifier: String, val xmppSdk: XmppSdk, val jid: BareJid, val text: String)

    data class RosterError(val accountIdentifier: String, val address: String, val text: String)

    private val lock = Any()
    private val rosters = HashMap<String, LinkedHashMap<BareJid, Xmpproster.RosterItem>>()
    private val pendingRequests = HashMap<String, LinkedHashMap<BareJid, SubscriptionRequest>>()
    private var unregisterWatch: Disposable? = null
    private var notificationStarted = false

    private val rosterSubject = PublishSubject.create<RosterUpdate>().toSerialized()
    private val presenceSubject = PublishSubject.create<PresenceUpdate>().toSerialized()
    private val requestSubject = PublishSubject.create<SubscriptionRequest>().toSerialized()
    private val errorSubject = PublishSubject.create<RosterError>().toSerialized()

    val rosterUpdates: Observable<RosterUpdate> = rosterSubject.hide()
    val presenceUpdates: Observable<PresenceUpdate> = presenceSubject.hide()
    val subscriptionRequests: Observable<SubscriptionRequest> = requestSubject.hide()
    val errors: Observable<RosterError> = errorSubject.hide()

    /** The account's roster as last reported, in the order the items came. */
    fun rosterOf(accountIdentifier: String): List<Xmpproster.RosterItem> =
            synchronized(lock) { rosters[accountIdentifier]?.values?.toList() ?: emptyList() }

    /** Subscription requests of the account not answered yet (see [requestAnswered]). */
    fun pendingRequestsOf(accountIdentifier: String): List<SubscriptionRequest> =
            synchronized(lock) { pendingRequests[accountIdentifier]?.values?.toList() ?: emptyList() }

    /** The request of [jid] was accepted or declined; it is no longer pending. */
    fun requestAnswered(accountIdentifier: String, jid: BareJid) {
        synchronized(lock) { pendingRequests[accountIdentifier]?.remove(jid) }
    }

    fun onXmppRosterUpdateEvent(accountIdentifier: String, xmppSdk: XmppSdk, msg: XmppRosterEvents.XmppRosterUpdateEvent) {
        applyUpdate(RosterUpdate(accountIdentifier, xmppSdk, msg.fullUpdate, msg.itemsAddedList, msg.itemsRemovedList))
    }

    /** The JSON proxy channel sends the whole roster each time. */
    fun onRosterStateFromProxyChannel(accountIdentifier: String, xmppSdk: XmppSdk, rosterItems: List<Xmpproster.RosterItem>) {
        applyUpdate(RosterUpdate(accountIdentifier, xmppSdk, true, rosterItems, emptyList()))
    }

    fun onXmppRosterPresenceEvent(accountIdentifier: String, xmppSdk: XmppSdk, msg: XmppRosterEvents.XmppRosterPresenceEvent) {
        val jid = BareJid.from(msg.address) ?: return Log.w(TAG, "Presence from a bad address: ${msg.address}")
        presenceSubject.onNext(PresenceUpdate(accountIdentifier, xmppSdk, jid, msg.text, msg.cannedPresence))
    }

    fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, xmppSdk: XmppSdk,
                                             msg: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
        val jid = BareJid.from(msg.address) ?: return Log.w(TAG, "Subscription request from a bad address: ${msg.address}")
        val request = SubscriptionRequest(accountIdentifier, xmppSdk, jid, msg.text)
        val startNotification = synchronized(lock) {
            watchUnregistrations()
            pendingRequests.getOrPut(accountIdentifier) { LinkedHashMap() }[jid] = request
            val first = !notificationStarted
            notificationStarted = true
            first
        }
        requestSubject.onNext(request)
        // The buddy request notification follows the request count from the first request on.
        if (startNotification) buddyRequestNotification().trackBuddyRequests()
    }

    fun onXmppRosterErrorEvent(accountIdentifier: String, xmppSdk: XmppSdk, msg: XmppRosterEvents.XmppRosterErrorEvent) {
        Log.w(TAG, "Roster error on $accountIdentifier (${xmppSdk.xmppAccount}): ${msg.address} ${msg.text}")
        errorSubject.onNext(RosterError(accountIdentifier, msg.address, msg.text))
    }

    private fun applyUpdate(update: RosterUpdate) {
        synchronized(lock) {
            watchUnregistrations()
            val roster = rosters.getOrPut(update.accountIdentifier) { LinkedHashMap() }
            if (update.fullUpdate) roster.clear()
            update.removed.forEach { item -> BareJid.from(item.address)?.let { roster.remove(it) } }
            update.added.forEach { item -> BareJid.from(item.address)?.let { roster[it] = item } }
        }
        rosterSubject.onNext(update)
    }

    /** Called under [lock]; subscribes once, on the first event, when the tracker can be built. */
    private fun watchUnregistrations() {
        if (unregisterWatch != null) return
        unregisterWatch = registrationStateTracker().xmppChannelObservable
                .filter { it.state == EXmppRegistrationState.Unregistered }
                .subscribe({ forget(it.account.identifier) }, { Log.e(TAG, "Registration tracking failed", it) })
    }

    private fun forget(accountIdentifier: String) {
        synchronized(lock) {
            rosters.remove(accountIdentifier)
            pendingRequests.remove(accountIdentifier)
        }
    }

    companion object {
        private const val TAG = "XmppRosterEventAggregator"
    }
}
