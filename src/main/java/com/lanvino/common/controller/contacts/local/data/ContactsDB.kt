/*
 * Stores softphone numbers and one extension record per contact in a local SQLite database.
 * Instances come only from create(), which first moves the database file out of device-protected
 * storage and then opens the helper. Each insert, update and delete emits a GenericSignal on a
 * shared serialized processor, and getFlowableChanges() exposes it so observers can re-query. Read
 * methods catch and log exceptions and return empty collections or null, while write methods let
 * database exceptions reach the caller.
 */
package com.lanvino.common.controller.contacts.local.data

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.text.TextUtils
import com.lanvino.common.mdm.MdmSQLiteOpenHelper
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

/**
 * The constructor is private so that the storage move in upgrade() always runs before the helper
 * is built.
 */
class ContactsDB private constructor(context: Context) : MdmSQLiteOpenHelper(context, CONTACTS_DATABASE_NAME, null, CONTACTS_DATABASE_VERSION) {

    companion object {
        private const val TAG = "ContactsDB"

        private const val CONTACTS_DATABASE_NAME = "Contacts.db"
        /**
         * onCreate builds the current schema directly, so raising this number also needs a
         * matching case in onUpgrade's when.
         */
        private const val CONTACTS_DATABASE_VERSION = 3

        private const val TABLE_NAME_SOFTPHONES = "Softphones"
        private const val TABLE_NAME_EXTENSIONS = "Extensions"
        /**
         * Nothing creates this table any more; the name is kept only so onUpgrade can drop it when
         * moving to version 3.
         */
        @Deprecated("table was removed")
        private const val TABLE_NAME_FAVOURITES = "Favourites"

        private const val DB_SOFTPHONES_KEY_ROWID = "_id"
        private const val DB_SOFTPHONES_CONTACT_ID = "contact_id"
        private const val DB_SOFTPHONES_NUMBER = "softphone_number"

        private const val DB_EXTENSIONS_KEY_ROWID = "_id"
        private const val DB_EXTENSIONS_CONTACT_ID = "contact_id"
        private const val DB_EXTENSIONS_NUMBER = "extension_number"
        private const val DB_EXTENSIONS_DOMAIN = "extension_domain"
        private const val DB_EXTENSIONS_ACCOUNT = "account_id"

        /**
         * There is no unique constraint, so the same number can be stored twice for a contact;
         * getAllSoftphones drops such repeats when reading.
         */
        private const val CONTACTS_SOFTPHONES_CREATE =
            ("create table "
                    + TABLE_NAME_SOFTPHONES + " ("
                    + DB_SOFTPHONES_KEY_ROWID + " integer primary key autoincrement,"
                    + DB_SOFTPHONES_CONTACT_ID + " integer not null,"
                    + DB_SOFTPHONES_NUMBER + " text" + ");")

        /**
         * Keeping one row per contact relies on insertExtension choosing update over insert, not
         * on the schema; account_id is written but no reader here returns it.
         */
        private const val CONTACTS_EXTENSIONS_CREATE =
            ("create table "
                    + TABLE_NAME_EXTENSIONS + " ("
                    + DB_EXTENSIONS_KEY_ROWID + " integer primary key autoincrement,"
                    + DB_EXTENSIONS_CONTACT_ID + " integer not null,"
                    + DB_EXTENSIONS_NUMBER + " text,"
                    + DB_EXTENSIONS_DOMAIN + " text,"
                    + DB_EXTENSIONS_ACCOUNT + " text" + ");")

        fun create(application: Application): ContactsDB {
            upgrade(application)
            return ContactsDB(application)
        }

        /**
         * Device-protected storage contexts exist only from API 24, so older devices skip the move
         * entirely.
         */
        private fun upgrade(context: Context) {
            // move a database left in device-protected storage back to the regular location
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val deviceContext = context.createDeviceProtectedStorageContext()
                // getDatabasePath returns a path whether or not the file exists, hence the
                // exists() check before moving.
                val lecacyLocation = deviceContext.getDatabasePath(CONTACTS_DATABASE_NAME)
                if (lecacyLocation != null && lecacyLocation.exists()) {
                    // A failed move is only logged, and create() still goes on to build the
                    // helper.
                    if (!context.moveDatabaseFrom(deviceContext, CONTACTS_DATABASE_NAME)) {
                        Log.w(TAG, "Failed to migrate database: $CONTACTS_DATABASE_NAME")
                    }
                }
            }
        }
    }

    /**
     * Serializing lets writes on different threads call onNext without overlapping;
     * PublishProcessor keeps no history, so a subscriber sees only changes made after it
     * subscribes.
     */
    private val publishProcessor: FlowableProcessor<GenericSignal> = PublishProcessor.create<GenericSignal>().toSerialized()

    /**
     * Runs a full-table query on every access and returns a new list; if an exception is thrown
     * mid-loop, the rows read before it are still returned.
     */
    val allExtensionsData: ArrayList<ContactExtensionData>
        get() {
            val data = ArrayList<ContactExtensionData>()
            try {
                val cursor: Cursor? = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, null, null, null, null, null, null)
                cursor?.use {
                    it.apply {
                        // Column indexes are looked up once, before the loop, instead of once per
                        // row.
                        val rowIdIndex = getColumnIndex(DB_EXTENSIONS_KEY_ROWID)
                        val contactIdIndex = getColumnIndex(DB_EXTENSIONS_CONTACT_ID)
                        val numberIndex = getColumnIndex(DB_EXTENSIONS_NUMBER)
                        val domainIndex = getColumnIndex(DB_EXTENSIONS_DOMAIN)
                        while (it.moveToNext()) {
                            val contactData = ContactExtensionData(it.getInt(rowIdIndex), it.getString(contactIdIndex),
                                    it.getString(numberIndex), it.getString(domainIndex))
                            data.add(contactData)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.fail(TAG, "DB exception", e)
            }
            return data
        }

    override fun onCreate(sqliteDatabase: SQLiteDatabase) {
        // Runs only when no database file exists yet; the new file gets the version 3 schema, so
        // onUpgrade is not called for it.
        Log.d(TAG, "Creating database " + sqliteDatabase.path)
        sqliteDatabase.execSQL(CONTACTS_SOFTPHONES_CREATE)
        sqliteDatabase.execSQL(CONTACTS_EXTENSIONS_CREATE)
    }

    override fun onUpgrade(sqliteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "Upgrading database " + sqliteDatabase.path + " from version:" + oldVersion + " to version:" + newVersion)
        var version = oldVersion
        // The pre-increment skips the old version's own step: upgrading from 1 to 3 runs case 2
        // (nothing) and then case 3, which drops the favourites table.
        while (++version <= newVersion) {
            when (version) {
                1, 2 -> {
                }
                3 -> sqliteDatabase.execSQL("drop table if exists $TABLE_NAME_FAVOURITES")
            }
        }
    }

    /*************************************** Softphones operations  */
    fun insertSoftphone(contactId: String, softphone: String): Int {
        val initialValues = ContentValues()
        initialValues.put(DB_SOFTPHONES_CONTACT_ID, contactId)
        initialValues.put(DB_SOFTPHONES_NUMBER, softphone)
        // insert returns -1 on failure, which becomes -1 here; publishChange still fires in that
        // case.
        val rowId = getWritableDatabase().insert(TABLE_NAME_SOFTPHONES, null, initialValues).toInt()
        publishChange()
        return rowId
    }

    /**
     * Matches the number exactly and returns contact ids sorted by contact_id; a contact that
     * holds the number twice appears twice, and an empty list means no match or a logged error.
     */
    fun getContactIds(softphone: String): ArrayList<String> {
        val ids = ArrayList<String>()
        try {
            val cursor: Cursor? = getReadableDatabase().query(TABLE_NAME_SOFTPHONES, arrayOf(DB_SOFTPHONES_CONTACT_ID),
                    DB_SOFTPHONES_NUMBER + " = ?", arrayOf(softphone), null, null, DB_SOFTPHONES_CONTACT_ID)
            cursor?.use {
                it.apply {
                    // Reading the first row and then looping on moveToNext visits every row
                    // exactly once.
                    if (moveToFirst()) {
                        val columnIndex = getColumnIndex(DB_SOFTPHONES_CONTACT_ID)
                        ids.add(getString(columnIndex))
                        while (moveToNext()) {
                            ids.add(getString(columnIndex))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        return ids
    }

    fun getAllSoftphones(contactId: String): ArrayList<PhoneNumber> {
        val softphones = ArrayList<PhoneNumber>()
        try {
            getReadableDatabase().query(TABLE_NAME_SOFTPHONES, arrayOf(DB_SOFTPHONES_NUMBER),
                    DB_SOFTPHONES_CONTACT_ID + " = ?", arrayOf(contactId), null, null, DB_SOFTPHONES_NUMBER)?.use {
                it.apply {
                    val softphoneIndex = getColumnIndex(DB_SOFTPHONES_NUMBER)
                    var softphone = ""
                    // rows are sorted, so skipping a repeat of the previous number drops duplicates
                    while (moveToNext()) {
                        val softphonetoAdd = getString(softphoneIndex)
                        // Rows whose number is null are skipped and do not change the
                        // previous-number tracker.
                        if (softphonetoAdd != null && softphonetoAdd != softphone) {
                            // The SOFTPHONE_CODE value is passed through unchanged.
                            softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, softphonetoAdd))
                            softphone = softphonetoAdd
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        return softphones
    }

    fun deleteAllSoftphones(contactId: String): Boolean {
        // The result is true only when at least one row was removed; a change is published either
        // way.
        val isSuccessful: Boolean = getWritableDatabase().delete(TABLE_NAME_SOFTPHONES,
                DB_SOFTPHONES_CONTACT_ID + " = ?", arrayOf(contactId)) > 0
        publishChange()
        return isSuccessful
    }


    /**
     * Prefix search: a query of "12" matches "12" and "1234" but not "312"; a % or _ inside query
     * also acts as a LIKE wildcard. The result maps each contact id to its matching numbers.
     */
    fun getIdSoftphonePairForQuery(query: String): Map<String, List<String>> {
        val map = HashMap<String, MutableList<String>>()
        try {
            val cursor = readableDatabase.query(TABLE_NAME_SOFTPHONES,
                    arrayOf(DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER),
                    DB_SOFTPHONES_NUMBER + " LIKE ?",
                    arrayOf("$query%"), null, null, null)
            cursor?.use {
                it.apply {
                    while (moveToNext()) {
                        // Positions 0 and 1 follow the order of the projection array above.
                        val id = getString(0);
                        val softphone = getString(1);
                        map.getOrPut(id, { ArrayList() }).add(softphone)
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        return map
    }

    /**
     * Reads the whole table and filters in memory, so the cost grows with the table size rather
     * than with the number of ids; ids with no stored numbers get no map key.
     */
    fun getIdSoftphonePairForIds(contactIds: Set<String>): Map<String, List<String>> {
        val map = HashMap<String, MutableList<String>>()
        try {
            val cursor = readableDatabase.query(TABLE_NAME_SOFTPHONES,
                    arrayOf(DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER),
                    null, null, null, null, null)
            cursor?.use {
                it.apply {
                    // do-while starts on the first row, so it would be skipped if the loop were
                    // changed to while (moveToNext()).
                    if (it.moveToFirst()) { //check the cursor has rows
                        do {
                            val id = getString(0);
                            if (contactIds.contains(id)) {
                                val softphone = getString(1);
                                map.getOrPut(id, { ArrayList() }).add(softphone);
                            }
                        } while (moveToNext())
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        return map
    }
    /*************************************** Extensions operations  */
    /**
     * Add the extension for a contact, or update it if the contact already has one
     *
     * @param contactId
     * @param extension
     * @param domain
     * @param accountId
     * @return true if a row was inserted or updated
     */
    fun insertExtension(contactId: String, extension: String, domain: String,
                                 accountId: String): Boolean {
        var isSuccessful: Boolean
        val initialValues = ContentValues()
        initialValues.put(DB_EXTENSIONS_CONTACT_ID, contactId)
        initialValues.put(DB_EXTENSIONS_NUMBER, extension)
        initialValues.put(DB_EXTENSIONS_DOMAIN, domain)
        initialValues.put(DB_EXTENSIONS_ACCOUNT, accountId)
        // A stored row with a null or empty extension still counts as existing, so it is updated
        // rather than given a second row.
        val oldContactExtension = getExtension(contactId)
        // getExtensionData returns null only when no row exists or the read failed. So a missing
        // contact gets an insert, while any existing row leads to an update of every row with that
        // contact_id. If both reads failed and were logged, an insert is attempted.
        if (TextUtils.isEmpty(oldContactExtension) && getExtensionData(contactId) == null) {
            // insert gives -1 on failure and a row id of 1 or more on success, so the > 0 check
            // turns it into a Boolean.
            isSuccessful = (0 < getWritableDatabase().insert(TABLE_NAME_EXTENSIONS, null, initialValues))
        } else {
            // update returns the number of rows changed, so 0 here means nothing matched
            // contactId.
            isSuccessful = (0 < getWritableDatabase().update(TABLE_NAME_EXTENSIONS, initialValues,
                    DB_EXTENSIONS_CONTACT_ID + " = ?", arrayOf(contactId)))
        }
        // A change is signalled on both the insert and the update path.
        publishChange()
        return isSuccessful
    }

    /**
     * Get extension
     *
     * @param contactId
     * @return extension
     */
    fun getExtension(contactId: String): String? {
        // Returns the number from the first matching row; null means no row, a null column value
        // or a logged error.
        var extension: String? = null
        try {
            getReadableDatabase().query(TABLE_NAME_EXTENSIONS, arrayOf(DB_EXTENSIONS_NUMBER),
                    DB_EXTENSIONS_CONTACT_ID + " = ?", arrayOf(contactId), null, null, null)?.use {
                it.apply {
                    if (moveToFirst()) {
                        val index = getColumnIndex(DB_EXTENSIONS_NUMBER)
                        extension = getString(index)
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        return extension
    }

    /**
     * Delete extension
     *
     * @param contactId
     * @return true if a row was deleted
     */
    fun deleteExtension(contactId: String): Boolean {
        // As with softphones, true means at least one row was removed, and the change is published
        // even when none was.
        val isSuccessful = getWritableDatabase().delete(TABLE_NAME_EXTENSIONS,
                DB_EXTENSIONS_CONTACT_ID + " = ?", arrayOf(contactId)) > 0
        publishChange()
        return isSuccessful
    }

    /**
     * Get extension details for contact
     *
     * @param contactId
     * @return extension data, or null if none is stored
     */
    fun getExtensionData(contactId: String): ContactExtensionData? {
        var data: ContactExtensionData? = null
        try {
            // A null projection returns all columns, but only the first matching row is read and
            // account_id is left out of the result.
            getReadableDatabase().query(TABLE_NAME_EXTENSIONS, null,
                    DB_EXTENSIONS_CONTACT_ID + " = ?", arrayOf(contactId), null, null, null)?.use {
                it.apply {
                    if (moveToFirst()) {
                        val rowIdIndex = getColumnIndex(DB_EXTENSIONS_KEY_ROWID)
                        val rowIdNew = getInt(rowIdIndex)
                        val rowId = getColumnIndex(DB_EXTENSIONS_CONTACT_ID)
                        val idNew = getString(rowId)
                        val extensionIndex = getColumnIndex(DB_EXTENSIONS_NUMBER)
                        val extension = getString(extensionIndex)
                        val domainIndex = getColumnIndex(DB_EXTENSIONS_DOMAIN)
                        val domain = getString(domainIndex)
                        data = ContactExtensionData(rowIdNew, idNew, extension, domain)
                    }
                }
            }
        } catch (e: Exception) {
            Log.fail(TAG, "DB exception", e)
        }
        return data
    }

    /********************* Reactive, RX actions  */
    private fun publishChange() {
        // The signal says only that something changed, not which table or contact, so observers
        // must re-read the data they need.
        publishProcessor.onNext(GenericSignal)
    }

    fun getFlowableChanges(): Flowable<GenericSignal> {
        // Returned as a Flowable, whose type offers no onNext, so callers can only observe
        // changes.
        return publishProcessor
    }

}
