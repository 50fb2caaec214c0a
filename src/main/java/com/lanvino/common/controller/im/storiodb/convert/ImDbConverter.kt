package com.lanvino.common.controller.im.storiodb.convert

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.storiodb.ImDatabase
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Moves the conversations and messages of the older storage into the Room tables of the owner's
 * ImDatabase. The older tables ("Conversations" and "Messages", the one ImDatabase's migrations
 * keep up to date) live in the same file; the columns both tables have are copied, rows already
 * copied are skipped, and each part is marked converted in the store once done, so it runs again
 * on the next start only if it failed.
 */
class ImDbConverter(private val context: Context, private val owner: String) {

    fun setupConvert(imData: ImData, storage: ImLocalStorage) {
        Completable.fromRunnable { convert(imData, storage) }
                .subscribeOn(Schedulers.io())
                .subscribe({ Log.d(TAG, "conversion done") }, { CrashInDebug.with(TAG, it) })
    }

    private fun convert(imData: ImData, storage: ImLocalStorage) {
        val db = ImDatabase.get(context, owner).openHelper.writableDatabase
        if (!storage.areConversationsConverted()) {
            val copied = copyTable(db, LEGACY_CONVERSATIONS, CONVERSATIONS)
            Log.d(TAG, "conversations copied: $copied")
            storage.conversationsConverted()
            if (copied > 0) {
                // the chat APIs learn of the conversations they may hold messages for
                storage.allConversations.forEach { imData.fireOnConversationAdded(it) }
            }
        }
        if (!storage.areMessagesConverted()) {
            Log.d(TAG, "messages copied: ${copyTable(db, LEGACY_MESSAGES, MESSAGES)}")
            storage.messagesConverted()
        }
    }

    companion object {
        private const val TAG = "ImDbConverter"
        const val LEGACY_CONVERSATIONS = "Conversations"
        const val LEGACY_MESSAGES = "Messages"
        private const val CONVERSATIONS = "im_conversation"
        private const val MESSAGES = "iminstantmessage"

        /**
         * Copies the rows of [from] into [to] through the columns the two share; rows whose key
         * is already in [to] are kept as they are. Returns the rows added, 0 when [from] is
         * missing or is [to] itself (table names ignore case in SQLite).
         */
        @JvmStatic
        fun copyTable(db: SupportSQLiteDatabase, from: String, to: String): Int {
            if (from.equals(to, ignoreCase = true)) {
                return 0
            }
            val fromColumns = columns(db, from)
            if (fromColumns.isEmpty()) {
                return 0
            }
            val shared = columns(db, to).filter { column -> fromColumns.any { it.equals(column, ignoreCase = true) } }
            if (shared.isEmpty()) {
                return 0
            }
            val list = shared.joinToString(", ") { "`$it`" }
            val before = count(db, to)
            db.execSQL("INSERT OR IGNORE INTO `$to` ($list) SELECT $list FROM `$from`")
            return (count(db, to) - before).toInt()
        }

        private fun columns(db: SupportSQLiteDatabase, table: String): List<String> {
            val names = ArrayList<String>()
            db.query("PRAGMA table_info(`$table`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(nameIndex))
                }
            }
            return names
        }

        private fun count(db: SupportSQLiteDatabase, table: String): Long =
                db.query("SELECT COUNT(*) FROM `$table`").use { if (it.moveToFirst()) it.getLong(0) else 0L }
    }
}
