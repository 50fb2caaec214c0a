/*
 * Holds the schema migrations from version 1 up to 6 as Migration objects, which Room chains when
 * it upgrades an older file. Java callers see these top-level values as static members of
 * ImProviderDbKt. Each step runs raw SQL on the SupportSQLiteDatabase that Room passes in. The
 * steps add columns, create or drop tables, or rebuild the messages table. The 5→6 step reads the
 * live rooms columns first and may wipe both rooms and messages.
 */
@file:JvmName("ImProviderDbKt")

package com.lanvino.common.controller.im.roomdb

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanvino.common.sqlite.getColumns
import com.lanvino.common.util.Log

private const val TAG = "ImProviderDb"
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing rows get chatType -10 from the default, which SQLite needs before it will add a
        // NOT NULL column.
        database.execSQL("ALTER TABLE messages  ADD COLUMN chatType INTEGER default -10 NOT NULL")
    }
}
val MIGRATION_2_3 = object : Migration(2, 3){
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets this step succeed when a chats table is already present.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS `chats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `participants` TEXT NOT NULL, `accountID` TEXT NOT NULL, `modTime` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `deleted` INTEGER NOT NULL)")
    }
}
val MIGRATION_3_4 = object : Migration(3, 4){
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE messages  ADD COLUMN xmppThreadIdValid TEXT default `` NOT NULL")
    }
}
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Log.d(TAG, "Create new table.")
        // The copy table lists only the columns that are kept, so the rebuild leaves out
        // xmppThreadIdValid from step 3→4.
        database.execSQL("CREATE TABLE new_Messages (\n" +
                "                        id INTEGER PRIMARY KEY NOT NULL,\n" +
                "                        chatId INTEGER NOT NULL, \n" +
                "                        chatType INTEGER NOT NULL, \n" +
                "                        status INTEGER NOT NULL,\n" +
                "                        creationTime INTEGER NOT NULL, \n" +
                "                        modificationTime INTEGER NOT NULL, \n" +
                "                        text TEXT NOT NULL, \n" +
                "                        externalId TEXT NOT NULL, \n" +
                "                        read INTEGER NOT NULL, \n" +
                "                        remoteAddress TEXT NOT NULL\n" +
                "                        )")

        Log.d(TAG, "Move data.")
        // Both column lists must match in order. Ids are copied as they are, so primary keys and
        // existing references stay the same.
        database.execSQL("""
INSERT INTO new_Messages (id, chatId, chatType, status, creationTime, modificationTime, text, externalId, read, remoteAddress) 
SELECT                    id, chatId, chatType, status, creationTime, modificationTime, text, externalId, read, remoteAddress FROM Messages""")

        Log.d(TAG, "Drop old table.")
        // SQLite table names are case-insensitive, so Messages and messages name the same table.
        database.execSQL("DROP TABLE Messages")
        Log.d(TAG, "Rename table.")
        database.execSQL("ALTER TABLE new_Messages RENAME TO messages")

        Log.d(TAG, "Creating messages index.")
        // The index is recreated because dropping the old table dropped its indexes. UNIQUE makes
        // later inserts with a repeated externalId fail, and this statement fails if copied rows
        // already share one.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_messages_externalId ON messages (externalId)")
        Log.d(TAG, "End.")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Log.d(TAG, "Start.")

        Log.d(TAG, "Drop chats table.")
        // Plain DROP TABLE, so the chats table created in step 2→3 must exist or this statement
        // fails.
        database.execSQL("DROP TABLE chats")

        val toBeAdded = "isPrivateRoom"
        // Checks the live schema, because at this point rooms may or may not have an isPrivateRoom
        // column.
        val roomsColumns = getColumns(database, "rooms")
        if (roomsColumns.contains(toBeAdded)) {
            Log.d(TAG, "Detected $toBeAdded column, starting fixup.")

            Log.d(TAG, "Dropping table.")
            // Dropping and recreating the table discards every stored room. The new schema has no
            // isPrivateRoom column.
            database.execSQL("DROP TABLE rooms")
            Log.d(TAG, "Creating new rooms table with proper schema.")

            database.execSQL(
                    "CREATE TABLE rooms (\n" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "type INTEGER NOT NULL, \n" +
                            "chatKey TEXT NOT NULL, \n" +
                            "jid TEXT NOT NULL, \n" +
                            "name TEXT NOT NULL, \n" +
                            "description TEXT NOT NULL, \n" +
                            "owners TEXT NOT NULL, \n" +
                            "members TEXT NOT NULL, \n" +
                            "invited TEXT NOT NULL, \n" +
                            "password TEXT NOT NULL, \n" +
                            "color INTEGER NOT NULL, \n" +
                            "accountId TEXT NOT NULL, \n" +
                            "publicRoom INTEGER NOT NULL, \n" +
                            "modTime INTEGER NOT NULL, \n" +
                            "creationTime INTEGER NOT NULL, \n" +
                            "state TEXT NOT NULL, \n" +
                            "joinTime INTEGER NOT NULL, \n" +
                            "topic TEXT NOT NULL, \n" +
                            "notificationsLevel TEXT NOT NULL, \n" +
                            "isOpen INTEGER NOT NULL, \n" +
                            "isModerated INTEGER NOT NULL, \n" +
                            "isPersistent INTEGER NOT NULL, \n" +
                            "roomCreator TEXT NOT NULL, \n" +
                            "anonymousMode TEXT NOT NULL" +
                            ")"
            )
            Log.d(TAG, "Clearing messages table.")
            // Messages are cleared together with the rooms, so no message keeps a chatId from the
            // dropped rooms.
            database.execSQL("DELETE FROM Messages")
        } else {
            // When the column is absent, rooms and messages are left untouched.
            Log.d(TAG, "Column $toBeAdded not detected.")
        }

        Log.d(TAG, "End.")
    }

}
