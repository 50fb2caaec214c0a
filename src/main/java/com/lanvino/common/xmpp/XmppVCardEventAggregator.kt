package com.lanvino.common.xmpp

import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Xmppvcard.XmppVCardEvents

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Gathers the vCards fetched by every XMPP account into one stream tagged with the account, and
 * keeps the last full name fetched for each contact so that names are known before a listener
 * starts.
 */
class XmppVCardEventAggregator {

    data class VCardFetched(val accountIdentifier: String, val xmppSdk: XmppSdk, val jid: BareJid, val fullName: String)

    private val fullNames = HashMap<Pair<String, BareJid>, String>()
    private val subject = PublishSubject.create<VCardFetched>().toSerialized()

    val vCardsFetched: Observable<VCardFetched> = subject.hide()

    /** The full name in the contact's last fetched vCard, or null if none was fetched or it was empty. */
    fun fullNameOf(accountIdentifier: String, jid: BareJid): String? =
            synchronized(fullNames) { fullNames[accountIdentifier to jid] }

    fun onVCardFetched(accountIdentifier: String, xmppSdk: XmppSdk, msg: XmppVCardEvents.VCardFetchedEvent) {
        val jid = BareJid.from(msg.jid) ?: return Log.w(TAG, "vCard of a bad address: ${msg.jid}")
        synchronized(fullNames) {
            if (msg.fullName.isBlank()) fullNames.remove(accountIdentifier to jid)
            else fullNames[accountIdentifier to jid] = msg.fullName
        }
        subject.onNext(VCardFetched(accountIdentifier, xmppSdk, jid, msg.fullName))
    }

    companion object {
        private const val TAG = "XmppVCardEventAggregator"
    }
}
