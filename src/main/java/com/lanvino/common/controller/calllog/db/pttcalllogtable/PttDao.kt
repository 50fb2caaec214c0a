package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.calllog.db.CallLogPtt
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Reads and writes of ptt_call_log. Owner-scoped lists are newest first.
 */
@Dao
abstract class PttDao {
    @Insert(entity = CallLogPtt::class)
    abstract fun put(entity: PttCallLogEntity): Single<Long>

    @Insert(entity = CallLogPtt::class)
    abstract fun put(entities: List<PttCallLogEntity>): Single<List<Long>>

    @Update(entity = CallLogPtt::class)
    abstract fun update(entity: PttCallLogEntity): Single<Int>

    @Update(entity = CallLogPtt::class)
    abstract fun update(entities: List<PttCallLogEntity>): Single<Int>

    @Delete(entity = CallLogPtt::class)
    abstract fun delete(entity: PttCallLogEntity): Completable

    @Delete(entity = CallLogPtt::class)
    abstract fun delete(entities: List<PttCallLogEntity>): Completable

    /** Every entry of this call type, whatever its owner. */
    @Query("DELETE FROM ptt_call_log WHERE callType = :type")
    abstract fun deleteAllByType(type: PttCallType): Completable

    @Query("DELETE FROM ptt_call_log WHERE id = :id AND owner = :owner")
    abstract fun deleteById(id: Long, owner: String): Completable

    @Query("DELETE FROM ptt_call_log WHERE owner = :owner")
    abstract fun deleteAll(owner: String): Completable

    /** Keeps the owner's [count] newest entries and removes the older ones. */
    @Query("DELETE FROM ptt_call_log WHERE owner = :owner AND id NOT IN " +
            "(SELECT id FROM ptt_call_log WHERE owner = :owner ORDER BY createdAt DESC LIMIT :count)")
    abstract fun deleteRest(count: Int, owner: String)

    @Query("UPDATE ptt_call_log SET seen = 1 WHERE owner = :owner AND seen = 0")
    abstract fun markAllAsSeen(owner: String): Completable

    @Query("SELECT * FROM ptt_call_log WHERE id = :id AND owner = :owner")
    abstract fun getByLocalId(id: Long, owner: String): Maybe<PttCallLogEntity>

    @Query("SELECT * FROM ptt_call_log WHERE owner = :owner AND callType = :type ORDER BY createdAt DESC")
    abstract fun getAllByOwnerAndType(owner: String, type: PttCallType): Single<List<PttCallLogEntity?>>

    /** Emits the owner's list now and again after every change of the table. */
    @Query("SELECT * FROM ptt_call_log WHERE owner = :owner ORDER BY createdAt DESC")
    abstract fun changesBy(owner: String): Flowable<List<PttCallLogEntity>>

    @Query("SELECT COUNT(*) FROM ptt_call_log WHERE owner = :owner AND seen = 0 AND callType = :type")
    protected abstract fun countOfUnseenChanges(owner: String, type: PttCallType): Flowable<Int>

    /** Number of the owner's unseen missed sessions, emitted again after every change of the table. */
    open fun countOfUnseenMissedLogs(owner: String): Flowable<Int> = countOfUnseenChanges(owner, PttCallType.MISSED)
}
