package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.provider.ContactsContract
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log

object AndroidContactUtils {
    private const val TAG = "AndroidContactUtils"

    /**
     * Returns the CONTACT_ID of the first Data row whose given name equals firstName exactly and
     * case as stored. Returns null when permission is missing, the query yields no cursor, or no
     * row matches.
     */
    fun findContactByFirstName(context: Context, firstName: String): String? {
        // 1. Check for the READ_CONTACTS permission
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission not granted.")
            return null
        }

        val contentResolver = context.contentResolver
        var contactId: String? = null

        // 2. Define the projection (the columns you want to retrieve)
        val projection = arrayOf(ContactsContract.Data.CONTACT_ID)

        // 3. Define the selection clause (the filter)
        // This matches the given name of the structured name rows exactly.
        val selection = "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME} = ?"

        // 4. Define the selection arguments to prevent SQL injection
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, firstName)

        // 5. Execute the query
        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null // No specific sort order
        )?.use { cursor ->
            // 6. Process the results
            // Only the first matching contact ID is returned.
            if (cursor.moveToFirst()) {
                // Index 0 is CONTACT_ID, the only column in the projection.
                contactId = cursor.getString(0) // The columns are 0-indexed
            }
        }

        return contactId
    }
}
