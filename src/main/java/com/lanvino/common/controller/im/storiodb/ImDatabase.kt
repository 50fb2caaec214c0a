/*
 * Room database holding conversations, messages, metadata and sync records, with one open instance
 * at a time bound to an owner string. get returns the cached instance for the same owner, or
 * closes it and builds a fresh one when the owner changes, so callers must not keep using a
 * database obtained for a previous owner. Each owner gets its own file name. Four migrations carry
 * an existing file from schema 1 up to 5: they add the meta table, add a swiped column, rebuild
 * Messages with NOT NULL columns and an index, and add the sync_requests table.
 */
package com.lanvino.common.controller.im.storiodb

import android.content.Context
import android.text.TextUtils
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

@Database(entities = [ImConversationData::class, InstantMessageData::class, ImMetaData::class, ImSyncRecord::class], version = 5)
@TypeConverters(Converter::class)
abstract class ImDatabase : RoomDatabase() {
    abstract val conversationDao: ImConversationDao
    abstract val messageDao: InstantMessageDao
    abstract val imMetaDao: ImMetaDao
    abstract val syncDao: ImSyncDao

    companion object {
        /**
         * The braces are literal in the file name; only %s is replaced by the owner.
         */
        private const val DB_NAME = "messages{%s}.db"
        private const val TAG = "ImDatabase"
        /**
         * Shared across all callers and replaced whenever the owner changes; guarded by the
         * companion's monitor.
         */
        private var instance: ImDatabase? = null
        private var currentOwner = ""

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Start.")
                // Name is unique with ON CONFLICT REPLACE, so inserting an existing Name
                // overwrites that row, while a duplicate Value aborts because Value carries its
                // own UNIQUE constraint.
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS im_meta(
                      _id INTEGER PRIMARY KEY,
                      Name TEXT NOT NULL ON CONFLICT ABORT, 
                      Value TEXT NOT NULL UNIQUE, 
                      CONSTRAINT ImMetaNameConstraint UNIQUE(Name) ON CONFLICT REPLACE)
                      """)
                Log.d(TAG, "End.")

            }
        }

        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Start.")
                // Existing rows get 0 for the new swiped column through its default.
                database.execSQL("ALTER TABLE Messages ADD COLUMN swiped INTEGER DEFAULT 0")
                /*
                   ALTER TABLE Messages
                 Field      | Type
                 swiped     | INTEGER
                */
                Log.d(TAG, "End.")

            }
        }

        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create the new table
                Log.d(TAG, "Create new table.")
                // SQLite cannot change column constraints in place, so Messages is rebuilt as a
                // new table with NOT NULL columns, filled, and renamed over the old one.
                database.execSQL("CREATE TABLE new_Messages (\n" +
                        "                        _id INTEGER PRIMARY KEY NOT NULL,\n" +
                        "                        conversationId INTEGER NOT NULL, \n" +
                        "                        status INTEGER NOT NULL, \n" +
                        "                        time INTEGER NOT NULL,\n" +
                        "                        modTime INTEGER NOT NULL, \n" +
                        "                        message TEXT NOT NULL, \n" +
                        "                        externalId TEXT NOT NULL, \n" +
                        "                        deleted INTEGER NOT NULL, \n" +
                        "                        error INTEGER NOT NULL, \n" +
                        "                        serverId INTEGER NOT NULL,\n" +
                        "                        xmppThreadId TEXT,\n" +
                        "                        syncRev INTEGER NOT NULL,\n" +
                        "                        remoteAddress TEXT NOT NULL,\n" +
                        "                        fileTransferState INTEGER NOT NULL,\n" +
                        "                        filePath TEXT, \n" +
                        "                        fileSize INTEGER NOT NULL,\n" +
                        "                        swiped INTEGER NOT NULL)")


                Log.d(TAG, "Move data.")
                // Copy the data
                database.execSQL("\n" +
                        "INSERT INTO new_Messages (_id, conversationId, status, time, modTime, message, externalId, deleted, error, serverId, xmppThreadId, \n" +
                        "  syncRev, remoteAddress, fileTransferState, filePath, fileSize, swiped) \n" +
                        "SELECT                    _id, conversationId, status, time, modTime, message, externalId, deleted, error, serverId, xmppThreadId, \n" +
                        "  syncRev, remoteAddress, fileTransferState, filePath, fileSize, swiped FROM Messages")

                // Remove the old table
                Log.d(TAG, "Drop old table.")
                // The old table must be dropped before the rename, or the name Messages would
                // still be taken.
                database.execSQL("DROP TABLE Messages")
                // Change the table name to the correct one
                Log.d(TAG, "Rename table.")
                database.execSQL("ALTER TABLE new_Messages RENAME TO Messages")
                Log.d(TAG, "Creating messages index.")
                // The index is created after the rename so that it belongs to the final Messages
                // table.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_Messages_conversationId_time ON Messages (conversationId, time)")
                Log.d(TAG, "End.")
            }
        }

        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Migration 4 -> 5 started")

                database.execSQL("""
                   CREATE TABLE sync_requests (
                    id INTEGER PRIMARY KEY NOT NULL,
                    record_id INTEGER NOT NULL,
                    request_id INTEGER NOT NULL,
                    record_type TEXT NOT NULL,
                    request_type TEXT NOT NULL,
                    try_count INTEGER NOT NULL
                   )
                """)

                Log.d(TAG, "Migration executed successful")
            }
        }

        /**
         * With the same owner, the cached instance is returned, or a new one is built if none
         * exists yet. With a different owner, the old instance is closed first, so any earlier
         * reference to it stops working.
         */
        fun get(context: Context, owner: String): ImDatabase = synchronized(this) {
            if (currentOwner == owner) {
                instance ?: buildDb(context, owner)
            } else {
                instance?.close()
                buildDb(context, owner)
            }
        }

        private fun buildDb(context: Context, owner: String): ImDatabase {
            // Takes the same monitor as get; Kotlin's synchronized is reentrant, so calling this
            // from get does not deadlock.
            synchronized(this) {
                val database = create(context, owner)
                instance = database
                currentOwner = owner
                return database
            }
        }

        /**
         * The open helper factory comes from Factories.getDBFactory(), and main-thread queries are
         * allowed so the DAOs can be called synchronously from any thread. Migrations are applied
         * in sequence from the file's stored version up to 5.
         */
        private fun create(context: Context, owner: String) = Room
                .databaseBuilder(context, ImDatabase::class.java, getDbName(owner))
                .openHelperFactory(Factories.getDBFactory().sqLiteOpenHelperFactory)
                .allowMainThreadQueries()
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()

        private fun getDbName(owner: String): String {
            // An empty owner gives the prefix before the brace plus .db, that is messages.db;
            // owner u1 gives messages{u1}.db.
            return if (TextUtils.isEmpty(owner)) {
                "${DB_NAME.substring(0, DB_NAME.indexOf("{"))}.db"
            } else {
                String.format(DB_NAME, owner)
            }
        }
    }
}
