/*
 * Bridges the callback-based SipVccsAccountApi to RxJava: account state changes come out as an
 * Observable, and each conference request as a Single (a Completable for setting the
 * configuration) whose value is wrapped in an EventHolder with the account and conference it
 * answers. The SDK object is held in api, which watchStack swaps as SIP stacks come and go. Each
 * stream reads api only when it is subscribed, so a stream built before a stack starts still works
 * if it is subscribed later. Every handler filters on the ids it was made for, so requests for
 * different accounts or conferences can run side by side.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.pb.VccsAccount
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * The SDK's conference (VCCS) API of the running SIP stack as reactive streams: each request
 * registers a handler for its answer (matched by account and conference) before it is sent, and
 * removes it once answered or disposed. Refusals of the service end the stream with
 * [CollabConferenceFailure]; without a SIP stack every request fails.
 */
class VccsSdkApi : CollabAccountsSdkApi, ISipVccsConferenceApi {

    /**
     * Written from the SIP stack stream and read on whatever thread subscribes, hence volatile; it
     * is null between stacks.
     */
    @Volatile
    private var api: SipVccsAccountApi? = null

    init {
        watchStack()
    }

    /** Follows the SIP stack: a stopped stack completes the stream, so the next one is waited for. */
    private fun watchStack() {
        // The subscription is never kept or disposed. Each completed stream starts a fresh watch
        // through this same method, while an error is only logged and ends the watch for good.
        SipStackManagerInstanceObservable.getObservable().subscribe(
                { api = SipVccsAccountApi.get(it.sipPhone as SipPhone) },
                { Log.e(TAG, "SIP stack stream failed", it) },
                { api = null; watchStack() })
    }

    // ---- accounts ------------------------------------------------------------------------------

    override fun createAccount(): Int = api?.createAccount() ?: CollabAccountsSdkApi.NOT_CREATED

    /**
     * Gives false both when no stack is running and when the SDK refuses the settings, so the
     * caller cannot tell the two apart.
     */
    override fun updateAccount(accountId: Int, settings: VccsAccount.AccountSettings): Boolean =
            api?.configureAccount(accountId, settings) ?: false

    /**
     * The stream never completes on its own: every state change of the account passes until the
     * subscriber disposes, and the caller decides which state counts as done.
     */
    override fun enableAccount(accountId: Int): Observable<VccsAccount.VccsAccountStateChangedEvent> =
            accountStates(accountId) { it.enableAccount(accountId) }

    override fun disableAccount(accountId: Int): Observable<VccsAccount.VccsAccountStateChangedEvent> =
            accountStates(accountId) { it.disableAccount(accountId) }

    override fun deleteAccount(accountId: Int): Boolean = api?.destroyAccount(accountId) ?: false

    private fun accountStates(accountId: Int, send: (SipVccsAccountApi) -> Unit): Observable<VccsAccount.VccsAccountStateChangedEvent> =
            Observable.create { emitter: ObservableEmitter<VccsAccount.VccsAccountStateChangedEvent> ->
                val sdk = api ?: return@create emitter.onError(CollabAccountException("No SIP stack for conference account $accountId"))
                val handler = object : SipVccsAccountApi.Handler {
                    override fun onAccountStateChanged(event: VccsAccount.VccsAccountStateChangedEvent) {
                        // Events for other accounts are dropped, so enable and disable streams for
                        // several accounts do not see each other's changes.
                        if (event.vccsAccountHandle == accountId) emitter.onNext(event)
                    }
                }
                // The handler is in place before send runs, so a state change raised while the
                // request is being sent already has a listener. The cancellable removes it when
                // the subscriber disposes.
                sdk.addHandler(handler)
                emitter.setCancellable { sdk.removeHandler(handler) }
                send(sdk)
            }

    // ---- conference requests -------------------------------------------------------------------

    override fun getConferenceList(accountId: Int): Single<EventHolder<List<VccsConference.ConferenceDetails>>> =
            request(accountId, EventHolder.NO_CONFERENCE, { it.getConferenceList(accountId) }) { emitter ->
                object : SipVccsAccountApi.Handler {
                    // The list request is keyed with NO_CONFERENCE (-1), so only a refusal that
                    // names conference -1 for this account fails it.
                    override fun onConferenceList(account: Int, conferences: List<VccsConference.ConferenceDetails>) {
                        if (account == accountId) emitter.onSuccess(EventHolder(accountId, data = conferences))
                    }
                }
            }

