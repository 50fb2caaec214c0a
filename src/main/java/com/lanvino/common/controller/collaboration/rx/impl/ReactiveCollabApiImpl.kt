/*
 * Runs conference invite and configuration requests through a short-lived collaboration account,
 * returning RxJava Singles and Completables. Each public call creates, configures and enables an
 * account, waits for it to register, and picks the first conference whose socketModerator flag is
 * set. It then makes the request and passes the result through disconnectAndCarry, which disables
 * and deletes the account. Created handles are kept in connectedAccounts so that a failure or
 * disconnectAll can release every account still open. Work switches between the IO and computation
 * schedulers supplied by SchedulerProvider.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.account.EAccountState
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.util.reactive.api.SchedulerProvider
import com.counterpath.sdk.pb.VccsConference
import io.reactivex.Single
import io.reactivex.SingleTransformer
import java.util.Collections
import java.util.concurrent.TimeUnit.SECONDS

class ReactiveCollabApiImpl(
        private val accountsApi: CollabAccountsSdkApi,
        private val conferenceApi: ISipVccsConferenceApi,
        private val entityManager: ConferenceEntityManager,
        private val schedulers: SchedulerProvider
) : ReactiveCollabApi {

    /**
     * The invite response becomes a ConferenceInvite built from joinUrl and textInvite, and the
     * accountId in the EventHolder is kept for the disconnect step.
     */
    override fun getInviteUrl() = getMyConferenceIds()
            .flatMap { conferenceApi.getConferenceInvite(accountId = it.first, conferenceId = it.second) }
            .observeOn(schedulers.computation())
            .map { it.copy(data = ConferenceInvite(url = it.data.joinUrl, textInvite = it.data.textInvite)) }
            .compose(disconnectAndCarry())

    override fun getConferenceConfig() = getMyConferenceIds()
            .flatMap { conferenceApi.getConferenceConfig(accountId = it.first, conferenceId = it.second) }
            .observeOn(schedulers.computation())
            .map { it.copy(data = ConferenceConfig(it.data)) }
            .compose(disconnectAndCarry())

    override fun setConferenceConfig(config: ConferenceConfig) = getMyConferenceIds()
            .flatMap {
                // convertToRequest gives a pair: first is sent as value and second as flag. The
                // returned Completable becomes a Single carrying an EventHolder, so
                // disconnectAndCarry knows which account to release. The final toCompletable drops
                // the config again.
                config.convertToRequest().run {
                    val carryData = EventHolder(accountId = it.first, conferenceId = it.second, data = config)
                    conferenceApi.setConferenceConfig(
                            accountId = carryData.accountId,
                            conferenceId = carryData.conferenceId,
                            value = first,
                            flag = second
                    ).toSingleDefault(carryData)
                }
            }
            .compose(disconnectAndCarry())
            .toCompletable()

    /**
     * A handle is added here when an account is created. It is removed when disconnectAccount sees
     * UNREGISTERED for it, or by disconnectAll.
     */
    private val connectedAccounts: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf<Int>())

    override fun disconnectAll() {
        // Copying under the set's own lock keeps the iteration from racing with adds and removes
        // made on Rx threads.
        val accounts = synchronized(connectedAccounts) { connectedAccounts.toList() }
        // Each account blocks for at most DEATH_TIMEOUT seconds, and runCatching swallows timeouts
        // and errors so one stuck account does not stop the rest.
        accounts
                .map { runCatching { disconnectAccount(it).toCompletable().blockingGet(DEATH_TIMEOUT, SECONDS) } }.toList()
        // Snapshot handles are removed whether or not their disconnect succeeded, while handles
        // added after the snapshot stay tracked.
        connectedAccounts.removeAll(accounts)
    }

    /**
     * Disconnects the account once the request has finished and passes its data on.
     */
    private fun <T> disconnectAndCarry() = SingleTransformer<EventHolder<T>, T> {
        // The timeout is 8 seconds for the whole upstream chain, including connecting the account.
        // After a success the account is disconnected and the disconnect's result is replaced by
        // the carried data; after a failure every account still connected is released.
        it.timeout(CONFERENCE_TIMEOUT, SECONDS, schedulers.computation()).flatMap { disconnectAccount(accountId = it.accountId, carryData = it.data) }
                .doOnError { disconnectAll() }
    }

    /**
     * Filters the conference list down to moderated conferences and keeps the same accountId.
     */
    private val findMyConferences: (EventHolder<List<VccsConference.ConferenceDetails>>) -> EventHolder<List<VccsConference.ConferenceDetails>> = { conferences ->
        conferences.copy(data = conferences.data.filter { it.socketModerator })
    }

    /**
     * If no moderated conference exists, the filter completes empty and toSingle fails with
     * NoSuchElementException. That failure still reaches disconnectAndCarry, so the account is
     * released.
     */
    private fun getMyConferenceIds(): Single<Pair<Int, Int>> = getConnectedAccountId(true)
            .observeOn(schedulers.io())
            .flatMap { conferenceApi.getConferenceList(accountId = it) }
            // pick my conference and drop empty results
            .observeOn(schedulers.computation())
            .map(findMyConferences)
            .filter { it.data.isNotEmpty() }
            .map { it.accountId to it.data[0].id.toInt() }
            .toSingle()
            .observeOn(schedulers.io())

    /**
     * Emits a handle only after the account reports REGISTERED. Creation and settings failures
     * throw, and an unregistering state throws when errorOnFlakyNetwork is true or is ignored
     * otherwise.
     */
    private fun getConnectedAccountId(errorOnFlakyNetwork: Boolean) = Single
            .fromCallable { entityManager.createCollabAccount(null) }
            .subscribeOn(schedulers.computation())
            .map { emptyAccount ->
                val accountHandle = accountsApi.createAccount()
                if (accountHandle == CollabAccountsSdkApi.NOT_CREATED) throw IllegalStateException("Collab account not created")
                emptyAccount.id = accountHandle
                // The handle is tracked before the account is enabled, so a later registration
                // failure or timeout still lets disconnectAll release it.
                connectedAccounts.add(accountHandle)
                emptyAccount
            }
            .map {
                if (!accountsApi.updateAccount(it.id, it.sdkSettings)) throw IllegalStateException("Collab account settings not updated") else it
            }
            .observeOn(schedulers.io())
            .flatMapObservable { accountsApi.enableAccount(it.id) }
            .observeOn(schedulers.computation())
            // skip repeated states
            .distinctUntilChanged { before, after -> before.newState == after.newState }
            .filter {
                // For example, the states REGISTERING, REGISTERED pass only REGISTERED. With
                // UNREGISTERED first and errorOnFlakyNetwork true, the chain errors instead.
                if (
                    it.newState == EAccountState.UNREGISTERING.stateId
                    || it.newState == EAccountState.UNREGISTERED.stateId
                ) {
                    if (errorOnFlakyNetwork) throw IllegalStateException("Collab account disconnected")
                    else false
                } else it.newState == EAccountState.REGISTERED.stateId
            }
            .map { it.vccsAccountHandle }
            .firstElement()
            .toSingle()

    /**
     * The fresh Any is only carried to the end, so callers just wait for completion.
     */
    private fun disconnectAccount(accountId: Int) = disconnectAccount(accountId, Any())

    /**
     * Waits for the first UNREGISTERED event, stops tracking that handle, and deletes the account,
     * failing if deletion returns false. If the events end without UNREGISTERED, toSingle errors.
     */
    private fun <T> disconnectAccount(accountId: Int, carryData: T) = accountsApi.disableAccount(accountId)
            .subscribeOn(schedulers.io()).observeOn(schedulers.io()) // wait on IO scheduler
            .filter { it.newState == EAccountState.UNREGISTERED.stateId }
            .observeOn(schedulers.computation()) // map on computation
            .map { it.vccsAccountHandle }
            .map { connectedAccounts.remove(it); it }
            .map { if (!accountsApi.deleteAccount(it)) throw IllegalStateException("Account not deleted") else carryData }
            .firstElement()
            .toSingle()

    data class ConferenceInvite(
            val url: String,
            val textInvite: String
    )

    companion object {
        // Seconds allowed for a whole request chain, including account registration.
        private const val CONFERENCE_TIMEOUT = 8L
        // Seconds each disconnect may block inside disconnectAll.
        private const val DEATH_TIMEOUT = 2L
    }
}
