/*
 * Exposes call log storage through the DAOs as RxJava types, each set to subscribe on the io
 * scheduler. Most reads, writes and deletes are scoped by settings.owner. getAll and
 * getUnreadMissedCalls instead follow the owner emitted by rxSettingsOwner, so they query again
 * whenever it changes. Inserts run deleteRest on deleteDao once they succeed.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

open class LocalDbRepoImpl(
    protected val baseDao: CallLogBaseDao,
    protected val deleteDao: DeleteDao,
    protected val settings: Settings,
    protected val rxSettingsOwner: RxSettingsOwner
) : CallLogApi {

    /**
     * deleteRest runs in doOnSuccess with 200 and the current owner. So it runs only after the
     * insert emits its row id, on the same io thread, and never when the insert fails. An
     * exception from deleteRest becomes an error of the returned Single.
     */
    override fun put(entity: CallLogEntity): Single<Long> {
        return baseDao.put(entity)
                .doOnSuccess {
                    deleteDao.deleteRest(200, settings.owner)
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * The same cleanup runs once, after the whole list is inserted, not once per entity.
     */
    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        return baseDao.put(entities)
                .doOnSuccess {
                    deleteDao.deleteRest(200, settings.owner)
                }
                .subscribeOn(Schedulers.io())
    }

    override fun update(entity: CallLogEntity): Single<Int> {
        return baseDao.update(entity)
                .subscribeOn(Schedulers.io())
    }

    override fun update(entities: List<CallLogEntity>): Single<Int> {
        return baseDao.update(entities)
                .subscribeOn(Schedulers.io())
    }

    override fun get(id: Long): Maybe<CallLogEntity> {
        // settings.owner is read when get is called, not when the Maybe is subscribed, so a later
        // owner change does not affect an already built Maybe.
        return baseDao.get(id, settings.owner)
                .subscribeOn(Schedulers.io())
    }


    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return baseDao.getLast(callType, settings.owner)
                .subscribeOn(Schedulers.io())
    }

    override fun getAll(): Flowable<List<CallLogEntity>> {
        // switchMap drops the previous DAO stream each time a new owner is emitted. LATEST keeps
        // only the newest owner if the DAO side is slow.
        return rxSettingsOwner.behaviorObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { baseDao.callLogChanges(it) }
                .subscribeOn(Schedulers.io())
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        // fromCallable defers the delete and the id mapping until subscription. An empty list
        // passes an empty id list.
        return (Single.fromCallable {
            deleteDao.delete(entities.map {
                it.id
            })
        })
                .subscribeOn(Schedulers.io())
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return Single.fromCallable { deleteDao.delete(entity.id) }
                .subscribeOn(Schedulers.io())
    }

    override fun delete(vararg callTypes: CallType): Single<Unit> {
        // Here settings.owner is read inside the callable, so the owner at subscription time is
        // used.
        return (Single.fromCallable { deleteDao.delete(callTypes, settings.owner) })
                .subscribeOn(Schedulers.io())
    }

    override fun deleteAll(): Single<Unit> {
        return (Single.fromCallable { deleteDao.deleteAll(settings.owner) })
                .subscribeOn(Schedulers.io())
    }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return baseDao.countOfUnreadMissedCallsChanges(settings.owner)
                .subscribeOn(Schedulers.io())
    }

    override fun markAllRead(): Completable {
        return baseDao.markAllRead(settings.owner)
                .subscribeOn(Schedulers.io())
    }

    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return rxSettingsOwner.behaviorObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { baseDao.countUnreadMissedCallsChanges(it) }
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())

    }

    override fun getCount(): Single<Int> {
        return baseDao.getCount(settings.owner)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Does nothing here, since no subscriptions are held by this class.
     */
    override fun destroy() {
    }
}
