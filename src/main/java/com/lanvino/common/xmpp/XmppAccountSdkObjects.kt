/*
 * Keeps the nullable account, roster and vCard handles for one account identifier and relays SDK
 * roster and vCard callbacks to the two aggregators. Setting the account registers both handler
 * objects on that account's roster and vCard APIs, and invalidate and destroy remove them again.
 * Each forwarded callback goes through ThreadExecutors.scheduleWork with the identifier and an
 * XmppSdk built from the current handles. Roster and vCard are set separately from the account, so
 * that XmppSdk may carry nulls for any of them.
 */
package com.lanvino.common.xmpp

import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.dumpToString
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppApiVCard
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.XmppVCard
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.handler.XmppVCardHandler
import com.counterpath.sdk.pb.Xmpproster
import com.counterpath.sdk.pb.Xmppvcard

/**
 * Coordinates the various objects needed to operate with the SDK.
 */
class XmppAccountSdkObjects(val accountIdentifier: String,
                            internal val xmppRosterEventAggregator: XmppRosterEventAggregator,
                            xmppVCardEventAggregator: XmppVCardEventAggregator) {

    // Cannot use the by properties syntax with additional side effects on changing property,
    // so converted them to use manual fields :/
    private var mXmppAccount: XmppAccount? = null
    private var mXmppRoster: XmppRoster? = null
    private var mXmppVCard: XmppVCard? = null

    /**
     * Builds a fresh XmppSdk from the three fields on every read, so callers get whatever handles
     * are stored at that moment, nulls included.
     */
    val xmppSdk
        get() = XmppSdk(mXmppAccount, mXmppRoster, mXmppVCard)

    // Single instances used throughout as stateless, these are not wrapped in reentrant locks.
    private val xmppRosterHandler = object : XmppRosterHandler {

        // xmppSdk is read inside the scheduled block, so it reflects the fields when the work
        // runs, not when the event arrived; an invalidate in between yields null handles.
        override fun onXmppRosterUpdateEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent) {
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterUpdateEvent(accountIdentifier, xmppSdk, msg)
            }
        }

        override fun onXmppRosterSubscriptionRequestEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
            Log.d(TAG, "onXmppRosterSubscriptionRequestEvent $accountIdentifier")
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterSubscriptionRequestEvent(accountIdentifier, xmppSdk, msg)
            }
        }

        override fun onXmppRosterPresenceEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent) {
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterPresenceEvent(accountIdentifier, xmppSdk, msg)
            }
        }

        // Logs the full event dump at error level, then forwards it like the other roster events.
        override fun onXmppRosterErrorEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterErrorEvent) {
            Log.e(TAG, "onXmppRosterErrorEvent ${msg.dumpToString()}")
            ThreadExecutors.scheduleWork {
                xmppRosterEventAggregator.onXmppRosterErrorEvent(accountIdentifier, xmppSdk, msg)
            }
        }

        // Only logged; unsubscription requests never reach the aggregator.
        override fun onXmppRosterUnsubscriptionRequestEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent) {
            Log.e(TAG, "onXmppRosterUnsubscriptionRequestEvent we do not handle this currently.")
        }

        // Only logged; update failures are not forwarded.
        override fun onXmppRosterUpdateFailedEvent(roster: XmppRoster, msg: Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent) {
            Log.e(TAG, "Unexpected onXmppRosterUpdateFailedEvent ${msg.dumpToString()}")
        }

    }

    /**
     * Only fetched vCards are forwarded; operation results and errors are just logged.
     */
    private val xmppVCardHandler = object : XmppVCardHandler {

        override fun onVCardFetched(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.VCardFetchedEvent) {
            ThreadExecutors.scheduleWork {
                xmppVCardEventAggregator.onVCardFetched(accountIdentifier, xmppSdk, msg)
            }
        }

        override fun onVCardOperationResult(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.VCardOperationResultEvent) {
            Log.w(TAG, "onVCardOperationResult we do not currently handle this event ${msg.dumpToString()}")
        }

        override fun onError(vcard: XmppVCard, msg: Xmppvcard.XmppVCardEvents.ErrorEvent) {
            Log.e(TAG, "onError we do not currently handle this event ${msg.dumpToString()}")
        }
    }

    /**
     * Removes both handlers from the stored account but, unlike invalidate, leaves the account,
     * roster and vCard fields set; does nothing when no account is stored.
     */
    fun destroy() {
        getXmppAccount()?.let {
            XmppApiRoster.get(it)?.removeHandler(xmppRosterHandler)
            XmppApiVCard.get(it)?.removeHandler(xmppVCardHandler)
        }
    }

    /**
     * Stores the account first, then registers on its roster and vCard APIs; if either API lookup
     * returns null, that handler is simply not registered.
     */
    fun setXmppAccount(xmppAccount: XmppAccount) {
        mXmppAccount = xmppAccount
        XmppApiRoster.get(xmppAccount)?.addHandler(xmppRosterHandler)
        XmppApiVCard.get(xmppAccount)?.addHandler(xmppVCardHandler)
    }

    /**
     * Clears the SDK objects and removes the handlers from the account.
     */
    fun invalidate() {
        // Roster and vCard are cleared even when no account is stored.
        mXmppRoster = null
        mXmppVCard = null
        getXmppAccount()?.let {
            // The field is nulled before removal, but removal uses the captured account, so it
            // still targets that account's APIs.
            mXmppAccount = null
            XmppApiRoster.get(it)?.removeHandler(xmppRosterHandler)
            XmppApiVCard.get(it)?.removeHandler(xmppVCardHandler)
        }
    }

    fun getXmppAccount(): XmppAccount? = mXmppAccount

    fun setXmppRoster(xmppRoster: XmppRoster) {
        mXmppRoster = xmppRoster
    }

    fun getXmppRoster(): XmppRoster? = mXmppRoster

    fun setXmppVCard(xmppVCard: XmppVCard) {
        mXmppVCard = xmppVCard
    }

    fun getXmppVCard(): XmppVCard? = mXmppVCard

    /**
     * Schedules forwarding of the roster state to the roster event aggregator.
     */
    fun onRosterStateFromProxyChannel(rosterItems: List<Xmpproster.RosterItem>) {
        Log.d(TAG, "onXmppRosterSubscriptionRequestEvent $accountIdentifier")
        // Forwarded like the SDK roster events: identifier, an XmppSdk built when the work runs,
        // and the given items.
        ThreadExecutors.scheduleWork {
            xmppRosterEventAggregator.onRosterStateFromProxyChannel(accountIdentifier, xmppSdk, rosterItems)
        }
    }

    companion object {
        private const val TAG = "XmppSdkObjects"
    }

}
