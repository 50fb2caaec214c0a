/*
 * Bridges account registration callbacks into RxJava streams. At construction it attaches one
 * observer to the accounts controller. Each account-level state change goes to a per-account
 * subject, and each channel change goes to the subject for its channel type. Every callback of
 * either kind also fires a change signal. The subjects are serialized, so callbacks may arrive on
 * any thread. Subscribers only see events emitted after they subscribe, except through
 * trackAccountState, which first emits the account's current state.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

private const val TAG = "AccountRegistrationStateTracker"

class AccountRegistrationStateTracker(private val accounts: IAccounts) {

    /**
     * A BehaviorProcessor replays the most recent signal to new subscribers. It has no seed value,
     * so nothing is replayed before the first callback.
     */
    private val anyChangeProcessor: FlowableProcessor<GenericSignal> = BehaviorProcessor.create<GenericSignal>().toSerialized()

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            accountStateSubject.onNext(AccountState(account, state))
            anyChangeProcessor.onNext(GenericSignal.INSTANCE)
        }

        // The casts assume the state's type matches its channel, and a mismatch throws
        // ClassCastException. Channels other than the three handled here only fire the change
        // signal.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            if (channel.channel == ERegistrationChannel.Sip)
                sipSubject.onNext(SipChannelAccountState(account, state as ESipRegistrationState))
            if (channel.channel == ERegistrationChannel.Xmpp)
                xmppSubject.onNext(XmppChannelAccountState(account, state as EXmppRegistrationState))
            if (channel.channel == ERegistrationChannel.XmppProxy)
                xmppProxySubject.onNext(XmppProxyChannelAccountState(account, state as EXmppProxyRegistrationState))
            anyChangeProcessor.onNext(GenericSignal.INSTANCE)
        }
    }

    data class SipChannelAccountState(val account: Account, val state: ESipRegistrationState)
    data class XmppChannelAccountState(val account: Account, val state: EXmppRegistrationState)
    data class XmppProxyChannelAccountState(val account: Account, val state: EXmppProxyRegistrationState)
    data class AccountState(val account: Account, val state: ERegistrationState)

    /**
     * PublishSubject keeps no history, so a subscriber misses every event emitted before it
     * subscribed.
     */
    private val accountStateSubject: Subject<AccountState> = PublishSubject.create<AccountState>().toSerialized()
    private val sipSubject: Subject<SipChannelAccountState> = PublishSubject.create<SipChannelAccountState>().toSerialized()
    private val xmppSubject: Subject<XmppChannelAccountState> = PublishSubject.create<XmppChannelAccountState>().toSerialized()
    private val xmppProxySubject: Subject<XmppProxyChannelAccountState> = PublishSubject.create<XmppProxyChannelAccountState>().toSerialized()

    /**
     * Initializers and init blocks run in text order, so this must stay below the subject fields.
     * Otherwise a callback arriving during attach would hit uninitialized subjects.
     */
    init {
        accounts.attachStateObserver(stateObserver)
    }

    val accountStateObservable: Observable<AccountState>
        get() = accountStateSubject

    /**
     * Events are matched by identifier, not object identity. The current state is prepended, so a
     * subscriber sees a value at once. For example, an account currently Unregistered emits
     * Unregistered first, and then only its own later changes. LATEST keeps only the newest
     * pending state when downstream is slow.
     */
    fun trackAccountState(account: Account): Flowable<ERegistrationState> {
        return accountStateObservable.toFlowable(BackpressureStrategy.LATEST)
                .filter { state: AccountState -> state.account.identifier == account.identifier }
                .map { it.state }
                .startWith(account.state)
                .doOnNext { Log.d(TAG, "$it") }
    }

    /**
     * An unknown identifier is logged as a failure and yields a single Unregistered followed by
     * completion. The stream never updates, even if the account appears later.
     */
    fun trackAccountState(accountIdentifier: String): Flowable<ERegistrationState> {
        val account = accounts.getAccount(accountIdentifier)
        if (account == null) {
            Log.fail(TAG, "No account for $accountIdentifier")
            return Flowable.just(ERegistrationState.Unregistered)
        }

        return trackAccountState(account)
    }

    val sipChannelObservable: Observable<SipChannelAccountState>
        get() = sipSubject

    val xmppChannelObservable: Observable<XmppChannelAccountState>
        get() = xmppSubject

    val xmppProxyChannelObservable: Observable<XmppProxyChannelAccountState>
        get() = xmppProxySubject

    /**
     * This is exposed as the processor type rather than a read-only Flowable.
     */
    val anyChangeFlowable: FlowableProcessor<GenericSignal>
        get() = anyChangeProcessor
}
