/*
 * Merges the SIP and XMPP buddy stores behind one observer interface and one lookup API. Presence
 * changes and removals from either store pass straight to this class's observers. List updates
 * from either store go into a subject and are debounced, so a burst reaches observers as one
 * onBuddyListUpdated. The init block attaches the forwarding observers and starts the debounce
 * subscription, and shutdown detaches and disposes them. Lookups parse a buddy key to choose a
 * store, and removals dispatch on the buddy's concrete type.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid

import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class Buddies(
	private val accounts: IAccounts,
	private val sipBuddies: SipBuddies,
	private val xmppBuddies: XmppBuddies,
) {
	
	interface IObserver {
		fun onBuddyListUpdated()
		fun onBuddyPresenceChanged(buddy: Buddy)
		fun onBuddyRemoved(buddy: Buddy)
	}
	
	private val mObservable = SyncObservableDelegate<IObserver>()
	private val mSubscriptions = CompositeDisposable()

	/**
	 * Serialized so that onNext calls arriving from both stores on different threads are passed
	 * into the debounce chain one at a time.
	 */
	internal val buddyListChangedSubject: Subject<Any> = PublishSubject.create<Any>().toSerialized()
	
	/**
	 * Undoes what init set up; after this, neither store events nor list updates reach this
	 * class's observers.
	 */
	fun shutdown() {
		sipBuddies.observable.detachObserver(mSipBuddiesObserver)
		xmppBuddies.observable.detachObserver(mXmppBuddiesObserver)
		mSubscriptions.dispose();
	}
	
	val observable: IObservable<IObserver>
		get() = mObservable
	
	private val mSipBuddiesObserver = object : SipBuddies.IObserver {
		override fun onBuddyListUpdated() {
			fireOnBuddyListUpdated()
		}
		
		override fun onBuddyPresenceChanged(buddy: SipBuddy) {
			fireOnBuddyPresenceChanged(buddy)
		}
		
		// The SIP store can report a null buddy; such removals are dropped rather than forwarded.
		override fun onBuddyRemoved(buddy: SipBuddy?) {
			buddy?.let { fireOnBuddyRemoved(it) }
		}
	}
	
	private val mXmppBuddiesObserver = object : XmppBuddies.IObserver {
		override fun onBuddyListUpdated() {
			fireOnBuddyListUpdated()
		}
		
		override fun onBuddyPresenceChanged(buddy: XmppBuddy) {
			fireOnBuddyPresenceChanged(buddy)
		}
		
		override fun onBuddyRemoved(buddy: XmppBuddy) {
			fireOnBuddyRemoved(buddy)
		}
	}
	
	/**
	 * Must stay below the observer fields and mSubscriptions, because property initializers and
	 * init blocks run in declaration order and the observers would otherwise still be null here.
	 */
	init {
		sipBuddies.observable.attachWeakObserver(mSipBuddiesObserver)
		xmppBuddies.observable.attachWeakObserver(mXmppBuddiesObserver)
		
		subscribeOnBuddyListChanged()
	}
	
	
	private fun fireOnBuddyListUpdated() {
		Log.inDebug(TAG, "fireOnBuddyListUpdated: internally")
		buddyListChangedSubject.onNext(Any())
	}
	
	private fun subscribeOnBuddyListChanged() {
		// Each emission restarts a 300 ms timer, so updates at 0, 100 and 250 ms give a single
		// notification at about 550 ms; debounce delivers it on RxJava's computation scheduler,
		// not the caller's thread.
		buddyListChangedSubject
			.debounce(300, TimeUnit.MILLISECONDS)
			.distinctUntilChanged()
			.subscribe(object : Observer<Any> {
				override fun onSubscribe(d: Disposable) {
					// Kept so that shutdown can dispose this subscription.
					mSubscriptions.add(d)
				}
				override fun onNext(any: Any) {
					Log.d(TAG, "fireOnBuddyListUpdated: ")
					mObservable.notifyObservers { it.onBuddyListUpdated() }
				}
				
				override fun onError(e: Throwable) {}
				override fun onComplete() {}
			})
	}
	
	private fun fireOnBuddyPresenceChanged(buddy: Buddy) {
		mObservable.notifyObservers { it.onBuddyPresenceChanged(buddy) }
	}
	
	private fun fireOnBuddyRemoved(buddy: Buddy) {
		mObservable.notifyObservers { it.onBuddyRemoved(buddy) }
	}
	
	/**
	 * Concatenates into a new list with XMPP buddies first; a buddy present in both stores would
	 * appear twice.
	 */
	val allBuddies: Collection<Buddy>
		get() = xmppBuddies.allBuddies + sipBuddies.allBuddies
	
	/**
	 * The key's account type selects the store; unknown types and SmsApi keys yield null.
	 */
	fun getBuddyByNewKey(newBuddyKey: String): Buddy? {
		val accountType = BuddyKeyUtils.getAccountTypeFromBuddyKey(newBuddyKey)
		
		Log.inDebug(TAG, "Key: '$newBuddyKey' Type: '$accountType'")
		
		if (accountType == null) {
			CrashInDebug.with(TAG, "Could not determine account type for key: $newBuddyKey")
			return null
		}
		
		return when (accountType) {
			EAccountType.Xmpp -> {
				val accountAddressFromNewBuddyKey = BuddyKeyUtils.getAccountFromNewBuddyKey(newBuddyKey)
				// Only XMPP accounts are searched, matched by their user@domain against the
				// account part of the key.
				val account = accounts.accounts
					.filter { it.type == EAccountType.Xmpp }
					.firstOrNull { it.getUserAtDomain() == accountAddressFromNewBuddyKey }
				if (account == null) {
					Log.w(TAG, "Could not find account for: $accountAddressFromNewBuddyKey")
					return null
				}
				val buddyAddressFromNewBuddyKey = BuddyKeyUtils.getImAdressFromNewBuddyKey(newBuddyKey)
				val jid = BareJid.from(buddyAddressFromNewBuddyKey)
				if (jid == null) {
					CrashInDebug.with(TAG, "Could not create bare jid for: $buddyAddressFromNewBuddyKey, $newBuddyKey")
					return null
				}
				val accountId = account.identifier
				// An XMPP buddy is identified by both the owning account's identifier and the bare
				// JID, so the same JID under two accounts gives two different buddies.
				val key = XmppChatParticipantKey(accountId, jid)
				xmppBuddies.getBuddy(key)
			}
			
			EAccountType.Sip -> {
				val addressFromNewBuddyKey = BuddyKeyUtils.getImAdressFromNewBuddyKey(newBuddyKey)
				
				val key = SipChatParticipantKey.tryCreateFromString(addressFromNewBuddyKey)
				// The elvis applies only to the address search, so a key that parses but has no
				// buddy returns null without the debug report.
				return if (key != null) sipBuddies.getBuddy(key)
				else sipBuddies.findByRemoteAddress(addressFromNewBuddyKey)
					?: run {
						CrashInDebug.with(TAG, "Could not create SipChatParticipantKey for: $newBuddyKey nor find buddy by address.")
						return null
					}
			}
			EAccountType.SmsApi -> null
		}
	}
	
	/**
	 * Only XMPP and SIP buddies can be removed; any other type is reported through CrashInDebug
	 * and left untouched.
	 */
	fun removeBuddy(buddy: Buddy) {
		if (buddy is XmppBuddy) xmppBuddies.removeBuddy(buddy)
		else if (buddy is SipBuddy) sipBuddies.removeBuddy(buddy)
		else CrashInDebug.with(TAG, "Buddy: $buddy")
	}
	
	companion object {
		private const val TAG = "Buddies"
	}
	
}
