package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallLogsEntry
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import org.threeten.bp.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/** Turns Xsi documents into the app's directory entries and call log rows. */
object BroadWorksObjectConversion {
    private const val TAG = "BroadWorksObjectConversion"

    /** One directory entry per record of the page, in server order. */
    fun toDataObjects(page: Enterprise): List<BWContactDataObject> = page.entries.map {
        BWContactDataObject(it.userId, it.firstName, it.lastName, it.number, it.extension, it.impId, it.bridgeId,
                it.roomId, it.emailAddress, it.zip, it.location, it.mobile)
    }

    fun toCallLogEntityMap(logs: CallLogs, account: Account): ConcurrentHashMap<Long, CallLogEntity> =
        toMap(logs.placed, logs.received, logs.missed, account)

    fun toCallLogEntityMap(logs: EnhancedCallLogs, account: Account): ConcurrentHashMap<Long, CallLogEntity> =
        toMap(logs.placed, logs.received, logs.missed, account)

    /**
     * Rows keyed by id: the server's numeric call log id, or (for ids that are not numbers) a
     * hash of the id. externalId keeps the server id, which deleting a row on the server needs.
     */
    private fun toMap(placed: List<CallLogsEntry>, received: List<CallLogsEntry>, missed: List<CallLogsEntry>,
                      account: Account): ConcurrentHashMap<Long, CallLogEntity> {
        val map = ConcurrentHashMap<Long, CallLogEntity>()
        for ((type, entries) in listOf(CallType.OUTGOING to placed, CallType.INCOMING to received, CallType.MISSED to missed)) {
            for (entry in entries) {
                val id = entry.callLogId.toLongOrNull() ?: (type.name + entry.callLogId + entry.time + entry.phoneNumber).hashCode().toLong()
                map[id] = CallLogEntity(
                        id = id,
                        callType = type,
                        externalId = entry.callLogId,
                        number = entry.phoneNumber,
                        remoteName = entry.name,
                        date = parseTime(entry.time),
                        accountUsername = account.getStr(EAccountSetting.UserName),
                        accountDomain = account.getStr(EAccountSetting.Domain))
            }
        }
        return map
    }

    /** Xsi times are ISO 8601 with an offset; an unreadable one counts as 0 (sorted last). */
    private fun parseTime(time: String): Long = try {
        OffsetDateTime.parse(time).toInstant().toEpochMilli()
    } catch (e: Exception) {
        Log.w(TAG, "Unreadable call time: $time")
        0L
    }
}
