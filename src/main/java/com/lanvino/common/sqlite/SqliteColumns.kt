@file:JvmName("SqliteColumns")

package com.lanvino.common.sqlite

import androidx.sqlite.db.SupportSQLiteDatabase

/** The column names of the table, in table order; empty when the table does not exist. */
fun getColumns(database: SupportSQLiteDatabase, table: String): List<String> {
    // A table name cannot be a bound parameter: it is quoted as an identifier instead.
    val quoted = "\"" + table.replace("\"", "\"\"") + "\""
    database.query("PRAGMA table_info($quoted)").use { cursor ->
        val nameIndex = cursor.getColumnIndexOrThrow("name")
        val columns = ArrayList<String>(cursor.count)
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(nameIndex))
        }
        return columns
    }
}
