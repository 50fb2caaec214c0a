package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.PrimaryKey

/**
 * One call log entry: the row shape of the calllog table (declared for Room by CallLogBase).
 * Property names are the column names the migrations in CallLogDatabase create.
 *
 * - provisioningUser is the settings owner the entry belongs to; every owner-scoped query filters
 *   on it.
 * - serverId and syncRevision stay 0 until the remote sync server has stored the entry.
 * - deleted marks an entry removed locally while its removal on the sync server is pending.
 */
open class CallLogEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var number: String = "",
    var callType: CallType = CallType.INCOMING,
    /** Start of the call, epoch milliseconds. */
    var date: Long = System.currentTimeMillis(),
    var durationSeconds: Int = 0,
    var provisioningUser: String = "",
    var accountId: Int = 0,
    var accountUsername: String = "",
    var accountDomain: String = "",
    var remoteDomain: String = "",
    var remoteName: String = "",
    var recordFileName: String = "",
    var forwardedTo: String = "",
    var hostedCollab: Boolean = false,
    var externalId: String = "",
    var unread: Boolean = false,
    var uniqueId: String = "",
    var serverId: Long = 0,
    var syncRevision: Long = 0,
    /** Name of the device that answered, for COMPLETED_ELSEWHERE entries. */
    var deviceName: String = "",
    var deleted: Boolean = false,
    var videoCall: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallLogEntity) return false
        return id == other.id && number == other.number && callType == other.callType && date == other.date &&
                durationSeconds == other.durationSeconds && provisioningUser == other.provisioningUser &&
                accountId == other.accountId && accountUsername == other.accountUsername &&
                accountDomain == other.accountDomain && remoteDomain == other.remoteDomain &&
                remoteName == other.remoteName && recordFileName == other.recordFileName &&
                forwardedTo == other.forwardedTo && hostedCollab == other.hostedCollab &&
                externalId == other.externalId && unread == other.unread && uniqueId == other.uniqueId &&
                serverId == other.serverId && syncRevision == other.syncRevision &&
                deviceName == other.deviceName && deleted == other.deleted && videoCall == other.videoCall
    }

    override fun hashCode(): Int = (id.hashCode() * 31 + number.hashCode()) * 31 + date.hashCode()

    override fun toString(): String =
        "CallLogEntity(id=$id, callType=$callType, date=$date, owner=$provisioningUser, serverId=$serverId, " +
                "unread=$unread, deleted=$deleted)"
}
