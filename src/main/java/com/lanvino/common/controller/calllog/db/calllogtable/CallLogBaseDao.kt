package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.calllog.db.CallLogBase
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Reads and writes of the calllog table. Owner-scoped reads return only the entries of that
 * settings owner (provisioningUser) that are not marked deleted, newest first, unless the method
 * says otherwise.
 */
@Dao
abstract class CallLogBaseDao {

    /** Replaces a row with the same id, so a stored entry can be written back whole. */
    @Insert(entity = CallLogBase::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun put(entity: CallLogEntity): Single<Long>

    @Insert(entity = CallLogBase::class, onConflict = OnConflictStrategy.REPLACE)
    abstract fun put(entities: List<CallLogEntity>): Single<List<Long>>

    @Update(entity = CallLogBase::class)
    abstract fun update(entity: CallLogEntity): Single<Int>

    @Update(entity = CallLogBase::class)
    abstract fun update(entities: List<CallLogEntity>): Single<Int>

    @Query("SELECT * FROM calllog WHERE id = :id AND provisioningUser = :owner AND deleted = 0")
    abstract fun get(id: Long, owner: String): Maybe<CallLogEntity>

    /** The entry when its deleted mark equals [deleted]. */
    @Query("SELECT * FROM calllog WHERE id = :id AND provisioningUser = :owner AND deleted = :deleted")
    abstract fun get(id: Long, owner: String, deleted: Boolean): Maybe<CallLogEntity>

    @Query("SELECT * FROM calllog WHERE id = :id AND provisioningUser = :owner AND deleted = 0")
    abstract fun getBlocking(id: Long, owner: String): CallLogEntity?

    @Query("SELECT * FROM calllog WHERE id = :id AND provisioningUser = :owner AND deleted = :deleted")
    abstract fun getBlocking(id: Long, owner: String, deleted: Boolean): CallLogEntity?

    /** Any row with this id, whatever its owner or deleted mark. */
    @Query("SELECT * FROM calllog WHERE id = :id")
    abstract fun getById(id: Long): CallLogEntity?

    /** The owner's row the sync server knows by [serverId], deleted mark included. */
    @Query("SELECT * FROM calllog WHERE serverId = :serverId AND provisioningUser = :owner LIMIT 1")
    abstract fun getByServerId(serverId: Long, owner: String): Maybe<CallLogEntity>

    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 AND callType IN (:callTypes) ORDER BY date DESC")
    abstract fun getAllByCallTypes(callTypes: Array<out CallType>, owner: String): Single<List<CallLogEntity>>

    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 ORDER BY date DESC")
    abstract fun getAll(owner: String): Single<List<CallLogEntity>>

    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 AND unread = 1 ORDER BY date DESC")
    abstract fun getAllUnread(owner: String): Single<List<CallLogEntity>>

    /** Emits the owner's list now and again after every change of the table. */
    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 ORDER BY date DESC")
    abstract fun callLogChanges(owner: String): Flowable<List<CallLogEntity>>

    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 AND callType = :callType ORDER BY date DESC LIMIT 1")
    abstract fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity>

    @Query("SELECT COUNT(*) FROM calllog WHERE provisioningUser = :owner AND deleted = 0")
    abstract fun getCount(owner: String): Single<Int>

    @Query("UPDATE calllog SET unread = 0 WHERE provisioningUser = :owner AND unread = 1")
    abstract fun markAllRead(owner: String): Completable

    @Query("SELECT COUNT(*) FROM calllog WHERE provisioningUser = :owner AND deleted = 0 AND unread = 1 AND callType = :callType")
    protected abstract fun countOfUnreadChanges(owner: String, callType: CallType): Flowable<Int>

    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 AND unread = 1 AND callType = :callType ORDER BY date DESC")
    protected abstract fun unreadChanges(owner: String, callType: CallType): Flowable<List<CallLogEntity>>

    /** Number of the owner's unread missed calls, emitted again after every change of the table. */
    open fun countOfUnreadMissedCallsChanges(owner: String): Flowable<Int> = countOfUnreadChanges(owner, CallType.MISSED)

    /** The owner's unread missed calls, emitted again after every change of the table. */
    open fun countUnreadMissedCallsChanges(owner: String): Flowable<List<CallLogEntity>> = unreadChanges(owner, CallType.MISSED)
}
