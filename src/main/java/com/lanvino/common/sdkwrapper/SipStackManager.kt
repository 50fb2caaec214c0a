package com.lanvino.common.sdkwrapper

import android.content.Context

import com.lanvino.common.util.Log
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Account

/**
 * The app's one SIP stack: the SDK phone every API hangs off, the SIP accounts made on it, and
 * the call and sound managers working over them. Made by [SipStackManagerInstanceObservable].
 */
class SipStackManager(context: Context) {

    /** The SDK phone; the per-phone APIs (LDAP, PTT, presence, remote sync...) are got from it. */
    val sipPhone: SipPhoneAndroid = SipPhoneAndroid(context)

    val callManager = CallManager()

    val soundManager = SoundManager(context)

    private val accounts = LinkedHashMap<String, SipAccount>()

    /**
     * Makes the SDK account for the app account [nickname] (not yet registered: enable() it) and
     * hands its calls to [callManager]. A second account under the same nickname replaces the
     * first, which is removed.
     */
    @Synchronized
    fun createSipAccount(nickname: String, settings: Account.AccountSettings): SipAccount {
        accounts.remove(nickname)?.let { dropAccount(it) }
        val account = SipAccount.create(sipPhone, settings)
        accounts[nickname] = account
        callManager.addAccount(account, nickname)
        Log.d(TAG, "Created $account for $nickname")
        return account
    }

    @Synchronized
    fun getSipAccount(nickname: String): SipAccount? = accounts[nickname]

    /** Ends the account's calls, unregisters it and forgets it. */
    @Synchronized
    fun removeSipAccount(nickname: String) {
        accounts.remove(nickname)?.let { dropAccount(it) }
    }

    /** Removes every account and stops any sound. */
    @Synchronized
    fun destroy() {
        accounts.values.forEach { dropAccount(it) }
        accounts.clear()
        callManager.destroy()
        soundManager.destroy()
    }

    private fun dropAccount(account: SipAccount) {
        callManager.removeAccount(account)
        account.disable()
        Log.d(TAG, "Removed $account")
    }

    companion object {
        private const val TAG = "SipStackManager"
    }
}
