/*
 * Forwards every call-log operation to one backend picked from settings: the Broadworks
 * implementation when Broadworks is fully enabled, otherwise remote sync when both sync settings
 * are true, otherwise the local database. The backend is built in init and rebuilt whenever a
 * watched setting changes, and the old one is destroyed before its replacement is created. Each
 * build also starts a background cleanup of conference rows when collaboration is off. The cleanup
 * subscriptions are kept in composite until destroy clears them.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * Facade with three different implementations of [CallLogApi] interface.
 *
 * To inject expected implementation use [ISettingsObserver] feature. Each time when settings
 * related call log are changed [onSettingsChanged()] method will be triggered to create expected
 * instance.
 */
class CallLogRepository internal constructor(
        private val settings: Settings,
        private val db: CallLogDatabase,
        private val broadWorksModule: BroadworksModule,
        private val bwServiceMgtController: BWServiceMgtController,
        private val rxSettingsOwner: RxSettingsOwner,
        private val remote: CallLogRemoteStorage
) : ISettingsObserver {
    private val TAG = "CallLogRepoManager"
    /**
     * Holds only the cleanup subscriptions from alignDataWithSettings; swapping repo does not
     * clear it, so earlier cleanups stay in it.
     */
    private val composite = CompositeDisposable()
    /**
     * Replaced on settings changes, so a stream returned earlier keeps using the implementation
     * that was current when it was requested.
     */
    private var repo: CallLogApi
    /**
     * Read fresh on every access and checked first in create, so it outranks sync.
     */
    private val isBwOn: Boolean
        get() {
            return broadWorksModule.isBroadworksFullEnabled
        }
    private val isSyncOn: Boolean
        get() {
            return settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)
        }

    /**
     * If collaboration is off but in DB data is still present -> it should be deleted.
     */
    private fun alignDataWithSettings() {
        // Either flag being false is enough to trigger the cleanup.
        if (settings.getBool(ESetting.FeatureCollaboration) && settings.getBool(ESetting.CollaborationEnabled)) {
            return
        }
        Log.d(TAG, "Collaboration is off delete all collaboration history from local database.")

        // The query covers only the current owner's conference and hosted-conference rows; the
        // filter skips empty results so no delete is issued with nothing to remove.
        val disposable = db.callLogDao()
                .getAllByCallTypes(arrayOf(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED), settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .filter{ it.isNotEmpty() }
                .subscribe({
                    db.hardDeleteDao().delete(it.map { it.id })
                    Log.d(TAG, "Deleted ${it.size} collaboration logs from db.")
                }) {
                    // Failures are reported here rather than passed on, so a failed cleanup never
                    // stops the backend from being built.
                    CrashInDebug.with(TAG, "Error occurred while deleting collaboration history", it)
                }

        disposable.addTo(composite)
    }

    /**
     * changedSettings is ignored: any watched change rebuilds the backend even if the same kind
     * would be chosen again.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        repo.destroy()
        repo = create()
    }

    private fun create(): CallLogApi {
        Log.d(TAG, "Creating repo instance")
        // Branch order sets priority, e.g. with Broadworks on and both sync flags true,
        // BwCallLogDao is built.
        val repo = when {
            isBwOn -> {
                BwCallLogDao(settings, broadWorksModule, bwServiceMgtController)
            }
            isSyncOn -> {
                RemoteSyncRepoImpl(db, remote, settings, rxSettingsOwner)
            }
            else -> {
                LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner)
            }
        }
        // Runs for every backend, including Broadworks, and only cleans the local database.
        alignDataWithSettings()
        Log.d(TAG, "${repo::class.java.name} repo impl created")
        return repo
    }

    /**
     * This must follow the composite initializer above, because create adds the cleanup
     * subscription to composite. The observer is attached only after repo holds a value, so
     * onSettingsChanged never finds it unset.
     */
    init {
        repo = create()
        // The collaboration flags are not in this set, so turning collaboration off alone starts
        // no cleanup until one of these settings changes or the object is rebuilt.
        settings.attachWeakObserver(this, EnumSet.of(ESetting.BroadWorksEnabled,
                ESetting.BroadWorksEnterpriseCallLog,
                ESetting.FeatureRemoteSync,
                ESetting.UseCallHistoryStrettoSync))
    }

    fun put(entity: CallLogEntity): Single<Long> {
        return repo.put(entity)
    }

    fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        return repo.put(entities)
    }

    fun update(entity: CallLogEntity): Single<Int> {
        return repo.update(entity)
    }

    fun update(entities: List<CallLogEntity>): Single<Int> {
        return repo.update(entities)
    }

    operator fun get(id: Long): Maybe<CallLogEntity> {
        return repo.get(id)
    }

    fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return repo.getLast(callType)
    }

    fun getAll(): Flowable<List<CallLogEntity>> {
        return repo.getAll()
    }

    fun delete(entities: List<CallLogEntity>): Single<Unit> {
        // The one-second delay runs on RxJava's computation scheduler, and repo is read only after
        // it, so a backend swapped in during that second performs the delete.
        return Single.just(Unit).delay(1, TimeUnit.SECONDS).flatMap { repo.delete(entities) }
    }

    fun delete(entity: CallLogEntity): Single<Unit> {
        return repo.delete(entity)
    }

    fun delete(vararg callTypes: CallType): Single<Unit> {
        return repo.delete(*callTypes)
    }

    fun deleteAll(): Single<Unit> {
        return repo.deleteAll()
    }

    fun markAllRead(): Completable {
        return repo.markAllRead()
    }

    fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return repo.getCountOfUnreadMissedCalls()
    }

    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return repo.getUnreadMissedCalls()
    }

    fun getCount(): Single<Int> {
        return repo.getCount()
    }

    /**
     * Disposes any cleanup still running, then releases the current backend.
     */
    fun destroy() {
        composite.clear()
        repo.destroy()
    }

}
