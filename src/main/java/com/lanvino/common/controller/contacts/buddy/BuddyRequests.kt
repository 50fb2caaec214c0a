package com.lanvino.common.controller.contacts.buddy

import android.app.Application

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.ConcurrentHashMap

/**
 * The pending requests of people who want to see the user's presence: the XMPP subscription
 * requests (from the XMPP buddies) and the Genband (SOPI) watcher requests handed in by the SIP
 * presence client, with how many there are and how many arrived since the last count.
 *
 * XMPP requests count only while IM presence is on, and are answered only on a registered
 * account; Genband requests are dropped when the user logs out of provisioning.
 */
class BuddyRequests(
    private val application: Application,
    private val settings: ISettingsReader<ESetting>,
    private val xmppBuddiesSource: () -> XmppBuddies,
    private val accounts: IAccounts,
    private val provisioning: IProvisioning
) {
    /** [newRequests]: arrived since the previous count; [allRequests]: all pending. */
    data class RequestCount(val newRequests: Int, val allRequests: Int)

    private val xmppBuddies: XmppBuddies by lazy { xmppBuddiesSource() }
    private val genbandRequests = ConcurrentHashMap<BuddyRequest, (BuddyRequest.EGenbandResponseType) -> Unit>()
    private val lock = Any()
    private var lastRequests: Set<BuddyRequest> = emptySet()
    private val countSubject = BehaviorSubject.createDefault(RequestCount(0, 0))
    private val mObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()
    private var xmppChanges: Disposable? = null

    private val provisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (provisioning.loginState == EProvisioningState.LoggedOut && genbandRequests.isNotEmpty()) {
                genbandRequests.clear()
                recount()
            }
        }

        override fun onProvisioningError(error: ProvisioningError) {
            // A failed log-in leaves the user as they were, and so their requests.
            Log.d(TAG, "Provisioning error $error, requests kept")
        }
    }

    init {
        provisioning.attachObserver(provisioningObserver)
    }

    /** Emits the count at subscription and on every change; the XMPP requests are followed from the first subscription. */
    val requestCountObservable: Observable<RequestCount>
        get() = countSubject.doOnSubscribe { followXmppRequests() }

    val buddyRequestNumberObservable: IObservable<IBuddyRequestNumberObserver>
        get() = mObservable.also { followXmppRequests() }

    /** A snapshot: XMPP requests first, then Genband ones. */
    val buddyRequestsList: MutableList<BuddyRequest>
        get() = (xmppRequests() + genbandRequests.keys).toMutableList()

    /** Called by the SIP presence client when a Genband watcher asks to see the user's presence; [respond] sends the answer. */
    fun addGenbandRequest(request: BuddyRequest, respond: (BuddyRequest.EGenbandResponseType) -> Unit) {
        genbandRequests[request] = respond
        recount()
    }

    /** Sends the answer for a Genband request (an XMPP request is accepted, or declined with Decline). */
    fun handleGenbandResponse(request: BuddyRequest, responseType: BuddyRequest.EGenbandResponseType) {
        val respond = genbandRequests.remove(request)
        when {
            respond != null -> respond(responseType)
            responseType == BuddyRequest.EGenbandResponseType.Decline -> decline(request)
            else -> accept(request)
        }
        recount()
    }

    fun acceptAllBuddyRequests() {
        xmppRequests().forEach { accept(it) }
        genbandRequests.keys.toList().forEach { request ->
            genbandRequests.remove(request)?.invoke(BuddyRequest.EGenbandResponseType.Approve)
        }
        recount()
    }

    fun declineAllBuddyRequests() {
        xmppRequests().forEach { decline(it) }
        genbandRequests.keys.toList().forEach { request ->
            genbandRequests.remove(request)?.invoke(BuddyRequest.EGenbandResponseType.Decline)
        }
        recount()
    }

    fun shutdown() {
        provisioning.detachObserver(provisioningObserver)
        synchronized(lock) { xmppChanges?.dispose() }
    }

    private fun accept(request: BuddyRequest) {
        // An account that is not registered cannot answer: the request stays.
        if (accounts.getAccount(request.accountIdentifier)?.state != ERegistrationState.Registered) {
            return Log.w(TAG, "Account ${request.accountIdentifier} not registered, request of ${request.uri} kept")
        }
        xmppBuddies.acceptSubscriptionRequest(request)
    }

    private fun decline(request: BuddyRequest) = xmppBuddies.declineSubscriptionRequest(request)

    private fun xmppRequests(): List<BuddyRequest> =
        if (settings.getBool(ESetting.ImPresence)) xmppBuddies.subscriptionRequests else emptyList()

    private fun followXmppRequests() {
        synchronized(lock) {
            if (xmppChanges != null) return
            xmppChanges = xmppBuddies.subscriptionRequestsChanged.subscribe({ recount() }, { Log.e(TAG, it) })
        }
        recount()
    }

    private fun recount() {
        val count = synchronized(lock) {
            val current = buddyRequestsList.toSet()
            val arrived = current.count { it !in lastRequests }
            lastRequests = current
            RequestCount(arrived, current.size)
        }
        Log.d(TAG, "Buddy requests of ${application.packageName}: $count")
        countSubject.onNext(count)
        mObservable.notifyObservers { it.onBuddyRequestNumberChanged(count.newRequests, count.allRequests) }
    }

    companion object {
        private const val TAG = "BuddyRequests"
    }
}
