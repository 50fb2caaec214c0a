/*
 * Writes contacts into the Android Contacts Provider as batched ContentProviderOperations and
 * mirrors each contact's softphone numbers and extension into ContactsDB. createContact and
 * updateContact both get their data-row inserts from getContactInsertOperations and run them
 * through a single applyBatch. They then pass the contact id to saveExternalData. removeContact
 * deletes raw contacts and then the ContactsDB rows. Each public method first checks
 * WRITE_CONTACTS and reports failure as an empty string or false instead of throwing. For a new
 * contact, every data row points back to the raw contact inserted as operation 0, so that insert
 * has to stay first in the batch.
 */
package com.lanvino.common.controller.contacts.local

import android.content.ContentProviderOperation
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber.MainType
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import java.io.ByteArrayOutputStream

//TODO: ContactManager encounters too many complications. How to simplify?

/**
 * Does data manipulation on contacts and related data in Android Contact Provider DB and our DB (ContactsDB).
 *
 * It does:
 * - updating contact in Contact Provider
 * - updating related data in our DB
 *
 * It doesn't:
 * - read data from Contact Provider - [ContactManager] is a one way tool.
 * But there is one exception - while insert a contact into Contact Provider we need to read the inserted contact's
 * "contact_id"
 * - notify View about changes
 *
 */
