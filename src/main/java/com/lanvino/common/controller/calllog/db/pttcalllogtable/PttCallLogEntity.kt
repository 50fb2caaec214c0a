package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * One push-to-talk call log entry: the row shape of ptt_call_log (declared for Room by
 * CallLogPtt), columns as MIGRATION_6_7 creates them.
 *
 * remoteId is the channel name for ONE_TO_MANY sessions and the "sip:"/"xmpp:" address of the
 * other party for ONE_TO_ONE sessions.
 */
open class PttCallLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    /** The settings owner the entry belongs to. */
    val owner: String,
    val sessionType: PttSessionType,
    val callType: PttCallType,
    /** Epoch milliseconds. */
    val createdAt: Long = System.currentTimeMillis(),
    val remoteId: String,
    val remoteDisplayName: String,
    val seen: Boolean = false
) {
    /**
     * A new, unseen entry created now: [username] is the owner, [type] the session type,
     * [date_dialed] the call direction, [channelId] the remote id and [buddyName] its display name.
     */
    @Ignore
    constructor(
        username: String,
        type: PttSessionType,
        date_dialed: PttCallType,
        channelId: String,
        buddyName: String
    ) : this(0L, username, type, date_dialed, System.currentTimeMillis(), channelId, buddyName, false)

    override fun equals(other: Any?): Boolean = other is PttCallLogEntity && id == other.id &&
            owner == other.owner && sessionType == other.sessionType && callType == other.callType &&
            createdAt == other.createdAt && remoteId == other.remoteId &&
            remoteDisplayName == other.remoteDisplayName && seen == other.seen

    override fun hashCode(): Int = (id.hashCode() * 31 + remoteId.hashCode()) * 31 + createdAt.hashCode()

    override fun toString(): String =
        "PttCallLogEntity(id=$id, owner=$owner, $sessionType, $callType, createdAt=$createdAt, remoteId=$remoteId, seen=$seen)"
}
