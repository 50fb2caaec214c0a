package com.lanvino.common.controller.calllog.db.calllogapi

import androidx.room.Dao
import androidx.room.Query
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Single

/**
 * Call history as the local web API hands it out: one page of the owner's entries that are not
 * marked deleted, newest first.
 */
@Dao
interface CallLogApiDao {
    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner AND deleted = 0 ORDER BY date DESC LIMIT :count OFFSET :offset")
    fun getHistory(owner: String, count: Int, offset: Int): Single<List<CallLogEntity>>
}