    override fun getConferenceInvite(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceInviteEvent>> =
            request(accountId, conferenceId, { it.getConferenceInvite(accountId, conferenceId) }) { emitter ->
                object : SipVccsAccountApi.Handler {
                    override fun onConferenceInvite(account: Int, conference: Int, event: VccsConference.ConferenceInviteEvent) {
                        // Both ids must match, because an invite for another conference of the
                        // same account belongs to a different request.
                        if (account == accountId && conference == conferenceId) emitter.onSuccess(EventHolder(accountId, conferenceId, event))
                    }
                }
            }

    override fun getConferenceConfig(accountId: Int, conferenceId: Int): Single<EventHolder<VccsConference.ConferenceConfiguration>> =
            request(accountId, conferenceId, { it.getConferenceConfig(accountId, conferenceId) }) { emitter ->
                object : SipVccsAccountApi.Handler {
                    override fun onConferenceConfig(account: Int, conference: Int, config: VccsConference.ConferenceConfiguration) {
                        if (account == accountId && conference == conferenceId) emitter.onSuccess(EventHolder(accountId, conferenceId, config))
                    }
                }
            }

    /**
     * The flag names which fields of value are to be set, as ConferenceConfig.convertToRequest
     * builds it. For example, a config with only a title gives FLAG_TITLE alone.
     */
    override fun setConferenceConfig(accountId: Int, conferenceId: Int, value: VccsConference.ConferenceConfiguration, flag: Int): Completable =
            request(accountId, conferenceId, { it.setConferenceConfig(accountId, conferenceId, value, flag) }) { emitter: SingleEmitter<Unit> ->
                object : SipVccsAccountApi.Handler {
                    override fun onConferenceConfigSet(account: Int, conference: Int) {
                        // The answer carries no data. Unit lets the shared Single path be reused,
                        // and ignoreElement then turns the result into a Completable.
                        if (account == accountId && conference == conferenceId) emitter.onSuccess(Unit)
                    }
                }
            }.ignoreElement()

    /**
     * conferenceHandle is the id that both the answer and a refusal are matched on; guest is
     * passed to the SDK unchanged.
     */
    override fun getXmppAccountInfo(accountId: Int, conferenceHandle: Int, guest: Boolean): Single<EventHolder<VccsConference.XMPPAccountInfoEvent>> =
            request(accountId, conferenceHandle, { it.getXmppAccountInfo(accountId, conferenceHandle, guest) }) { emitter ->
                object : SipVccsAccountApi.Handler {
                    override fun onXmppAccountInfo(account: Int, conference: Int, event: VccsConference.XMPPAccountInfoEvent) {
                        if (account == accountId && conference == conferenceHandle) emitter.onSuccess(EventHolder(accountId, conferenceHandle, event))
                    }
                }
            }

    /**
     * Sends a request with the handler [answer] makes listening for its answer; a refusal of the
     * same account and conference fails the request.
     */
    private fun <T> request(accountId: Int, conferenceId: Int, send: (SipVccsAccountApi) -> Unit,
                            answer: (SingleEmitter<T>) -> SipVccsAccountApi.Handler): Single<T> =
            Single.create { emitter: SingleEmitter<T> ->
                val sdk = api ?: return@create emitter.onError(CollabConferenceFailure("no SIP stack"))
                val answerHandler = answer(emitter)
                val failureHandler = object : SipVccsAccountApi.Handler {
                    override fun onConferenceFailure(account: Int, conference: Int, reason: String) {
                        // Uses tryOnError because a refusal may come after the answer or after
                        // disposal. At that point onError would pass the exception to RxJava's
                        // global error handler.
                        if (account == accountId && conference == conferenceId) emitter.tryOnError(CollabConferenceFailure(reason))
                    }
                }
                sdk.addHandler(answerHandler)
                sdk.addHandler(failureHandler)
                // RxJava runs this cancellable when the Single succeeds, fails or is disposed, so
                // neither handler outlives its request.
                emitter.setCancellable {
                    sdk.removeHandler(answerHandler)
                    sdk.removeHandler(failureHandler)
                }
                send(sdk)
            }

    companion object {
        private const val TAG = "VccsSdkApi"
    }
}
