/*
 * Keeps the user's own presence (status plus note): it loads it from the repository when
 * constructed, recalculates it from the IM presence setting, account registration and phone state,
 * and pushes it to XMPP accounts and observers. The constructor builds cached, replayed Rx streams
 * (a SIP account is registered, a presence-capable account is registered, DnD is allowed),
 * connects them at once and keeps their connections in one shared CompositeDisposable. The
 * combined stream feeds calcPresence and then updatePresence. Manual changes go through
 * updateAndSavePresence. Passive presence only changes local state and observers. mPresence and
 * mPresenceSubject are swapped together under a lock on the subject, and shutdown detaches the
 * account observers and disposes every subscription.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.phone.PhoneStateRxObservable
import com.lanvino.common.controller.presence.EPresenceStatus.Companion.getBrandedOnlineStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.BoolSettingRxObservable

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class OwnPresenceManager(private val settings: Settings,
                         private val accounts: IAccounts,
                         private val ownPresenceRepository: OwnPresenceRepository,
                         private val presenceStatuses: PresenceStatuses,
                         private val accountRegistrationStateTracker: AccountRegistrationStateTracker) {

    companion object {
        private const val TAG = "OwnPresenceManager"

        /**
         * Blanks the note when the status-note feature is disabled or the status is AppearOffline.
         * For example, AppearOffline with note "busy" publishes no note, while Online with "busy"
         * publishes "busy".
         */
        fun sanitizeCustomNoteForPublishing(ownPresence: OwnPresence, settings: ISettingsReader<ESetting>): String {
            val customNote = ownPresence.realPresenceNote
            return if (settings.getBool(ESetting.FeatureDisableMyStatusNote) || ownPresence.status == EPresenceStatus.AppearOffline) "" else customNote
        }
    }

    /**
     * Receives both the new and the replaced presence, so listeners can compare the two.
     */
    interface IObserver {
        fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence)
    }

    /**
     * Receives the new presence with the path that produced it, not the previous value.
     */
    interface IObserver2 {
        fun onPresenceUpdate(presence: OwnPresence, sourceOfChange: SourceOfChange)
    }

    /**
     * ManualUpdate comes from updateAndSavePresence, Calculated from the combined stream in init,
     * and IncomingPassivePresence from handleIncomingPassivePresence and publish rejection.
     */
    enum class SourceOfChange {
        ManualUpdate, Calculated, IncomingPassivePresence
    }

    /**
     * Placeholder only; init replaces it with the loaded or branded presence before any stream is
     * subscribed.
     */
    private var mPresence: OwnPresence = OwnPresence(EPresenceStatus.Unknown, "")
    /**
     * A BehaviorSubject, so each new subscriber of getPresenceObservable gets the current presence
     * immediately.
     */
    private val mPresenceSubject: BehaviorSubject<OwnPresence> = BehaviorSubject.createDefault(mPresence)
    private val mObservers = SyncObservableDelegate<IObserver>()
    private val mObservers2 = SyncObservableDelegate<IObserver2>()
    private val imPresenceObservable = BoolSettingRxObservable(settings, ESetting.ImPresence)
    /**
     * Carries only a trigger value of 0. It is serialized so that concurrent onNext calls from
     * account callbacks don't overlap.
     */
    private val mAccountIMPresenceSubject: Subject<Int> = PublishSubject.create<Int>().toSerialized()
    /**
     * Fires the trigger only for updated SIP accounts whose IsIMPresence setting changed, so the
     * presence-capable check is recomputed.
     */
    private val mAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(info: AccountsChangeInfo) {
            for(account in info.updatedAccounts) {
                if(account.type == EAccountType.Sip) {
                    val accountChange = info.getChangedSettings(account)
                    if (accountChange.contains(EAccountSetting.IsIMPresence)) {
                        mAccountIMPresenceSubject.onNext(0)
                    }
                }
            }
        }
    }
    /**
     * Republishes the current presence whenever an XMPP account able to do XMPP operations changes
     * registration state, so a newly connected account gets it.
     */
    private val mAccountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (account.type == EAccountType.Xmpp && account.canPerformXmppOperations()) {
                publishXmppPresence(account, mPresence)
            }
        }

        // Left empty; channel changes arrive through the tracker's channel observables in init
        // instead.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        }
    }

    /**
     * These four are assigned only in init; the `!!` accessors below depend on that.
     */
    private var mASipAccountIsRegisteredObservable: Observable<Boolean>? = null
    private var mAnAccountSupportingPresenceIsRegisteredObservable: Observable<Boolean>? = null
    private var mCanChangeToDnDStatusObservable: Observable<Boolean>? = null
    private var mCalculatedPresenceDisposable: Disposable? = null
    /**
     * Holds the autoConnect connections so shutdown can cut all cached streams at once.
     */
    private val mConnectionDisposables = CompositeDisposable()

    init {
        // Falls back to the branded online status; a presence saved in settings takes precedence.
        var ownPresence = OwnPresence(getBrandedOnlineStatus(settings), "")
        val ownPresenceFromSettings = ownPresenceRepository.presenceFromSettings
        if (ownPresenceFromSettings.hasValue) {
            ownPresence = ownPresenceFromSettings.value
        }

        mPresence = ownPresence
        // Pushed before the streams start, so the first calcPresence call sees the loaded value in
        // mPresence.
        mPresenceSubject.onNext(ownPresence)

        // Debounces bursts of SIP state events by 100 ms into one account query. startWith sits
        // after the debounce, so the first value is computed immediately. replay(1).autoConnect(0)
        // connects at once and caches the latest value.
        mASipAccountIsRegisteredObservable =
                accountRegistrationStateTracker
                        .accountStateObservable
                        .filter { it.account.type == EAccountType.Sip }
                        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .map { 0 }
                        .startWith(0)
                        .map { accounts.getAccounts(IAccountsFilter { it.type == EAccountType.Sip && it.state == ERegistrationState.Registered}).size > 0 }
                        .distinctUntilChanged()
                        .doOnNext { Log.d(TAG, "A SIP account is registered: $it") }
                        .replay(1).autoConnect(0) { mConnectionDisposables.add(it) }

        // Any SIP, XMPP or XMPP-proxy channel event, or an IsIMPresence change, triggers a
        // recount. Here startWith comes before the debounce, so even the first value arrives only
        // after 100 ms.
        mAnAccountSupportingPresenceIsRegisteredObservable =
                Observable.merge(
                        accountRegistrationStateTracker
                                .sipChannelObservable
                                .map { (account, state) -> 0 },
                        accountRegistrationStateTracker
                                .xmppChannelObservable
                                .map { 0 },
                        accountRegistrationStateTracker
                                .xmppProxyChannelObservable
                                .map { 0 },
                        mAccountIMPresenceSubject
                ).startWith(0)
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map {
                    // Counts a registered XMPP account, or a registered SIP account with
                    // IsIMPresence on. A registered SIP account without it does not count.
                    accounts.getAccounts(IAccountsFilter {
                        it.state == ERegistrationState.Registered &&
                                (it.type == EAccountType.Xmpp || (it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence)))
                    }).size > 0
                }
                .distinctUntilChanged()
                .doOnNext { Log.d(TAG, "An account supporting presence is registered: $it") }
                .replay(1).autoConnect(0) { mConnectionDisposables.add(it) }

        // True if either stream is true. For example, a registered SIP account without
        // IsIMPresence makes the first false and the second true, so DnD is allowed.
        mCanChangeToDnDStatusObservable =
                Observables.combineLatest(
                        mAnAccountSupportingPresenceIsRegisteredObservable!!,
                        mASipAccountIsRegisteredObservable!!
                ) { presenceAccountRegistered, sipAccountRegistered -> presenceAccountRegistered || sipAccountRegistered }
                .distinctUntilChanged()
                .doOnNext { Log.d(TAG, "Can change to DnD status: $it") }
                .replay(1).autoConnect(0) { mConnectionDisposables.add(it) }

        mCalculatedPresenceDisposable = combineLatest(
                imPresenceObservable.observable.doOnNext { Log.d(TAG, "IM Presence setting: $it") },
                mAnAccountSupportingPresenceIsRegisteredObservable!!,
                mCanChangeToDnDStatusObservable!!,
                PhoneStateRxObservable.observable.doOnNext { Log.d(TAG, "Phone state: $it") }
        ).observeOn(Schedulers.computation())
        .map {
            // The second value is the output of
            // mAnAccountSupportingPresenceIsRegisteredObservable, which also covers XMPP accounts.
            val (isIMPresenceOn, anySipAccountSupportsSelectedPresenceStatus, canChangeStatusToDnD, phoneState) = it
            // Read on each emission rather than observed, so changing these settings alone does
            // not trigger a recalculation.
            val manageByAppIsOn = settings.getBool(ESetting.FeatureManagePresenceByApp)
            val brandedOnlineStatus = getBrandedOnlineStatus(settings)
            calcPresence(manageByAppIsOn, brandedOnlineStatus, presenceStatuses.list, mPresence, isIMPresenceOn,
                    anySipAccountSupportsSelectedPresenceStatus, canChangeStatusToDnD,
                    phoneState, ownPresenceRepository.presenceFromSettings)
        }
        .distinctUntilChanged()
        .doOnNext { Log.d(TAG, "Calculated presence: $it") }
        .subscribe({
            // With passive presence enabled, calculated results are dropped. Presence then changes
            // only through manual updates and incoming passive presence.
            if( !settings.getBool(ESetting.FeaturePassivePresence) ) {
                updatePresence(it, SourceOfChange.Calculated)
            }
        }, { Log.e(TAG, "Calculated presence error", it) })

        // Attached after the streams are built, so observer callbacks find them initialised.
        this.accounts.attachChangeObserver(mAccountsChangeObserver)
        this.accounts.attachStateObserver(mAccountsStateObserver)
    }

    /**
     * After this the calculated stream stops. The CompositeDisposable is disposed and would
     * dispose anything added later, so the instance can't be restarted.
     */
    fun shutdown() {
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)

        mCalculatedPresenceDisposable?.dispose()
        mConnectionDisposables.dispose()
    }

    /**
     * Publishes to XMPP accounts first, then swaps the stored presence, then notifies both
     * observer sets.
     */
    private fun updatePresence(presence: OwnPresence, sourceOfChange: SourceOfChange) {
        Log.d(TAG, "updatePresence - $presence")

        // To all xmpp accounts
        val xmppAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_IM)
        for (acc in xmppAccounts) {
            val type = acc.type
            Log.d(TAG, "updatePresence " + acc.identifier + "  type: " + type)
            // The active-IM filter is not limited to XMPP here, so only XMPP accounts are
            // published to.
            if (type === EAccountType.Xmpp) {
                publishXmppPresence(acc, presence)
            }
        }

        // Locking on the subject keeps the field write and the emission paired, so concurrent
        // updates can't interleave them. The replaced value is returned for IObserver.
        val oldPresence = synchronized(mPresenceSubject) {
            val previous = mPresence
            mPresence = presence
            mPresenceSubject.onNext(presence)
            previous
        }

        // Notification happens outside the lock, so observer callbacks that read or update
        // presence don't run while holding it.
        fireOnPresenceUpdate(presence, oldPresence)
        mObservers2.notifyObservers { it.onPresenceUpdate(presence, sourceOfChange) }
    }

    /**
     * Reads the field without the lock, so a reader may see the value just before a concurrent
     * swap completes.
     */
    fun getPresence(): OwnPresence {
        return mPresence
    }

    /**
     * Updates before saving; the saved value is what init reloads and what calcPresence receives
     * from the repository.
     */
    fun updateAndSavePresence(presence: OwnPresence) {
        updatePresence(presence, SourceOfChange.ManualUpdate)
        ownPresenceRepository.savePresenceToSettings(presence)
    }

    /**
     * Returns the value cached by replay; until the first value exists, the call blocks.
     */
    fun canChangeToDnDStatus(): Boolean = mCanChangeToDnDStatusObservable!!.blockingFirst()

    fun canChangeCustomNote(): Boolean {
        // Can block for roughly the 100 ms initial debounce if called right after construction.
        return mAnAccountSupportingPresenceIsRegisteredObservable!!.blockingFirst()
    }

    fun getObservable(): IObservable<IObserver> {
        return mObservers
    }

    fun getObservable2(): IObservable<IObserver2> {
        return mObservers2
    }

    /**
     * Neither publishes to XMPP accounts nor saves to settings; only local state and observers
     * change.
     */
    fun handleIncomingPassivePresence(ownPresence: OwnPresence) {
        val oldPresence = synchronized(mPresenceSubject) {
            val previous = mPresence
            mPresence = ownPresence
            mPresenceSubject.onNext(ownPresence)
            previous
        }

        fireOnPresenceUpdate(ownPresence, oldPresence)
        mObservers2.notifyObservers { it.onPresenceUpdate(ownPresence, SourceOfChange.IncomingPassivePresence) }
    }

    private fun fireOnPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence) {
        mObservers.notifyObservers { it.onPresenceUpdate(presence, previousPresence) }
    }

    /**
     * Skips accounts with no SDK XMPP account. The status is mapped to a canned SDK presence, and
     * the note goes through the same sanitising as elsewhere.
     */
    private fun publishXmppPresence(acc: Account, ownPresence: OwnPresence) {
        Log.i(TAG, "publishXmppPresence " + acc.identifier + " " + ownPresence)
        val account = acc.sdkXmppAccount
        if (account == null) {
            Log.i(TAG, "publishXmppPresence no account")
            return
        }
        val status = ownPresence.status
        account.publishCannedPresence(getXmppSdkCannedPresenceFromUiPresence(status), sanitizeCustomNoteForPublishing(ownPresence, settings))
    }

    /**
     * A SIP server refused the published presence, so others cannot see it: it shows as Unknown
     * until the next change. Reported as passive, so it is not published (and refused) again.
     */
    fun onOwnPresencePublishRejected() {
        Log.w(TAG, "Own presence publication rejected")
        // Keeps the current note and changes only the status.
        handleIncomingPassivePresence(OwnPresence(EPresenceStatus.Unknown, mPresence.realPresenceNote))
    }

    // Property forms of getPresence, getObservable and getObservable2, as Kotlin callers read them.
    @get:JvmName("presenceProperty") val presence: OwnPresence get() = mPresence
    @get:JvmName("observableProperty") val observable: IObservable<IObserver> get() = mObservers
    @get:JvmName("observable2Property") val observable2: IObservable<IObserver2> get() = mObservers2

    /**
     * Exposes the subject as a plain Observable, so callers can't push values into it.
     */
    fun getPresenceObservable(): Observable<OwnPresence> {
        return mPresenceSubject
    }
}
