package com.lanvino.common.controller.accounts.core.mwi

import com.counterpath.sdk.SipMwiApi
import com.counterpath.sdk.handler.SipMwiHandler
import com.counterpath.sdk.pb.Mwi.MwiEvents
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/**
 * Message waiting (voicemail) per account. Each SIP account that asks for it
 * (EAccountSetting.MwiSubscription) subscribes to its mailbox when it registers; the count kept
 * for an account is the last one its server reported, forgotten when the account unregisters
 * or is removed.
 */
class Mwi(private val accounts: IAccounts, accountsRx: AccountsRx) {

    /** What the mailbox server said: nothing waiting, something waiting, or how many messages. */
    sealed class MessageCount {
        object None : MessageCount()
        object Some : MessageCount()
        data class Exactly(val value: Int) : MessageCount()
    }

    private val counts = ConcurrentHashMap<String, MessageCount>()
    private val subscriptions = ConcurrentHashMap<String, SipMwiApi>()
    private val changed = PublishSubject.create<Unit>().toSerialized()

    /** Signals each report of a mailbox server and each count forgotten, for readers to count again. */
    val changes: Observable<Unit> get() = changed

    private val mwiHandler = SipMwiHandler { api, event ->
        val account = accounts.accounts.firstOrNull { it.sdkSipAccount === api.account } ?: return@SipMwiHandler
        counts[account.identifier] = toCount(event)
        Log.d(TAG, "${account.identifier}: ${counts[account.identifier]}")
        changed.onNext(Unit)
    }

    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, newState: ERegistrationState) {
            if (newState == ERegistrationState.Registered) subscribe(account) else unsubscribe(account.identifier)
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId,
                                           state: IRegistrationChannelState) {
            // Subscriptions follow the account's summed-up state only.
        }
    }

    private val removedDisposable: Disposable = accountsRx.removedAccountsObservable.subscribe { unsubscribe(it.identifier) }

    init {
        accounts.attachStateObserver(stateObserver)
        accounts.accounts.filter { it.state == ERegistrationState.Registered }.forEach { subscribe(it) }
    }

    /** The last count the account's mailbox reported; None when it reported nothing. */
    fun getCountOfNewMessagesFor(account: Account): MessageCount = counts[account.identifier] ?: MessageCount.None

    private fun subscribe(account: Account) {
        if (account.type != EAccountType.Sip || !wantsMwi(account)) return
        val sdkAccount = account.sdkSipAccount ?: return
        val api = SipMwiApi.get(sdkAccount)
        if (subscriptions.put(account.identifier, api) === api) return
        api.addHandler(mwiHandler)
        if (!api.subscribe()) Log.w(TAG, "MWI subscription refused for ${account.identifier}")
    }

    /** MwiSubscription as the account holds it, else its default (accounts hold only what was set). */
    private fun wantsMwi(account: Account): Boolean =
        if (account.data.has(EAccountSetting.MwiSubscription)) account.getBool(EAccountSetting.MwiSubscription)
        else EAccountSetting.MwiSubscription.defaultValue == true

    private fun unsubscribe(identifier: String) {
        if (counts.remove(identifier) != null) changed.onNext(Unit)
        subscriptions.remove(identifier)?.let {
            it.removeHandler(mwiHandler)
            it.unsubscribe()
        }
    }

    companion object {
        private const val TAG = "Mwi"

        private fun toCount(event: MwiEvents.MessageWaitingEvent): MessageCount = when {
            !event.waiting -> MessageCount.None
            event.newMessages > 0 -> MessageCount.Exactly(event.newMessages)
            else -> MessageCount.Some
        }
    }
}
