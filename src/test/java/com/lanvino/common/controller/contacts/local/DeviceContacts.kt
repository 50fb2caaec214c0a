/*
 * Stands in for the device's contacts provider on an in-memory SQLite database, with raw_contacts
 * and data tables plus contacts and data_view views that derive names, photo URIs and phone flags
 * from the data rows. query maps each known URI to a table or view and a restriction. insert and
 * delete keep each raw contact's updated time current, and every write notifies observers of the
 * contacts URI. install registers the provider under the contacts authority, and the add and
 * values helpers seed and read contacts through the same insert and query paths.
 */
package com.lanvino.common.controller.contacts.local

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's contacts for tests: Robolectric has no contacts provider, so this one plays it in
 * memory, with the tables, columns and URIs of ContactsContract that the app reads and writes.
 * Each raw contact is its own contact (no aggregation); a photo row is served as the contact's photo.
 */
class DeviceContacts : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, " +
                "account_name TEXT, aggregation_mode INTEGER, updated INTEGER)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, " +
                (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB, is_primary INTEGER, is_super_primary INTEGER)")
        // The display name is the name row's data1 unless it is empty or null; otherwise given and
        // family names are joined, so data2 Ann and data3 Lee give "Ann Lee".
        val name = "(SELECT COALESCE(NULLIF(n.data1, ''), TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, ''))) " +
                "FROM data n WHERE n.contact_id = r.contact_id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}')"
        // A photo URI exists only for a contact with a photo data row, and it points at
        // contacts/<id>/photo, the URI openFile serves.
        val photo = "(SELECT 'content://${ContactsContract.AUTHORITY}/contacts/' || p.contact_id || '/photo' FROM data p " +
                "WHERE p.contact_id = r.contact_id AND p.mimetype = '${ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}')"
        // The alternative sort key puts the family name first, giving "Lee Ann" for the same row.
        val alt = "(SELECT TRIM(COALESCE(n.data3, '') || ' ' || COALESCE(n.data2, '')) " +
                "FROM data n WHERE n.contact_id = r.contact_id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}')"
        // One contact row per raw contact, with contact_id as _id and 'l' plus that id as lookup
        // key; photo_id and custom_ringtone are always null, starred 0 and in_visible_group 1.
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, 'l' || r.contact_id AS lookup, $name AS display_name, " +
                "$name AS display_name_primary, $name AS sort_key, $alt AS sort_key_alt, " +
                "$photo AS photo_uri, $photo AS photo_thumb_uri, NULL AS photo_id, NULL AS custom_ringtone, 1 AS in_visible_group, " +
                "r.updated AS contact_last_updated_timestamp, 0 AS starred, " +
                "EXISTS(SELECT 1 FROM data h WHERE h.contact_id = r.contact_id AND h.mimetype = '${Phone.CONTENT_ITEM_TYPE}') AS has_phone_number " +
                "FROM raw_contacts r")
        // Each data row carries its contact's columns through the join, which matches because
        // insert sets data.contact_id to the raw contact id.
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, c.lookup, c.display_name, c.photo_uri, c.photo_thumb_uri, c.photo_id, " +
                "c.custom_ringtone, c.in_visible_group, c.starred, c.sort_key, c.sort_key_alt FROM data d JOIN contacts c ON c._id = d.contact_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val (from, where) = when (MATCHER.match(uri)) {
            CONTACTS -> "contacts" to null
            CONTACT -> "contacts" to "_id = ${ContentUris.parseId(uri)}"
            DATA -> "data_view" to null
            DATA_ROW -> "data_view" to "_id = ${ContentUris.parseId(uri)}"
            PHONES -> "data_view" to "mimetype = '${Phone.CONTENT_ITEM_TYPE}'"
            RAW -> "raw_contacts" to null
            RAW_ROW -> "raw_contacts" to "_id = ${ContentUris.parseId(uri)}"
            // Phone lookup compares normalized numbers: stored numbers lose spaces, dashes,
            // parentheses and dots, and the looked-up segment keeps only digits and '+', so a
            // stored "555-0100" matches a lookup for "(555) 0100".
            PHONE_LOOKUP -> "(SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label, " +
                    "photo_uri, photo_thumb_uri, lookup, custom_ringtone, ${DIGITS("data1")} AS digits FROM data_view " +
                    "WHERE mimetype = '${Phone.CONTENT_ITEM_TYPE}')" to "digits = '${uri.lastPathSegment!!.filter { it.isDigit() || it == '+' }}'"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        // The URI's restriction and the caller's selection are ANDed, with the selection in
        // parentheses so an OR inside it stays within the restriction; with neither, null means no
        // WHERE clause.
        val all = listOfNotNull(where, selection?.takeIf { it.isNotBlank() }?.let { "($it)" }).joinToString(" AND ")
        return db.query(from, projection, all.ifEmpty { null }, args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A copy, so the caller's ContentValues are not altered by the columns added below.
        val row = ContentValues(values)
        val id = when (MATCHER.match(uri)) {
            RAW -> db.insert("raw_contacts", null, row.apply { put("updated", System.nanoTime()) }).also {
                // Setting contact_id to the new _id makes every raw contact its own contact;
                // updated already holds the current nanoTime.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf(it))
            }
            DATA -> {
                val raw = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)
                // The data row takes its raw contact's id as contact_id, and touching the raw
                // contact moves its contact's last-updated timestamp.
                row.put("contact_id", raw)
                touch("_id = ?", arrayOf(raw.toString()))
                db.insert("data", null, row)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        changed()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // Only the data URI may be updated, and the selection applies to the data table directly.
        require(MATCHER.match(uri) == DATA) { "Unknown URI $uri" }
        return db.update("data", values, selection, args).also { changed() }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val count = when (MATCHER.match(uri)) {
            DATA -> {
                // The raw contacts of the rows about to go are touched first, since after the
                // delete their raw_contact_id can no longer be read.
                db.query("data", arrayOf("raw_contact_id"), selection, args, null, null, null).use { c ->
                    while (c.moveToNext()) touch("_id = ?", arrayOf(c.getString(0)))
                }
                db.delete("data", selection, args)
            }
            RAW -> db.delete("raw_contacts", selection, args).also {
                // Data rows left without a raw contact are removed too, while the returned count
                // covers raw contacts only.
                db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        changed()
        return count
    }

    /** The contact's photo (a photo data row's PHOTO bytes) as a file. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        require(MATCHER.match(uri) == PHOTO) { "Unknown URI $uri" }
        // pathSegments[1] is the contact id in contacts/<id>/photo; with no photo row for that
        // contact the method returns null.
        val bytes = db.rawQuery("SELECT data15 FROM data WHERE contact_id = ? AND mimetype = ?",
                arrayOf(uri.pathSegments[1], ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)).use {
            if (it.moveToFirst()) it.getBlob(0) else null
        } ?: return null
        val file = File.createTempFile("photo", ".png").apply { writeBytes(bytes); deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Stamps matching raw contacts with the current nanoTime, which the contacts view shows as
     * contact_last_updated_timestamp.
     */
    private fun touch(where: String, args: Array<String>) =
            db.execSQL("UPDATE raw_contacts SET updated = ${System.nanoTime()} WHERE $where", args)

    private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)

    companion object {
        private const val CONTACTS = 1
        private const val CONTACT = 2
        private const val DATA = 3
        private const val DATA_ROW = 4
        private const val PHONES = 5
        private const val RAW = 6
        private const val PHONE_LOOKUP = 7
        private const val PHOTO = 8
        private const val RAW_ROW = 9
        // Match codes for the ContactsContract paths the provider serves; any other path makes
        // query, insert and delete throw IllegalArgumentException and makes update and openFile
        // fail their require.
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            val a = ContactsContract.AUTHORITY
            addURI(a, "contacts", CONTACTS)
            addURI(a, "contacts/#", CONTACT)
            addURI(a, "contacts/#/photo", PHOTO)
            addURI(a, "data", DATA)
            addURI(a, "data/phones", PHONES)
            addURI(a, "data/#", DATA_ROW)
            addURI(a, "raw_contacts", RAW)
            addURI(a, "raw_contacts/#", RAW_ROW)
            addURI(a, "phone_lookup/*", PHONE_LOOKUP)
        }

        // Nests one REPLACE per character, so for data1 it yields
        // REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '(', ''), ')', ''),
        // '.', '').
        private fun DIGITS(column: String) =
                listOf(" ", "-", "(", ")", ".").fold(column) { acc, c -> "REPLACE($acc, '$c', '')" }

        /** Installs the provider as the device's contacts; returns it to seed contacts. */
        @JvmStatic
        fun install(): DeviceContacts = Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)

        /** A contact as another app would store it: a name and phone numbers (type to number). */
        fun DeviceContacts.add(first: String, last: String, vararg phones: Pair<Int, String>): String {
            // The raw contact id returned at the end is also the contact id, since insert sets
            // contact_id to _id; the name row stores "first last" in data1 with the parts in data2
            // and data3.
            val raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues()))
            insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", raw); put("mimetype", StructuredName.CONTENT_ITEM_TYPE)
                put("data1", "$first $last"); put("data2", first); put("data3", last)
            })
            for ((type, number) in phones) insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("raw_contact_id", raw); put("mimetype", Phone.CONTENT_ITEM_TYPE); put("data1", number); put("data2", type)
            })
            return raw.toString()
        }

        /** The values in [column] of the data rows of [mimetype], over all contacts. */
        fun DeviceContacts.values(mimetype: String, column: String = "data1"): List<String?> =
                query(ContactsContract.Data.CONTENT_URI, arrayOf(column), "mimetype = ?", arrayOf(mimetype), "_id").use { c ->
                    List(c.count) { c.moveToPosition(it); c.getString(0) }
                }
    }
}
