/*
 * Wraps the local call-log repository so that each successful local change is also sent to the
 * remote storage. Each override first runs the parent's local operation and, only if it succeeds,
 * calls the matching remote method with the affected ids on the io scheduler. Bulk deletes and
 * mark-all-read first read the owner's matching rows so their ids are known. A background clean-up
 * of never-synced rows starts on construction, and destroy disposes its subscription.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RemoteSyncRepoImpl constructor(
        db: CallLogDatabase,
        private val remote: CallLogRemoteStorage,
        settings: Settings,
        rxSettingsOwner: RxSettingsOwner
) : LocalDbRepoImpl(db.callLogDao(), db.softDeleteDao() as DeleteDao, settings, rxSettingsOwner) {

    private val TAG = "RemoteSyncRepoImpl"

    private val disposable: Disposable

    init {
        Log.d(TAG, "Created")

        //pre sync item clean-up: remove items that were never synced and have no pending sync request
        disposable = baseDao.getAll(settings.owner)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .toObservable()
                .flatMapIterable { it }
                .filter { it.serverId == 0L && it.syncRevision == 0L }
                .flatMapMaybe { db.syncDao().getJoinedByCallLogId(it.id) }
                .filter { it.items.isEmpty() }
                .map { it.callLog }
                .doOnSubscribe { Log.d(TAG, "Pre sync item clean-up: Started.") }
                .doOnComplete { Log.d(TAG, "Pre sync item clean-up: Completed.") }
                .subscribe({
                    // Runs inside the subscriber on the io thread and uses the hard-delete DAO, so
                    // the row is removed rather than soft-deleted.
                    db.hardDeleteDao().delete(it.id)
                    Log.d(TAG, "Pre sync item clean-up. Deleted ent with id: ${it.id}")
                }, {
                    CrashInDebug.with(TAG, "Pre sync item clean-up: Error", it)
                })
    }

    override fun put(entity: CallLogEntity): Single<Long> {
        // The remote side receives the id returned by the local insert. If the insert fails, the
        // remote is never called.
        return super.put(entity)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.add(it) }
    }

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        return super.put(entities)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.add(it) }
    }

    override fun update(entity: CallLogEntity): Single<Int> {
        // On the remote side a successful update is only reported as marking the entry seen.
        return super.update(entity)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.markAsSeen(entity.id) }
    }

    override fun update(entities: List<CallLogEntity>): Single<Int> {
        return super.update(entities)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.markAsSeen(entities.map { it.id }) }
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        return super.delete(entities)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.deleteEtities(entities.map { it.id }) }
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return super.delete(entity)
                .observeOn(Schedulers.io())
                .doOnSuccess { remote.deleteEntity(entity.id) }
    }

    override fun delete(vararg callTypes: CallType): Single<Unit> {
        return baseDao
                .getAllByCallTypes(callTypes, settings.owner)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    // The parent's Unit result is replaced by the fetched list, so the next step
                    // can send those ids to the remote.
                    super.delete(it).map { _ -> it }
                }
                .doOnSuccess { remote.deleteEtities(it.map { item -> item.id }) }
                .map { Unit }
    }

    override fun deleteAll(): Single<Unit> {
        return baseDao
                .getAll(settings.owner)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    // The id list is read before the local delete runs, so the remote receives
                    // exactly the rows that existed for the owner at that moment.
                    super.deleteAll().map { _ -> it }
                }
                .doOnSuccess { remote.deleteEtities(it.map { item -> item.id }) }
                .map { Unit }
    }

    override fun markAllRead(): Completable {
        // The remote is told the rows are seen before the local markAllRead runs, so a local
        // failure leaves the remote already updated.
        return baseDao.getAllUnread(settings.owner)
                .subscribeOn(Schedulers.io())
                .doOnSuccess { remote.markAsSeen(it.map { item -> item.id }) }
                .flatMapCompletable {
                    super.markAllRead()
                }
    }

    override fun destroy() {
        super.destroy()
        // Stops the clean-up stream if it is still running.
        disposable.dispose()
        Log.d(TAG, "Destroyed")
    }
}
