package com.lanvino.common.controller.contacts.local.favorites

import android.app.Application
import android.database.sqlite.SQLiteDatabase

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FavoritesDatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var database: FavoritesDatabase? = null

    @After
    fun close() {
        database?.close()
    }

    @Test
    fun version1RowsMoveToSharedFavoritesKeyedByContact() {
        val file = app.getDatabasePath("favorites.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE Favorites (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, preferred_address TEXT, " +
                    "preferred_action INTEGER NOT NULL DEFAULT 0, image_uri TEXT)")
            v1.execSQL("INSERT INTO Favorites VALUES (42, 'Ann', 'sip:ann@example.org', 1, NULL)")
            v1.version = 1
        }

        val dao = FavoritesDatabase.create(app).also { database = it }.dao
        val favorites = dao.getAllFavoritesByOwnerAndEmptyOwner("bob")

        assertEquals(1, favorites.size)
        val ann = favorites[0]
        assertEquals(42, ann.contactID)
        assertEquals("", ann.mOwner)
        assertEquals("sip:ann@example.org", ann.preferredAddress)
        assertEquals(FavoriteDataItem.ACTION_TYPE_CALL, ann.preferredAction)
    }

    @Test
    fun ownersSeeTheirOwnAndSharedFavoritesOnly() {
        val dao = FavoritesDatabase.create(app).also { database = it }.dao
        dao.insert(listOf(
                FavoriteDataItem.builder(1, "alice", "Zed").build(),
                FavoriteDataItem.builder(2, "bob", "Bea").build(),
                FavoriteDataItem.builder(3, "", "amy").build()))

        val names = dao.getAllFavoritesByOwnerAndEmptyOwner("alice").map { it.name }

        assertEquals(listOf("amy", "Zed"), names)
    }
}
