/*
 * Declares the reactive contract that each call-log backend implements for storing, updating,
 * reading, deleting and counting call-log entries, including the unread missed calls.
 * CallLogRepository holds one implementation at a time and forwards every call to it.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

interface CallLogApi {
    fun put(entity: CallLogEntity): Single<Long>

    fun put(entities: List<CallLogEntity>): Single<List<Long>>

    fun update(entity: CallLogEntity): Single<Int>

    fun update(entities: List<CallLogEntity>): Single<Int>

    /**
     * Maybe lets a lookup complete without a value when no entry matches.
     */
    fun get(id: Long): Maybe<CallLogEntity>

    fun getLast(callType: CallType): Maybe<CallLogEntity>

    fun getAll(): Flowable<List<CallLogEntity>>

    fun delete(entities: List<CallLogEntity>): Single<Unit>

    fun delete(entity: CallLogEntity): Single<Unit>

    fun delete(vararg callTypes: CallType): Single<Unit>

    fun deleteAll(): Single<Unit>

    fun markAllRead(): Completable

    fun getCountOfUnreadMissedCalls(): Flowable<Int>

    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>>

    fun getCount(): Single<Int>

    /**
     * CallLogRepository calls this on the old implementation before replacing it, and again from
     * its own destroy.
     */
    fun destroy()
}
