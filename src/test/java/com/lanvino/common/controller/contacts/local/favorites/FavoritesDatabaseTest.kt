/*
 * Tests three things against a Robolectric file system: FavoritesDatabase upgrading a version 1
 * table, the owner filter of its DAO query, and FavoritesApiImpl pruning favorites when the
 * contacts provider reports a change. Each test that opens the database stores it in the nullable
 * field. The @After hook then closes it even when an assertion fails.
 */
package com.lanvino.common.controller.contacts.local.favorites

import android.Manifest
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.provider.ContactsContract
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ContactsApiFactory
import com.lanvino.common.modules.GraphTestKit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        // The old table is written straight with SQLite under the file name the database uses, and
        // its user version is set to 1, so create() has to upgrade it before the DAO can read it.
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
        // The old _id 42 becomes the contact ID, and the owner becomes empty, so any owner's query
        // finds it. The old preferred_action 1 reads back as ACTION_TYPE_CALL.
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

        // The other owner's row is filtered out. The shared row comes first even though 'Z'
        // precedes 'a' in plain character order.
        assertEquals(listOf("amy", "Zed"), names)
    }

    @Test
    fun onAContactsChangeAFavoriteWhoseContactCannotBeReadNowIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The lambda stands for reading a contact by ID: for ID "1" it throws as though the read
        // failed, and for any other ID it returns null as though the contact were gone.
        val favorites = FavoritesApiImpl(app, ContactsApiFactory(), BriaGraph.settings, BriaGraph.rxSettingsOwner) {
            if (it == "1") throw IllegalStateException("provider busy") else null
        }
        val owner = BriaGraph.settings.owner
        favorites.addFavorites(listOf(FavoriteDataItem.builder(1, owner, "Ann").build(), FavoriteDataItem.builder(2, owner, "Gone").build()))
        app.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        // After the change notice only the favorite whose contact returned null is removed; the
        // one whose read threw is kept.
        GraphTestKit.waitFor("the deleted contact's favorite removed") { favorites.getAllFavoritesByCurrentOwner().size < 2 }
        assertEquals(listOf("Ann"), favorites.getAllFavoritesByCurrentOwner().map { it.name })
        favorites.destroy()
    }
}
