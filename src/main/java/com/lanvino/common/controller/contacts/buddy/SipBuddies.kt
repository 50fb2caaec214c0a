/*
 * Keeps an in-memory map from SIP chat participant keys to buddies built from stored contact
 * extensions, and republishes every change through a synchronous observer list and through Rx
 * flowables. At construction it combines the IM-presence-enabled flag, the read-contacts
 * permission, contacts API changes and contacts DB changes, and after a 100 ms debounce each
 * emission rebuilds the map on the computation scheduler. Presence updates from the presence
 * controller are applied to each buddy under the matching key. shutdown detaches the presence
 * observer and stops the reload subscription.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.getBitmapFromContactPhotoUriOnBackgroundThread
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SipBuddies(
    private val context: Context,
    private val messagingAndPresence: MessagingAndPresence,
    private val presenceController: SipBuddyPresenceController,
    private val contactsApi: ContactsApiImpl,
    private val contactsDB: ContactsDB,
    private val permissionsObservable: PermissionsObservable,
    private val getContactById: (id: String) -> Contact?
) {
    companion object {
        private const val TAG = "SipBuddies"
    }

    /**
     * One key can hold several buddies when more than one contact lists the same extension;
     * reloads store CopyOnWriteArrayList values so readers can iterate while the map is replaced.
     */
    private val mSipBuddyMap = ConcurrentHashMap<SipChatParticipantKey, MutableCollection<SipBuddy>>()
    private val mObservable = SyncObservableDelegate<SipBuddies.IObserver>()
    /**
     * Serialized because onNext is reached from the reload thread, from presence callbacks and
     * from removeBuddy callers, possibly at the same time.
     */
    private val buddyListUpdatedRxProcessor = PublishProcessor.create<GenericSignal>().toSerialized()
    private val buddyPresenceChangedRxProcessor = PublishProcessor.create<SipBuddy>().toSerialized()
    private val mPresenceCtrlObserver = object : SipBuddyPresenceController.IObserver {
        override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
            // Keys with no buddies are ignored. Each buddy gets the presence first, then sync
            // observers are told, then Rx subscribers.
            mSipBuddyMap[sipChatParticipantKey]?.let {
                it.forEach { sipBuddy ->
                    sipBuddy.setPresence(presence)
                    mObservable.notifyObservers { observer -> observer.onBuddyPresenceChanged(sipBuddy) }
                    buddyPresenceChangedRxProcessor.onNext(sipBuddy)
                }
            }
        }
    }
    private val loadSipBuddiesDisposable: Disposable

    init {
        presenceController.observable.attachWeakObserver(mPresenceCtrlObserver)
        val imPresenceStatesObservable = messagingAndPresence.isEnabledObservable().toFlowable(BackpressureStrategy.LATEST)
        val readContactsObservable = permissionsObservable.readContacts
        // Seeded with startWith so a load can run at startup without waiting for a first contacts
        // or DB change.
        val contactsApiObservable = contactsApi.observable.toFlowable(BackpressureStrategy.LATEST).startWith(Uri.EMPTY)
        val contactsDbChangesObservable = contactsDB.getFlowableChanges().startWith(GenericSignal)
        // The two change streams only trigger reloads; just the enabled flag and the permission
        // are destructured. The debounce turns, for example, a permission grant and a DB change 40
        // ms apart into one reload.
        loadSipBuddiesDisposable = combineLatest(
            imPresenceStatesObservable,
            readContactsObservable,
            contactsApiObservable,
            contactsDbChangesObservable)
            .onBackpressureLatest()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(Schedulers.computation())
            .subscribe({ (imPresenceEnabled, readContactsPermissionGranted) ->
                loadSipBuddiesFromDB(imPresenceEnabled, readContactsPermissionGranted)
            }, {
                // Errors are only logged, and in Rx an error ends the subscription, so no later
                // reloads happen after one.
                Log.e(TAG, it)
            })
    }

    fun shutdown() {
        presenceController.observable.detachObserver(mPresenceCtrlObserver)
        loadSipBuddiesDisposable.dispose()
    }

    val observable: IObservable<SipBuddies.IObserver> get() = mObservable
    /**
     * Flattens a fresh snapshot on every access, so callers get a stable collection that later
     * reloads do not change.
     */
    val allBuddies: Collection<SipBuddy> get() = mSipBuddyMap.values.flatten()

    fun getBuddy(key: SipChatParticipantKey): SipBuddy? {
        // Sorts ascending by presence status, so lastOrNull returns the buddy whose status is
        // greatest in its comparable order; null if the key is unknown.
        return mSipBuddyMap[key]?.sortedBy { it.presence.status }?.lastOrNull()
    }

    fun getSipBuddyByContactId(contactId: String): Optional<SipBuddy> {
        // Linear scan over all buddies; the first buddy with that contact id wins.
        if (TextUtils.isEmpty(contactId)) return Optional.missing() else return Optional.fromNullable(allBuddies.firstOrNull {
            it.contactId == contactId
        })
    }

    fun findByRemoteAddress(remoteAddress: String?): SipBuddy? {
        return if (remoteAddress.isNullOrEmpty()) {
            null
        } else allBuddies.firstOrNull {
            // Prefix match, so "alice" matches a buddy whose address is "alice@host"; the first
            // match in map iteration order is returned.
            it.imAddress?.startsWith(remoteAddress!!) == true
        }
    }

    fun removeBuddy(sipBuddy: SipBuddy?) {
        // A null buddy is reported through CrashInDebug, and the method then returns without
        // changing anything.
        sipBuddy ?: CrashInDebug.with(TAG, "Sip buddy is null.").let { return }
        presenceController.cancelAllSipSubscriptions(sipBuddy.key)
        // Removes the whole list for the key, including any other buddies sharing it, while the DB
        // call is given only this buddy's contact id.
        mSipBuddyMap -= sipBuddy.key
        contactsDB.deleteExtension(sipBuddy.contactId)
        mObservable.notifyObservers { observer -> observer.onBuddyRemoved(sipBuddy) }
        buddyListUpdatedRxProcessor.onNext(GenericSignal)
    }

    /**
     * Both flags must be true to build buddies; otherwise the map is emptied. Both branches notify
     * sync observers and then Rx subscribers, so the UI always learns of the outcome.
     */
    private fun loadSipBuddiesFromDB(imPresenceEnabled: Boolean, readContactsPermissionGranted: Boolean) {
        Log.d(TAG, "loadSipBuddiesFromDB called")
        if (imPresenceEnabled && readContactsPermissionGranted) {
            // Rows whose domain or number can't be parsed into a key, or whose contact id resolves
            // to no contact, are logged and skipped.
            contactsDB.allExtensionsData.mapNotNull { contactExtensionData ->
                val sipExtension = Server.tryCreateFromString(contactExtensionData.domain)
                val key = SipChatParticipantKey.tryCreateFromServerAndUsername(sipExtension, contactExtensionData.number)

                if (key == null) {
                    Log.e(TAG, "Could not parse $contactExtensionData")
                    return@mapNotNull null
                }

                val contact = getContactById(contactExtensionData.contactId)
                if (contact == null) {
                    Log.w(TAG, "Could not find contact for id: ${contactExtensionData.contactId}")
                    return@mapNotNull null
                }

                (mSipBuddyMap[key]?.firstOrNull { it.contactId == contact.id } ?: SipBuddy(key).also { buddy ->
                    val mapBuddies = mSipBuddyMap[key]
                    // An existing buddy with the same key and contact id is reused, so its
                    // presence carries over. A new one copies the first known presence of any
                    // buddy already under that key; for example, a second contact added for an
                    // extension that is Online starts Online instead of Unknown.
                    val foundSipBuddyWithKnownPresence = mapBuddies?.filter {
                        it.key == key
                    }?.map {
                        it.presence
                    }?.firstOrNull {
                        it.status != EPresenceStatus.Unknown
                    }
                    if (foundSipBuddyWithKnownPresence != null) {
                        buddy.setPresence(foundSipBuddyWithKnownPresence)
                    }
                }).apply {
                    // These fields are refreshed on every reload, for reused and new buddies
                    // alike, so contact edits show up after the next DB or contacts change.
                    setContactId(contact.id)
                    this.contact = contact
                    setImAddress(this.key.formattedAsEmailAddress)
                    setFirstName(contact.firstName)
                    setLastName(contact.lastName)
                    setDisplayName(contact.displayName)
                    setAvatar(
                        contact.photoUri?.let { contactPhoto ->
                            getBitmapFromContactPhotoUriOnBackgroundThread(context, contactPhoto)
                        }
                    )
                }
            }.run {
                // Refilled and pruned, so keys no longer in the DB drop out. Subscriptions are
                // then updated to exactly the new key set.
                val newBuddyMap = HashMap<SipChatParticipantKey, MutableCollection<SipBuddy>>()
                for (buddy in this) {
                    var buddyList = newBuddyMap[buddy.key]
                    if (buddyList == null) {
                        buddyList = CopyOnWriteArrayList()
                        newBuddyMap += buddy.key to buddyList
                    }

                    buddyList.add(buddy)
                }
                // putAll before retainAll means a reader never sees a surviving key go missing,
                // though it may briefly see keys being dropped. A key present in both maps has its
                // list replaced, not merged.
                mSipBuddyMap.putAll(newBuddyMap)
                mSipBuddyMap.keys.retainAll(newBuddyMap.keys)
                // Given the pruned live key set, so subscriptions follow the buddies that remain.
                presenceController.updateSipSubscriptions(mSipBuddyMap.keys)
            }

            mObservable.notifyObservers { observer -> observer.onBuddyListUpdated() }

            buddyListUpdatedRxProcessor.onNext(GenericSignal)
        } else {
            Log.d(TAG, "imPresenceEnabled: $imPresenceEnabled, readContactsPermissionGranted: $readContactsPermissionGranted")
            // Everything is dropped when IM presence is off or the permission is missing;
            // observers still get notified so lists show as empty.
            mSipBuddyMap.clear()
            mObservable.notifyObservers { observer -> observer.onBuddyListUpdated() }
            buddyListUpdatedRxProcessor.onNext(GenericSignal)
        }
    }

    val buddyListUpdatedFlowable: Flowable<GenericSignal> get() = buddyListUpdatedRxProcessor

    val buddyPresenceChangedFlowable: Flowable<SipBuddy> get() = buddyPresenceChangedRxProcessor

    /**
     * Each subscriber gets the current buddies at once through startWith, then again after list or
     * presence changes. The 10 ms debounce folds bursts, so ten presence events within 5 ms give
     * one emission, read from allBuddies when it fires.
     */
    val buddiesFlowable: Flowable<Collection<SipBuddy>> get() {
        return buddyListUpdatedFlowable
            .mergeWith(buddyPresenceChangedFlowable.map { GenericSignal })
            .startWith(GenericSignal)
            .debounce(10, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { allBuddies }
    }

    /**
     * Callbacks run on the calling thread: the computation scheduler for reloads, the presence
     * controller's thread for presence, and the caller's thread for removeBuddy.
     */
    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyRemoved(buddy: SipBuddy?)
        fun onBuddyPresenceChanged(buddy: SipBuddy)
    }
}