class ContactManager(private val context: Context,
                     private val mContactsDB: ContactsDB /*TODO: ContactLocalDatabase*/) {

    /**
     * Selection strings shared by all instances; each "?" is filled, in order, from the selection
     * args passed with it.
     */
    companion object {
        private const val TAG = "ContactManager"

        private var WHERE_ID = "contact_id = ?"
        private var WHERE_ID_AND_MIME_TYPE = "(contact_id = ?) AND (mimetype = ?)"
        private var WHERE_ID_AND_MIME_TYPE_EXTRA =
            "(contact_id = ?) AND (mimetype = ?) AND (data2 = ?)"

        /**
         * Rebuilds the selections from the ContactsContract column constants. For example,
         * WHERE_ID_AND_MIME_TYPE becomes "(contact_id = ?) AND (mimetype = ?)", and the EXTRA form
         * adds a third argument for Organization.TYPE.
         */
        init {
            WHERE_ID = ContactsContract.Data.CONTACT_ID + " = ?"
            WHERE_ID_AND_MIME_TYPE = "($WHERE_ID) AND (" + ContactsContract.Data.MIMETYPE + " = ?)"
            WHERE_ID_AND_MIME_TYPE_EXTRA = "$WHERE_ID_AND_MIME_TYPE AND (" + Organization.TYPE + " = ?)"
        }
    }

    //@return contact ID (NOT Raw ID)
    fun createContact(newContact: Contact): String {
        // Every failure path in createContact returns "", so callers must treat an empty id as
        // "not created".
        if (!PermissionHandler.checkPermission(context, android.Manifest.permission.WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot create.")
            return ""
        }

        // When the contact's rawId is 0 or less, operation 0 is the raw contact insert, so
        // results[0] carries that raw contact's URI.
        val operations: ArrayList<ContentProviderOperation> = getContactInsertOperations(newContact)

        var dataUri: Uri? = null
        try {
            // Execute all batch operations at once
            val results =
                context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            if (results.isNotEmpty() && results[0] != null) {
                // First element ([0]) will always correspond to URI of inserted contact
                dataUri = results[0].uri
            }
            // A size mismatch is only logged here; creation goes on as long as a URI was obtained.
            if (results.size != operations.size) {
                Log.w(
                    TAG,
                    "Some insert operations was failed, total " + operations.size + ", successes " + results.size
                )
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return ""
        }

        if (dataUri == null) {
            Log.w(TAG, "URI of created contact is empty!")
            return ""
        }

        var contactId: String? = null
        try {
            // The insert URI identifies the raw contact, while callers and ContactsDB are keyed by
            // the aggregate contact id, so the id is read back from the provider.
            val data =
                context.contentResolver.query(dataUri, arrayOf(ContactsContract.Data.CONTACT_ID), null, null, null)
            if (data != null) {
                data.use {
                    if (it.moveToFirst()) {
                        contactId = it.getString(0)
                    }
                }
            } else {
                // A null cursor is turned into an exception so that it takes the same return-""
                // path as other query failures.
                throw NullPointerException()
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return ""
        }

        // Empty when the cursor had no row or the column held no value.
        if (TextUtils.isEmpty(contactId)) {
            Log.w(TAG, "Contact ID is empty!")
            return ""
        }

        // ContactsDB rows are written only after the provider insert has fully succeeded and the
        // id is known.
        saveExternalData(newContact, contactId!!)

        return contactId!!
    }

    @Suppress("unused")
    fun updateContact(updatedContact: Contact): Boolean {
        if (!PermissionHandler.checkPermission(context, android.Manifest.permission.WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot update.")
            return false
        }

        // The same id selects the rows to delete and keys the ContactsDB update at the end.
        val contactId = updatedContact.id
        val operations = ArrayList<ContentProviderOperation>()
        var args: Array<String>
        var where: String;

        // Delete fields belonging to a contact,
        // they are re-inserted later

        // Name
        where = WHERE_ID_AND_MIME_TYPE
        // Update is delete-then-reinsert: every data kind that getContactInsertOperations can
        // write is deleted first, so rows dropped from the contact, such as a removed phone
        // number, do not survive.
        args = arrayOf(contactId, StructuredName.CONTENT_ITEM_TYPE)
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, args).build()
        )

        // Job title
        where = WHERE_ID_AND_MIME_TYPE_EXTRA
        // Only TYPE_WORK organization rows are deleted, matching the only organization type that
        // is reinserted; organization rows of other types stay.
        args = arrayOf(
            contactId,
            Organization.CONTENT_ITEM_TYPE,
            Organization.TYPE_WORK.toString()
        )
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, args).build()
        )

        // SIP address(es)
        where = WHERE_ID_AND_MIME_TYPE
        args = arrayOf(contactId, SipAddress.CONTENT_ITEM_TYPE)
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, args).build()
        )

        // Phones
        where = WHERE_ID_AND_MIME_TYPE
        args = arrayOf(contactId, Phone.CONTENT_ITEM_TYPE)
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, args).build()
        )

        // Emails
        where = WHERE_ID_AND_MIME_TYPE
        args = arrayOf(contactId, Email.CONTENT_ITEM_TYPE)
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, args).build()
        )

        // Photo
        where = WHERE_ID_AND_MIME_TYPE
        args = arrayOf(contactId, Photo.CONTENT_ITEM_TYPE)
        // The photo row is deleted whatever the input, and a new one is added only when
        // updatedContact.hasPhoto() holds.
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(where, args).build()
        )

        // The inserts must come after the deletes: the batch runs in list order, and putting the
        // deletes later would remove the freshly inserted rows.
        operations.addAll(getContactInsertOperations(updatedContact))

        try {
            // Execute all batch operations at once
            val results =
                context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)

            // Unlike createContact, any mismatch fails the update and ContactsDB is left
            // unchanged.
            if (results.size != operations.size) {
                Log.w(
                    TAG,
                    "Some operations were failed, total " + operations.size + ", successes " + results.size
                )

                return false
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return false
        }

        saveExternalData(updatedContact, updatedContact.id)

        return true
    }

    fun removeContact(contactId: String): Boolean {
        if (!PermissionHandler.checkPermission(context, android.Manifest.permission.WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot delete.")
            return false
        }

        val operations = ArrayList<ContentProviderOperation>()

        // Selects RawContacts rows by their contact_id column, so every raw contact under that
        // aggregate id is deleted.
        operations.add(
            ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(WHERE_ID, arrayOf(contactId)) //TODO: contactId or not but contactRawId?
                .build()
        )

        try {
            // Execute all batch operations at once
            val results =
                context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            if (results.size != operations.size) {
                Log.w(TAG, "Delete operation was failed")
                return false
            }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return false
        }

        //
        // Delete external data
        //
        val db = mContactsDB
        // ContactsDB cleanup runs only after the provider delete succeeds, so a failed delete
        // leaves both stores as they were.
        db.deleteAllSoftphones(contactId)
        db.deleteExtension(contactId)

        return true
    }

    //
    // Helper methods
    //

    private fun getContactInsertOperations(contact: Contact): ArrayList<ContentProviderOperation> {
        val operations = ArrayList<ContentProviderOperation>()

        // A rawId of 0 or less marks a contact with no raw contact yet. The inserted raw contact
        // has no account and has aggregation disabled, so the provider does not merge it with
        // other contacts.
        val rawId = contact.rawId
        if (rawId <= 0) {
            // Inserting an empty raw contact record
            operations.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(
                        ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED
                    )
                    .build()
            )
        }

        // Name
        operations.add(
            newInsertOperationBuilder(rawId)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.displayName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName)
                .withValue(StructuredName.GIVEN_NAME, contact.firstName)
                .withValue(StructuredName.PREFIX, contact.prefixName)
                .withValue(StructuredName.SUFFIX, contact.suffixName)
                .build()
        )

        // Photo
        // Note that for existing contacts we rely that contact.photo not null is a new contact photo
        // and should be saved on that.
        if (contact.hasPhoto()) {
            // blockingGet blocks the calling thread until the photo source completes; if it yields
            // nothing the result is null and no photo row is added.
            val photoRow = contact.getPhotoAsMaybe(context).blockingGet()
            if (photoRow != null) {
                Log.i(
                    TAG,
                    "Save contact photo: size = " + photoRow.width
                            + "x" + photoRow.height + "px, "
                            + photoRow.allocationByteCount + " bytes"
                )
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                photoRow.compress(Bitmap.CompressFormat.PNG, 100, stream)
                Log.i(
                    TAG,
                    "Save contact photo: byte array size: " + stream.size()
                )
                operations.add(
                    newInsertOperationBuilder(rawId)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            Photo.CONTENT_ITEM_TYPE
                        )
                        .withValue(Photo.PHOTO, stream.toByteArray())
                        .build()
                )
                try {
                    stream.close()
                } catch (e: Exception) {
                    CrashInDebug.with(TAG, e)
                }
            }
        }

        // Job title
        if (!TextUtils.isEmpty(contact.company)) {
            // Company is always stored with TYPE_WORK, which is the type updateContact's delete
            // selection matches.
            operations.add(
                newInsertOperationBuilder(rawId)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        Organization.CONTENT_ITEM_TYPE
                    )
                    .withValue(Organization.COMPANY, contact.company)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .build()
            )
        }

        // SIP address(es)
        if (!TextUtils.isEmpty(contact.sipAddress)) {
            operations.add(
                newInsertOperationBuilder(rawId)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        SipAddress.CONTENT_ITEM_TYPE
                    )
                    .withValue(SipAddress.SIP_ADDRESS, contact.sipAddress)
                    .build()
            )
        }

        // Phones
        for (phone in contact.phones) {
            // Only entries whose main type is PHONE_NUMBER become provider phone rows; entries of
            // other main types are skipped here.
            if (phone.mainType == MainType.PHONE_NUMBER) {
                val row =
                    newInsertOperationBuilder(rawId)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, phone.number)
                        .withValue(Phone.TYPE, phone.subType)
                // For example, subType TYPE_CUSTOM with subtypeLabel "Lab" stores "Lab" as the
                // row's label.
                if (phone.subType == Phone.TYPE_CUSTOM) {
                    // Unless we specify this explicitly, Phone.getTypeLabel()
                    // will return an empty string for custom entries - undesirable for the UI
                    row.withValue(Phone.LABEL, phone.subtypeLabel)
                }
                operations.add(row.build())
            }
        }

        // Emails
        for (email in contact.emails) {
            // Every email entry is written, with no empty-address check, and its label is always
            // set, even when the type is not custom.
            operations.add(
                newInsertOperationBuilder(rawId)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(
                        Email.ADDRESS,
                        email.email
                    )
                    .withValue(Email.TYPE, email.type.rawType)
                    .withValue(Email.LABEL, email.label)
                    .build()
            )
        }

        return operations
    }

    private fun saveExternalData(contact: Contact, contactId: String) {
        val db = mContactsDB

        //
        // Save softphones via ContactsDB
        //
        db.deleteAllSoftphones(contactId)

        // All softphones were cleared just above, so afterwards the stored set is exactly the
        // non-empty numbers of this contact, repeats included.
        val softphones = contact.softphones
        for (number in softphones) {
            if (!TextUtils.isEmpty(number.number)) {
                db.insertSoftphone(contactId, number.number)
            }
        }

        //
        // Save extension via ContactsDB
        //
        if (TextUtils.isEmpty(contact.extension)) {
            // An empty or null extension removes any stored one, so clearing the field in the
            // contact clears it in ContactsDB.
            db.deleteExtension(contactId)
        } else {
            // A null domain is stored as an empty string.
            val domain = contact.domain ?: ""
            db.insertExtension(contactId, contact.extension!!, domain, "")
        }
    }

    /** Returns a new insert operation builder for data table.  */
    private fun newInsertOperationBuilder(rawContactId: Int): ContentProviderOperation.Builder {
        val builder =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        // For a new contact (rawId 0), RAW_CONTACT_ID is taken from the id in the URI returned by
        // operation 0 of the same batch. Otherwise the known raw id, e.g. 42, is written directly.
        return if (rawContactId <= 0) {
            // Back reference to rawId inserted the first operation (aka contact creation)
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
        } else {
            builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        }
    }
}
