package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * Removal of call log entries. [HardDelete] removes the rows, [SoftDelete] only marks them deleted
 * so that the remote sync can still remove them on the server.
 */
interface DeleteDao {
    fun delete(id: Long)

    fun delete(ids: List<Long>)

    /** Every entry of the owner whose type is one of [callTypes]. */
    fun delete(callTypes: Array<out CallType>, owner: String)

    fun deleteAll(owner: String)

    /** Keeps the owner's [count] newest entries and removes the older ones. */
    fun deleteRest(count: Int, owner: String)
}
