package com.lanvino.common.controller.calllog.db.migration

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Brings in the call log of an older database file: a calllog.db left in device-protected
 * storage. Its calllog rows are added to the Room database as new entries and the old file is
 * deleted, so this happens once.
 */
object CallLogRoomDbMigrationHelper {
    private const val TAG = "CallLogRoomDbMigrationHelper"
    private const val OLD_DATABASE_NAME = "calllog.db"

    /**
     * Returns at once; the copy runs on the io scheduler. Rows without an owner are given the
     * current settings owner; rows whose type is unknown are skipped.
     */
    fun tryToMigrateFromOldDatabaseIfNecessary(context: Context, dao: CallLogBaseDao, settings: Settings) {
        val oldFile = findOldDatabase(context) ?: return
        Log.d(TAG, "Old call log database found, migrating its entries")
        Completable.fromAction {
            val entities = readEntities(oldFile, settings.owner)
            if (entities.isNotEmpty()) {
                dao.put(entities).blockingGet()
            }
            SQLiteDatabase.deleteDatabase(oldFile)
            Log.d(TAG, "Migrated ${entities.size} call log entries from the old database")
        }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Log.e(TAG, "Migration from the old call log database failed", it) })
    }

    private fun findOldDatabase(context: Context): File? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null
        }
        val deviceContext = context.createDeviceProtectedStorageContext()
        val file = deviceContext.getDatabasePath(OLD_DATABASE_NAME)
        // The regular location holds the live database; only a separate copy counts as old.
        if (file == null || !file.exists() || file == context.getDatabasePath(OLD_DATABASE_NAME)) {
            return null
        }
        return file
    }

    private fun readEntities(file: File, owner: String): List<CallLogEntity> {
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT * FROM calllog", null).use { cursor ->
                val entities = ArrayList<CallLogEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    toEntity(cursor, owner)?.let { entities.add(it) }
                }
                return entities
            }
        }
    }

    /**
     * Column by column, as older schemas lack the later columns (uniqueId, serverId, deviceName,
     * deleted, videoCall) and named the record file recordPath. Sync state is not carried over.
     */
    internal fun toEntity(cursor: Cursor, owner: String): CallLogEntity? {
        fun str(name: String): String? = cursor.getColumnIndex(name).takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getString(it) }
        fun long(name: String): Long = cursor.getColumnIndex(name).takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getLong(it) } ?: 0L

        val type = CallType.values().firstOrNull { it.name == str("callType") } ?: return null
        return CallLogEntity(
                number = str("number") ?: "",
                callType = type,
                date = long("date"),
                durationSeconds = long("durationSeconds").toInt(),
                provisioningUser = str("provisioningUser")?.takeIf { it.isNotEmpty() } ?: owner,
                accountId = long("accountId").toInt(),
                accountUsername = str("accountUsername") ?: "",
                accountDomain = str("accountDomain") ?: "",
                remoteDomain = str("remoteDomain") ?: "",
                remoteName = str("remoteName") ?: "",
                recordFileName = str("recordFileName") ?: str("recordPath") ?: "",
                forwardedTo = str("forwardedTo") ?: "",
                hostedCollab = long("hostedCollab") != 0L,
                externalId = str("externalId") ?: "",
                unread = long("unread") != 0L,
                uniqueId = str("uniqueId") ?: "",
                deviceName = str("deviceName") ?: "",
                deleted = long("deleted") != 0L,
                videoCall = long("videoCall") != 0L
        )
    }
}
