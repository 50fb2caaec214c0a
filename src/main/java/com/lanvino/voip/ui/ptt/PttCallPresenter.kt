/*
 * Gives the PTT call screen its collaborators and derived streams, with every dependency read from
 * BriaGraph when accessed. getSipUriForTwoWayCall maps the conversation session stream to an
 * optional SIP URI. The URI is present only for a one-to-one session whose contact data has one.
 * onStart clears the PTT notification, and the call-head members pass through to pushToTalk and
 * pttCallHead.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.pushtotalk.PttCallHead
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.pushtotalk.getPttContactData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class PttCallPresenter : AbstractPresenter() {

    val pttCallHead: PttCallHead
        get() = BriaGraph.pttCallHead
    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk
    val pttConversations: PttConversations
        get() = BriaGraph.pttConversations
    val pttMute: PttMute
        get() = BriaGraph.pttMute
    val contactsApi: ContactsApiImpl
        get() = BriaGraph.contactsApi
    val notificationPtt: NotificationPtt
        get() = BriaGraph.notificationPtt
    val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    /**
     * A bound function reference handed to getPttContactData for resolving contacts by number.
     */
    private val findContactByNumber
        get() = BriaGraph::findContactByNumber

    fun onStart() {
        // Dismisses any PTT notification each time the call screen starts.
        Log.d("PttCallPresenter", "onStart, dismissing notification.")
        notificationPtt.dismissNotification()
    }

    /**
     * Contact lookup runs on the computation scheduler, and each session is paired with its own
     * lookup. Emits missing when the contact data has no sipUri.
     */
    fun getSipUriForTwoWayCall(): Observable<Optional<String>> {
        // The contact lookup in the first map runs for every session, including None and channel
        // sessions. The second map then decides whether the URI is kept.
        return pttConversations.sessionObservable
                .observeOn(Schedulers.computation())
                .map { session ->
                    session to Optional.fromNullable(
                            getPttContactData(session, xmppBuddies, findContactByNumber).sipUri)
                }
                .map { (session, remotePartyPhoneNumber) ->
                    when (session) {
                        is PttConversations.PttSession.Some -> {
                            // For example, a one-to-one session whose contact has SIP URI u emits
                            // u. A channel session emits missing even when its contact data has a
                            // URI.
                            when (session.sessionKind) {
                                is PttConversations.PttSession.Some.SessionKind.Channel -> Optional.missing<String>()
                                is PttConversations.PttSession.Some.SessionKind.OneToOne -> remotePartyPhoneNumber
                            }
                        }
                        is PttConversations.PttSession.None -> Optional.missing<String>()
                    }
                }
    }

    /**
     * Passes through to pttMute, which decides whether muting is allowed.
     */
    fun isMuteAllowed(): Boolean = pttMute.isAllowed()
    /**
     * Reads pushToTalk on each access, so callers should keep the returned Flowable instead of
     * reading it again.
     */
    val callHeadsButtonVisible: Flowable<Boolean>
        get() = pushToTalk.pttCallHeadsAllowedFlowable

    /**
     * Delegates to pttCallHead to show the call head.
     */
    fun showPttCallHead() {
        pttCallHead.showPttCallHead()
    }
}
