package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Adds an XMPP buddy to the roster of the account the bundle names (KEY_ACCOUNT_IDENTIFIER), for
 * the address the user types (KEY_REMOTE_ADDRESS fills it in): the buddy is added once the
 * server's roster update lists it.
 */
class XmppBuddyAddPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** The data is the text to show. */
        SHOW_TOAST,
        /** The buddy is on the list; the data is its name. */
        BUDDY_ADDED
    }

    var accountIdentifier: String? = null
        private set

    private var mAdding: Disposable? = null

    /** The address to fill in, from the bundle that opened the screen. */
    fun readBundle(bundle: Bundle?): String {
        accountIdentifier = bundle?.getString(KEY_ACCOUNT_IDENTIFIER)
        return bundle?.getString(KEY_REMOTE_ADDRESS).orEmpty()
    }

    /** Adds [address] (a bare JID) as [displayName], the address when blank, and reports how it went. */
    fun addBuddy(address: String, displayName: String) {
        dispose(mAdding)
        mAdding = add(address, displayName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                when (result) {
                    is AddBuddySuccess -> firePresenterEvent(Events.BUDDY_ADDED, result.buddy.displayName)
                    is AddBuddyFail.Error -> firePresenterEvent(Events.SHOW_TOAST, result.message)
                    else -> firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
                }
            }, { e -> CrashInDebug.with(TAG, e) })
    }

    private fun add(address: String, displayName: String): Single<AddBuddyResult> {
        val key = XmppChatParticipantKey.fromRawComponents(accountIdentifier, address)
            ?: return Single.just(AddBuddyFail.Error(getString(R.string.tXmppBuddyAddInvalidAddress)))
        val buddies = BriaGraph.xmppBuddies
        buddies.getBuddy(key)?.let { return Single.just(AddBuddyFail.Error(getString(R.string.tXmppBuddyAddAlreadyBuddy))) }
        if (!buddies.addBuddy(key, displayName.trim().ifEmpty { key.jid.rawValue })) {
            return Single.just(AddBuddyFail.Error(getString(R.string.tBuddyAddUnabledWhenOffline)))
        }
        return buddies.buddiesFlowable
            .filter { list -> list.any { it.key == key } }
            .firstOrError()
            .map<AddBuddyResult> { AddBuddySuccess(buddies.getBuddy(key)!!) }
            .timeout(ADD_TIMEOUT_S, TimeUnit.SECONDS)
            .onErrorReturn { if (it is TimeoutException) AddBuddyFail.Timeout else AddBuddyFail.UnknownError }
    }

    override fun onDestroy() {
        dispose(mAdding)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "XmppBuddyAddPresenter"
        const val KEY_ACCOUNT_IDENTIFIER = "KEY_ACCOUNT_IDENTIFIER"
        const val KEY_REMOTE_ADDRESS = "KEY_REMOTE_ADDRESS"
        private const val ADD_TIMEOUT_S = 10L
    }
}
