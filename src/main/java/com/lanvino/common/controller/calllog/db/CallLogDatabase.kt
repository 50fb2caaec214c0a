/*
 * Defines the Room database that stores call log, sync and PTT call log entities at schema version
 * 8, together with the chain of migrations that bring older on-disk schemas up to that version.
 * Callers get an instance through get or create, and both go through createOrGet. That method
 * builds the database with a custom open helper factory and registers all seven migrations. It
 * then hands the new instance's call log DAO to a helper that may import rows from an older
 * database. destroy closes the instance.
 */
package com.lanvino.common.controller.calllog.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanvino.common.controller.calllog.db.calllogapi.CallLogApiDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.calllogtable.SoftDelete
import com.lanvino.common.controller.calllog.db.migration.CallLogRoomDbMigrationHelper
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttDao
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

/**
 * The version must equal the end version of the last registered migration, so Room can walk
 * 1→2→…→8 when it opens an older file.
 */
@Database(
    entities = arrayOf(CallLogBase::class, CallLogsSync::class, CallLogPtt::class),
    version = 8
)
/**
 * These converters apply to fields of every entity listed above and to the parameters of every DAO
 * of this database.
 */
@TypeConverters(CallLogDataTypeConverter::class)
abstract class CallLogDatabase: RoomDatabase() {

    /**
     * Room generates these accessors, and each returns a DAO bound to this instance.
     */
    abstract fun callLogDao(): CallLogBaseDao
    abstract fun apiDao(): CallLogApiDao
    abstract fun syncDao(): SyncDao
    abstract fun softDeleteDao(): SoftDelete
    abstract fun hardDeleteDao(): HardDelete
    abstract fun pttCallLogDao(): PttDao

    /**
     * After this the instance's connection is closed, so any further queries need a new instance
     * from get or create.
     */
    fun destroy() {
        close()
    }

