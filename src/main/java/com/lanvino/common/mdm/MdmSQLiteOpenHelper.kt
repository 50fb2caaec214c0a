package com.lanvino.common.mdm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Base of the app's hand-written SQLite helpers. On an MDM build the database file would be kept
 * in the managed container; this build keeps it where Android's SQLiteOpenHelper puts it.
 */
abstract class MdmSQLiteOpenHelper(
        context: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
) : SQLiteOpenHelper(context, name, factory, version)
