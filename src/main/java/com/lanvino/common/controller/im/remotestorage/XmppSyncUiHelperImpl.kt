/*
 * Tracks a sync state per account by subscribing to each account's state stream, caching the
 * latest value and republishing it on one merged stream. An account's state is cached only after
 * add subscribes to it; remove disposes that subscription and sets the state to None. getState
 * reports None for unregistered accounts, the cached value otherwise, and Failed for accounts
 * never added. anyConnectionFailing checks only registered XMPP accounts with sync enabled.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class XmppSyncUiHelperImpl : XmppSyncUiHelper {
    private val TAG = "XmppSyncUiHelperImpl"
    private val accountStates = HashMap<Account, ERemoteSyncState>()
    private val accountDisp = HashMap<Account, Disposable>()
    private val stateSub = PublishSubject.create<ERemoteSyncState>()
    /**
     * Serialized so that onNext calls coming from several account streams, possibly on different
     * threads, do not overlap.
     */
    private val serializedSub = stateSub.toSerialized()

    override val mergedState: Observable<ERemoteSyncState> = serializedSub.hide()

    fun add(account : Account, state: Observable<ERemoteSyncState>)
    {
        // Seeded as Disconnected so getState returns that, not Failed, before the stream's first
        // emission.
        accountStates[account] = ERemoteSyncState.Disconnected
        accountDisp[account] = state.subscribe({
            synchronized(accountStates) { accountStates[account] = it }
            serializedSub.onNext(it)
        },
                {
                    Log.d(TAG, "Error occurred on state stream for acc: ${account.getIdentifier()}")
                })
    }

    fun remove(account : Account)
    {
        // Kept as None rather than removed, so getState returns None instead of the Failed
        // fallback.
        accountStates[account] = ERemoteSyncState.None
        accountDisp[account]?.dispose()
    }

    override fun getState(account: Account): ERemoteSyncState
    {
        if (!account.getBool(EAccountSetting.RemoteSyncEnabled)) {
            CrashInDebug.with(TAG, "Sync is not enabled for this account")
        }

        return if (account.getState() == ERegistrationState.Unregistered) {
            ERemoteSyncState.None
        }
        else {
            accountStates[account] ?: ERemoteSyncState.Failed
        }
    }

    override fun anyConnectionFailing(accounts: IAccounts): Boolean {
        val accountsToCheck = accounts.getAccounts {
            it.type == EAccountType.Xmpp &&
                    it.getState() == ERegistrationState.Registered &&
                    it.getBool(EAccountSetting.RemoteSyncEnabled)
        }

        if (accountsToCheck.isEmpty()) {
            return false
        }
        else {
            return accountsToCheck.any {
                getState(it) == ERemoteSyncState.Failed
            }
        }
    }

}