    companion object {
        private const val TAG = "CallLogDatabase"
        private const val DATABASE_NAME = "calllog.db"

        /**
         * Renames the calllog column recordPath to recordFileName by rebuilding the table and
         * copying the rows, rather than altering the column in place.
         */
        private val MIGRATION_1_2: Migration =
            object : Migration(1, 2) {
                private val TABLE_NAME_TMP = "calllog_tmp"
                private val TABLE_SCHEMA = "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, number TEXT NOT NULL, callType TEXT NOT NULL, date INTEGER NOT NULL, durationSeconds INTEGER NOT NULL, provisioningUser TEXT NOT NULL, accountId INTEGER NOT NULL, accountUsername TEXT NOT NULL, accountDomain TEXT NOT NULL, remoteDomain TEXT NOT NULL, remoteName TEXT NOT NULL, recordFileName TEXT NOT NULL, forwardedTo TEXT NOT NULL, hostedCollab INTEGER NOT NULL, externalId TEXT NOT NULL, unread INTEGER NOT NULL"
                private val TABLE_COLUMNS = "id, number, callType, date, durationSeconds, provisioningUser, accountId, accountUsername, accountDomain, remoteDomain, remoteName, recordFileName, forwardedTo, hostedCollab, externalId, unread"
                private val AFFECTED_COLUMN_NAME_OLD = "recordPath"
                private val AFFECTED_COLUMN_NAME_NEW = "recordFileName"
                // replace swaps the single occurrence of recordFileName, so this list reads "…,
                // remoteName, recordPath, forwardedTo, …" and lines up position by position with
                // TABLE_COLUMNS.
                private val TABLE_COLUMNS_OLD =
                    TABLE_COLUMNS.replace(AFFECTED_COLUMN_NAME_NEW, AFFECTED_COLUMN_NAME_OLD)

                override fun migrate(database: SupportSQLiteDatabase) {
                    Log.d(TAG, "Migration 1 -> 2 start...")
                    //check if we actually need to perform migration
                    try {
                        // "WHERE 0" returns no rows, but the cursor still reports the column
                        // names, so this reads the schema without scanning data. If this query
                        // throws, the error is only logged and the rebuild below still runs.
                        database.query("SELECT * FROM calllog WHERE 0").use { cursor ->
                            val columns = cursor.columnNames

                            if (!columns.contains(AFFECTED_COLUMN_NAME_OLD)) {
                                //we don't need to migrate
                                Log.d(
                                    TAG,
                                    "Migration 1 -> 2 current schema already in proper format, nothing to do"
                                )
                                return
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Migration 1 -> 2 something went wrong", e)
                    }

                    // setTransactionSuccessful is reached only after all four statements succeed.
                    // An exception therefore skips it, and endTransaction rolls back to the
                    // original calllog table.
                    database.beginTransaction()
                    try {
                        //rebuild the table and copy the rows over, renaming the record column
                        database.execSQL("ALTER TABLE calllog RENAME TO $TABLE_NAME_TMP")
                        database.execSQL("CREATE TABLE calllog($TABLE_SCHEMA)")
                        // Copies by position: for example, recordPath, twelfth in the old list,
                        // lands in recordFileName, twelfth in the new one, and every other column
                        // maps to itself.
                        database.execSQL("INSERT INTO calllog($TABLE_COLUMNS) SELECT $TABLE_COLUMNS_OLD FROM $TABLE_NAME_TMP")
                        database.execSQL("DROP TABLE $TABLE_NAME_TMP")
                        Log.d(TAG, "Migration 1 -> 2 done successfully")
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Log.e(TAG, "Migration 1 -> 2 something went wrong", e)
                    } finally {
                        database.endTransaction()
                    }
                }
            }

        /**
         * Adds three columns for server sync, and existing rows receive each column's DEFAULT
         * value.
         */
        val MIGRATION_2_3: Migration =
            object : Migration(2, 3) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    try {
                        database.execSQL("ALTER TABLE calllog ADD COLUMN uniqueId TEXT NOT NULL DEFAULT ''")
                        database.execSQL("ALTER TABLE calllog ADD COLUMN serverId INTEGER NOT NULL DEFAULT ''")
                        database.execSQL("ALTER TABLE calllog ADD COLUMN syncRevision INTEGER NOT NULL DEFAULT ''")
                        Log.d(TAG, "Migration 2 -> 3 done successfully")
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Log.fail(TAG, "Migration 2 -> 3 something went wrong", e)
                    } finally {
                        database.endTransaction()
                    }
                }
            }

        /**
         * Adds deviceName, so rows that existed before this step hold an empty string.
         */
        val MIGRATION_3_4: Migration =
            object : Migration(3, 4) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.beginTransaction()
                    try {
                        database.execSQL("ALTER TABLE calllog ADD COLUMN deviceName TEXT NOT NULL DEFAULT ''")
                        Log.d(TAG, "Migration 3 -> 4 done successfully")
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Log.fail(TAG, "Migration 3 -> 4 something went wrong", e)
                    } finally {
                        database.endTransaction()
                    }
                }
            }

        /**
         * Adds the deleted flag with 0 for existing rows. Unlike the steps 2→3 and 3→4, it runs
         * its single statement without its own beginTransaction.
         */
        val MIGRATION_4_5: Migration =
            object : Migration(4, 5) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    Log.d(TAG, "Migration 4 -> 5 start")
                    try {
                        database.execSQL("ALTER TABLE calllog ADD COLUMN deleted INTEGER NOT NULL DEFAULT '0'")
                        Log.d(TAG, "Migration 4 -> 5 done successfully")
                    } catch (e: Exception) {
                        Log.fail(TAG, "Migration 4 -> 5 failed.", e)
                    }
                }
            }

        /**
         * Creates the queue table of remote sync requests. action is backquoted because it is an
         * SQL keyword. ON DELETE CASCADE means deleting a calllog row also removes its requests
         * wherever foreign keys are enforced.
         */
        val MIGRATION_5_6: Migration =
            object : Migration(5, 6) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    Log.d(TAG, "Migration 5 -> 6 start")
                    try {
                        database.execSQL(
                            """CREATE TABLE remote_sync_requests(
                                sync_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                                call_log_id INTEGER NOT NULL,
                                request_id INTEGER NOT NULL,
                                `action` TEXT NOT NULL,
                                try_count INTEGER NOT NULL,
                                FOREIGN KEY(`call_log_id`) REFERENCES `calllog`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                                )"""
                        )
                        Log.d(TAG, "Migration 5 -> 6 done successfully")
                    } catch (e: Exception) {
                        Log.fail(TAG, "Migration 5 -> 6 failed.", e)
                    }
                }
            }

        /**
         * IF NOT EXISTS makes this statement do nothing when ptt_call_log is already present,
         * instead of throwing.
         */
        val MIGRATION_6_7: Migration =
            object : Migration(6, 7) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    Log.d(TAG, "Migration 6 -> 7 start")
                    try {
                        database.execSQL(
                            """CREATE TABLE IF NOT EXISTS ptt_call_log(
                                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                                owner TEXT NOT NULL,
                                sessionType TEXT NOT NULL,
                                callType TEXT NOT NULL,
                                createdAt INTEGER NOT NULL,
                                remoteId TEXT NOT NULL,
                                remoteDisplayName TEXT NOT NULL,
                                seen INTEGER NOT NULL
                                )"""
                        )
                        Log.d(TAG, "Migration 6 -> 7 done successfully")
                    } catch (e: Exception) {
                        Log.fail(TAG, "Migration 6 -> 7 failed.", e)
                    }
                }
            }

        /**
         * Adds the videoCall flag, so every existing row reads 0.
         */
        val MIGRATION_7_8: Migration =
            object : Migration(7, 8) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    Log.d(TAG, "Migration 7 -> 8 start")
                    try {
                        database.execSQL("ALTER TABLE calllog ADD COLUMN videoCall INTEGER NOT NULL DEFAULT '0'")
                        Log.d(TAG, "Migration 7 -> 8 done successfully")
                    } catch (e: Exception) {
                        Log.fail(TAG, "Migration 7 -> 8 failed", e)
                    }
                }
            }

        /**
         * Each call runs builder.build() and so returns a newly built instance. reset only decides
         * whether the callback is added and main-thread queries are allowed. With reset false,
         * neither happens and callback is ignored.
         */
        private fun createOrGet(
            context: Context,
            callback: Callback?,
            reset: Boolean,
            settings: Settings
        ): CallLogDatabase {
            // Passing applicationContext keeps the database from holding a shorter-lived context.
            // The open helper factory comes from Factories and replaces Room's default one.
            val builder = Room.databaseBuilder(
                context.applicationContext,
                CallLogDatabase::class.java, DATABASE_NAME
            ).openHelperFactory(Factories.getDBFactory().sqLiteOpenHelperFactory)
            // Every version hop must be registered. The builder sets no destructive fallback, so a
            // missing hop makes Room throw when it opens a file of that older version.
            builder.addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8
            )
            if (reset) {
                callback?.let { builder.addCallback(it) }
                builder.allowMainThreadQueries()
            }

            // Room opens the file and runs any pending migrations on first access, which may be
            // the helper call on the next line.
            val instance: CallLogDatabase = builder.build()
            // The import runs before the instance is returned, so callers only see the database
            // after any import from the old store has been attempted.
            CallLogRoomDbMigrationHelper.tryToMigrateFromOldDatabaseIfNecessary(context, instance.callLogDao(), settings)
            return instance
        }

        /**
         * Passes reset = true, so the callback is registered and main-thread queries are allowed.
         * As an operator it can be called as CallLogDatabase[context, callback, settings].
         */
        operator fun get(
            context: Context,
            callback: Callback,
            settings: Settings
        ): CallLogDatabase {
            return createOrGet(context, callback, true, settings)
        }

        /**
         * Passes no callback and reset = false, so queries on this instance stay off the main
         * thread.
         */
        fun create(context: Context, settings: Settings): CallLogDatabase {
            return createOrGet(context, null, false, settings)
        }
    }
}
