/*
 * Implements DeleteDao with real DELETE statements, and adds removal by sync server id.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Query

/**
 * Removes calllog rows for good; their sync requests go with them (ON DELETE CASCADE).
 */
@Dao
interface HardDelete : DeleteDao {
    @Query("DELETE FROM calllog WHERE id = :id")
    override fun delete(id: Long)

    @Query("DELETE FROM calllog WHERE id IN (:ids)")
    override fun delete(ids: List<Long>)

    @Query("DELETE FROM calllog WHERE provisioningUser = :owner AND callType IN (:callTypes)")
    override fun delete(callTypes: Array<out CallType>, owner: String)

    @Query("DELETE FROM calllog WHERE provisioningUser = :owner")
    override fun deleteAll(owner: String)

    /**
     * With count 2 and rows dated 1, 2 and 3, rows 3 and 2 stay and row 1 goes. With count 0,
     * every row of the owner goes. Unlike SoftDelete, rows already marked deleted count among the
     * kept newest.
     */
    @Query("DELETE FROM calllog WHERE provisioningUser = :owner AND id NOT IN " +
            "(SELECT id FROM calllog WHERE provisioningUser = :owner ORDER BY date DESC LIMIT :count)")
    override fun deleteRest(count: Int, owner: String)

    /**
     * This is not scoped by owner, so it removes every row with that serverId.
     */
    @Query("DELETE FROM calllog WHERE serverId = :serverId")
    fun deleteByServerId(serverId: Long)

    @Query("DELETE FROM calllog WHERE serverId IN (:serverIds)")
    fun deleteByServerIds(serverIds: List<Long>)
}
