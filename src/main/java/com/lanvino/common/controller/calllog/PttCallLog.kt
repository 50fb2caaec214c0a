/*
 * Wraps the PTT call-log DAO in Rx streams that run on the io scheduler, and scopes most queries
 * and deletes to an owner. Most methods read settings.owner when they are called. The two Flowable
 * streams instead follow rxSettingsOwner.behaviorObservable and start a new DAO query for each
 * owner it emits. Inserts go straight to the DAO, then trim the current owner's rows.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class PttCallLog(private val db: CallLogDatabase, private val settings: Settings, private val rxSettingsOwner: RxSettingsOwner) {
    /**
     * settings.owner is read when the insert succeeds, not when add is called, so the trim applies
     * to whichever owner is current then. The trim runs inside doOnSuccess, so the new row id is
     * emitted only after trimming finishes. If deleteRest throws, the Single errors even though
     * the row was already inserted.
     */
    fun add(entity: PttCallLogEntity): Single<Long> {
        return db.pttCallLogDao().put(entity)
                // trim the current owner's log to 200 entries after each insert
                .doOnSuccess { db.pttCallLogDao().deleteRest(200, settings.owner) }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * The trim runs once per batch, after the whole list is inserted, not once per entity.
     */
    fun add(entity: List<PttCallLogEntity>): Single<List<Long>> {
        return db.pttCallLogDao().put(entity)
                // trim the current owner's log to 200 entries after each insert
                .doOnSuccess { db.pttCallLogDao().deleteRest(200, settings.owner) }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * No owner is passed to the DAO here, unlike the id-based and bulk methods below.
     */
    fun update(entity: PttCallLogEntity): Single<Int> {
        return db.pttCallLogDao().update(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun update(entity: List<PttCallLogEntity>): Single<Int> {
        return db.pttCallLogDao().update(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun delete(entity: PttCallLogEntity): Completable {
        return db.pttCallLogDao().delete(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun delete(entity: List<PttCallLogEntity>): Completable {
        return db.pttCallLogDao().delete(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * settings.owner is read when this method is called, not on subscribe. The rows are loaded
     * first, null entries are dropped, and the rest are deleted in a single DAO call.
     */
    fun deleteAllByType(type: PttCallType): Completable {
        return db.pttCallLogDao().getAllByOwnerAndType(settings.owner, type)
                .flatMapCompletable { db.pttCallLogDao().delete(it.filterNotNull()) }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun deleteById(id: Long): Completable {
        return db.pttCallLogDao().deleteById(id, settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun deleteAll(): Completable {
        return db.pttCallLogDao().deleteAll(settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun markAllAsSeen(): Completable {
        return db.pttCallLogDao().markAllAsSeen(settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun getById(id: Long): Maybe<PttCallLogEntity> {
        return db.pttCallLogDao().getByLocalId(id, settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun getAllByType(type: PttCallType): Single<List<PttCallLogEntity?>> {
        return db.pttCallLogDao().getAllByOwnerAndType(settings.owner, type)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * switchMap drops the previous owner's query whenever a new owner is emitted: after owner A
     * then B, only B's counts arrive. LATEST keeps just the newest owner if downstream lags.
     */
    fun countOfUnseenMissedLogs(): Flowable<Int> {
        return rxSettingsOwner.behaviorObservable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { db.pttCallLogDao().countOfUnseenMissedLogs(it) }
    }

    /**
     * This uses the same owner-switching pattern as countOfUnseenMissedLogs, but emits the owner's
     * full entry list on each change.
     */
    fun changes(): Flowable<List<PttCallLogEntity>> {
        return rxSettingsOwner.behaviorObservable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { db.pttCallLogDao().changesBy(it) }
    }
}
