package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.common.xmpp.XmppVCardEventAggregator

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Builds the XMPP buddies as BriaGraph wires them. The address book is not read by the XMPP list
 * (roster entries carry their own names and vCards), so [contactsApi] is taken and left alone.
 */
@Suppress("UNUSED_PARAMETER", "FunctionName")
fun XmppBuddies(
    rosterEvents: () -> XmppRosterEventAggregator,
    vCardEvents: () -> XmppVCardEventAggregator,
    buddyComparator: () -> BuddyComparator,
    contactsApi: () -> ContactsApiImpl
): XmppBuddies = XmppBuddiesImpl(rosterEvents(), vCardEvents(), buddyComparator)

/**
 * The roster of every XMPP account, kept from the roster aggregator's events: a buddy per roster
 * item, its presence from presence events (the status the contact published, with the note it
 * sent; offline once it goes), its name from the roster item and the last vCard fetched. The roster, vCard
 * and subscription calls go to the SDK objects of the account's last event.
 */
class XmppBuddiesImpl(
    private val rosterEvents: XmppRosterEventAggregator,
    private val vCardEvents: XmppVCardEventAggregator,
    private val buddyComparator: () -> BuddyComparator
) : XmppBuddies {

    private val buddies = ConcurrentHashMap<XmppChatParticipantKey, XmppBuddy>()
    private val selves = ConcurrentHashMap<String, XmppBuddy>()
    private val sdks = ConcurrentHashMap<String, XmppSdk>()
    private val requestAccounts = ConcurrentHashMap.newKeySet<String>()
    private val mObservable = SyncObservableDelegate<XmppBuddies.IObserver>()
    private val listProcessor = PublishProcessor.create<GenericSignal>().toSerialized()
    private val presenceProcessor = PublishProcessor.create<Any>().toSerialized()
    private val requestsProcessor = PublishProcessor.create<String>().toSerialized()
    private val subscriptions = CompositeDisposable()

    init {
        subscriptions.add(rosterEvents.rosterUpdates.subscribe({ onRosterUpdate(it) }, { Log.e(TAG, it) }))
        subscriptions.add(rosterEvents.presenceUpdates.subscribe({ onPresence(it) }, { Log.e(TAG, it) }))
        subscriptions.add(vCardEvents.vCardsFetched.subscribe({ onVCard(it) }, { Log.e(TAG, it) }))
        subscriptions.add(rosterEvents.subscriptionRequests.subscribe({
            sdks[it.accountIdentifier] = it.xmppSdk
            requestAccounts += it.accountIdentifier
            requestsProcessor.onNext(it.accountIdentifier)
        }, { Log.e(TAG, it) }))
    }

    fun shutdown() = subscriptions.dispose()

    override fun getObservable(): IObservable<XmppBuddies.IObserver> = mObservable

    override fun getAllBuddies(): Collection<XmppBuddy> = buddies.values.sortedWith(buddyComparator())

    override fun getSelfInfos(): Collection<XmppBuddy> = selves.values.toList()

    override fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? = buddies[key]

    override fun getXmppBuddyByDisplayName(displayName: String): XmppBuddy? =
        allBuddies.firstOrNull { it.displayName == displayName }

    /** Like SipBuddies: the 10 ms debounce turns a burst of changes into one snapshot. */
    override fun getBuddiesFlowable(): Flowable<Collection<XmppBuddy>> =
        listProcessor.mergeWith(presenceProcessor.map { GenericSignal })
            .startWith(GenericSignal)
            .debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { allBuddies }

    override fun getBuddyPresenceChangedFlowable(): Flowable<Any> = presenceProcessor

    override fun removeBuddy(buddy: XmppBuddy) {
        // The roster update that follows takes the buddy off the list.
        rosterOf(buddy.key.accountIdentifier)?.removeRosterItem(buddy.key.jid.rawValue)
            ?: Log.w(TAG, "No roster to remove ${buddy.key} from")
    }

    override fun addBuddy(key: XmppChatParticipantKey, displayName: String): Boolean {
        // The roster update that follows puts the buddy on the list.
        val roster = rosterOf(key.accountIdentifier) ?: return false
        roster.addRosterItem(key.jid.rawValue, displayName)
        return true
    }

    override fun editBuddyName(buddy: XmppBuddy, displayName: String) {
        // Adding an item that is in the roster already renames it.
        rosterOf(buddy.key.accountIdentifier)?.addRosterItem(buddy.key.jid.rawValue, displayName)
            ?: Log.w(TAG, "No roster to rename ${buddy.key} in")
    }

    override fun fetchVCard(key: XmppChatParticipantKey) {
        sdks[key.accountIdentifier]?.xmppVCard?.fetchVCard(key.jid.rawValue)
            ?: Log.w(TAG, "No vCard API to fetch $key with")
    }

    override fun requestPresenceAuthorization(buddy: XmppBuddy): Boolean {
        // Adding the item again sends the subscription request again.
        val roster = rosterOf(buddy.key.accountIdentifier) ?: return false
        roster.addRosterItem(buddy.key.jid.rawValue, buddy.displayName)
        return true
    }

    override fun getSubscriptionRequests(): List<BuddyRequest> = requestAccounts.flatMap { account ->
        rosterEvents.pendingRequestsOf(account).map {
            BuddyRequest(it.jid.rawValue, vCardEvents.fullNameOf(account, it.jid) ?: it.jid.rawValue, account)
        }
    }

    override fun getSubscriptionRequestsChanged(): Flowable<String> = requestsProcessor

    override fun acceptSubscriptionRequest(request: BuddyRequest): Boolean {
        val jid = BareJid.from(request.uri) ?: return false
        // The request stays pending until it can be answered on a connected account.
        val roster = rosterOf(request.accountIdentifier) ?: return false
        roster.addRosterItem(jid.rawValue, request.displayName)
        answered(request.accountIdentifier, jid)
        return true
    }

    override fun declineSubscriptionRequest(request: BuddyRequest) {
        BareJid.from(request.uri)?.let { answered(request.accountIdentifier, it) }
    }

    private fun answered(accountIdentifier: String, jid: BareJid) {
        rosterEvents.requestAnswered(accountIdentifier, jid)
        requestsProcessor.onNext(accountIdentifier)
    }

    /** The roster of a connected account, or null. */
    private fun rosterOf(accountIdentifier: String) =
        sdks[accountIdentifier]?.takeIf { it.xmppAccount?.isConnected == true }?.xmppRoster

    private fun onRosterUpdate(update: XmppRosterEventAggregator.RosterUpdate) {
        val account = update.accountIdentifier
        sdks[account] = update.xmppSdk
        update.xmppSdk.xmppAccount?.bareJid?.let { BareJid.from(it) }?.let { own ->
            selves.getOrPut(account) { XmppBuddy(XmppChatParticipantKey(account, own)) }.apply {
                setImAddress(own.rawValue)
                vCardEvents.fullNameOf(account, own)?.let { setVCard(VCard(formattedName = it)) }
            }
        }
        // The aggregator has applied the update: its roster of the account is the new list.
        val current = rosterEvents.rosterOf(account).mapNotNull { item ->
            BareJid.from(item.address)?.let { jid ->
                val key = XmppChatParticipantKey(account, jid)
                buddies.getOrPut(key) { XmppBuddy(key) }.apply {
                    setImAddress(jid.rawValue)
                    setDisplayName(item.displayName)
                    vCardEvents.fullNameOf(account, jid)?.let { setVCard(VCard(formattedName = it)) }
                }.key
            }
        }.toSet()
        val removed = buddies.filterKeys { it.accountIdentifier == account && it !in current }.values
        removed.forEach { buddy ->
            buddies.remove(buddy.key)
            mObservable.notifyObservers { it.onBuddyRemoved(buddy) }
        }
        listChanged()
    }

    private fun onPresence(update: XmppRosterEventAggregator.PresenceUpdate) {
        val buddy = buddies[XmppChatParticipantKey(update.accountIdentifier, update.jid)] ?: return
        buddy.setPresence(BuddyPresence(ImpsUtils.getXmppUIPresenceStatusFromSDKCannedStatus(update.cannedPresence), update.note))
        mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
        presenceProcessor.onNext(buddy)
    }

    private fun onVCard(fetched: XmppVCardEventAggregator.VCardFetched) {
        val key = XmppChatParticipantKey(fetched.accountIdentifier, fetched.jid)
        val vCard = if (fetched.fullName.isBlank()) VCard.empty else VCard(formattedName = fetched.fullName)
        val buddy = buddies[key] ?: selves[fetched.accountIdentifier]?.takeIf { it.key == key } ?: return
        buddy.setVCard(vCard)
        listChanged()
    }

    private fun listChanged() {
        mObservable.notifyObservers { it.onBuddyListUpdated() }
        listProcessor.onNext(GenericSignal)
    }

    companion object {
        private const val TAG = "XmppBuddies"
    }
}
