package com.lanvino.common.mdm;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Databases as the build's storage gives them. A Java interface so that Kotlin callers can read
 * the factory both as getSQLiteOpenHelperFactory() and as the property sqLiteOpenHelperFactory.
 */
public interface DBFactory {
    /** Handed to Room's openHelperFactory by every Room database of the app. */
    SupportSQLiteOpenHelper.Factory getSQLiteOpenHelperFactory();
}
