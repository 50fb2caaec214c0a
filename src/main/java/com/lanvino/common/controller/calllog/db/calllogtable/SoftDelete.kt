package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Query

/**
 * Marks calllog rows deleted instead of removing them. The owner-scoped reads skip marked rows;
 * the remote sync removes them (HardDelete) once the server has confirmed the deletion.
 */
@Dao
interface SoftDelete : DeleteDao {
    @Query("UPDATE calllog SET deleted = 1 WHERE id = :id")
    override fun delete(id: Long)

    @Query("UPDATE calllog SET deleted = 1 WHERE id IN (:ids)")
    override fun delete(ids: List<Long>)

    @Query("UPDATE calllog SET deleted = 1 WHERE provisioningUser = :owner AND callType IN (:callTypes)")
    override fun delete(callTypes: Array<out CallType>, owner: String)

    @Query("UPDATE calllog SET deleted = 1 WHERE provisioningUser = :owner")
    override fun deleteAll(owner: String)

    @Query("UPDATE calllog SET deleted = 1 WHERE provisioningUser = :owner AND deleted = 0 AND id NOT IN " +
            "(SELECT id FROM calllog WHERE provisioningUser = :owner AND deleted = 0 ORDER BY date DESC LIMIT :count)")
    override fun deleteRest(count: Int, owner: String)
}
