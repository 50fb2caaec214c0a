/*
 * Defines the favorites database at schema version 2 and builds it with the shared SQLite
 * open-helper factory. The one migration rebuilds the version 1 table into the current one.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log

@Database(entities = [(FavoriteDataItem::class)], version = 2)
abstract class FavoritesDatabase : RoomDatabase() {

    abstract val dao: FavoritesDao

    companion object {
        private const val TAG = "FavoritesDatabase"

        fun create(context: Context): FavoritesDatabase {
            val builder = Room.databaseBuilder(context, FavoritesDatabase::class.java, "favorites.db")
            builder.openHelperFactory(Factories.getDBFactory().sqLiteOpenHelperFactory)
            // Lets the DAO's blocking methods run on any calling thread, including the main
            // thread.
            builder.allowMainThreadQueries()
            builder.addMigrations(MIGRATION_1_2)
            return builder.build()
        }

        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                Log.d(TAG, "Creating favorites_room table..")
                // An INTEGER PRIMARY KEY column is the SQLite rowid alias, so the copy below can
                // leave out _id and new ids are assigned.
                database.execSQL("""
                    CREATE TABLE favorites_room (
                    _id INTEGER PRIMARY KEY UNIQUE NOT NULL, 
                    contactID INTEGER NOT NULL,
                    owner TEXT NOT NULL, 
                    name TEXT NOT NULL, 
                    preferred_address TEXT,
                    preferred_action INTEGER default '0' NOT NULL, 
                    image_uri TEXT)
                    """.trimIndent())

                Log.d(TAG, "Moving data..")
                // The old _id becomes contactID, and owner '' makes every migrated row visible to
                // all owners through the OR owner='' queries.
                database.execSQL("""
                    INSERT INTO favorites_room (contactID, owner, name, preferred_address, preferred_action, image_uri)
                    SELECT                      _id,       '',    name, preferred_address, preferred_action, image_uri FROM Favorites 
                    """.trimIndent())

                Log.d(TAG, "Cleaning up..")
                // The old table is dropped only after its rows have been copied.
                database.execSQL("DROP TABLE Favorites")
            }
        }
    }
}
