/*
 * Collects the parts of Android contacts-provider queries: content URIs, projections, selection
 * strings, selection arguments and a sort order. Each nested interface's companion object pairs a
 * projection with integer constants that index columns of the cursor it yields. Those indexes hold
 * only while they match the order of their PROJECTION array, so reordering either side breaks
 * column reads. Selections with ? placeholders need their arguments bound in the order the
 * placeholders appear.
 */
package com.lanvino.common.controller.contacts.local.provider

import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data

interface ContactQueries {
    /**
     * Indexes map to PROJECTION positions: ID is _ID, DISPLAY_NAME is DISPLAY_NAME and
     * PHOTO_THUMBNAIL_DATA is PHOTO_THUMBNAIL_URI. LOOKUP_KEY at position 1 has no constant.
     */
    interface AllContacts {
        companion object {
            val CONTENT_URI: Uri = ContactsContract.Contacts.CONTENT_URI
            val ID = 0
            /**
             * Drops contacts whose display name is empty. SELECTION adds IN_VISIBLE_GROUP = 1 to
             * keep only contacts in visible groups.
             */
            val SELECTION_NO_GROUP = Contacts.DISPLAY_NAME + " <> ''"
            val SELECTION = "$SELECTION_NO_GROUP AND ${Contacts.IN_VISIBLE_GROUP} = 1"

            val DISPLAY_NAME = 2
            val PROJECTION = arrayOf(
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                Contacts.PHOTO_THUMBNAIL_URI,
            )
            val PHOTO_THUMBNAIL_DATA = 3
        }
    }

    interface Filter {
        companion object {
            val URI: Uri = Data.CONTENT_URI

            val SELECTION_NO_GROUP = "(" +
                "${ContactsContract.Data.MIMETYPE} = '${StructuredName.CONTENT_ITEM_TYPE}'\n" +
                "                    AND\n" +
                "                    ((${ContactsContract.Data.DATA2} NOT NULL AND ${ContactsContract.Data.DATA2} LIKE ?)\n" +
                "                    OR\n" +
                "                    (${ContactsContract.Data.DATA3} NOT NULL AND ${ContactsContract.Data.DATA3} LIKE ?)\n" +
                "                    OR\n" +
                "                    (${ContactsContract.Data.DATA1} NOT NULL AND ${ContactsContract.Data.DATA1} LIKE ?)))\n" +
                "\n" +
                "                    OR\n" +
                "\n" +
                "                    ((${ContactsContract.Data.MIMETYPE} = '${Phone.CONTENT_ITEM_TYPE}'\n" +
                "                    OR\n" +
                "                    ${ContactsContract.Data.MIMETYPE} = '${Email.CONTENT_ITEM_TYPE}'\n" +
                "                    OR\n" +
                "                    ${ContactsContract.Data.MIMETYPE} = '${SipAddress.CONTENT_ITEM_TYPE}')\n" +
                "\n" +
                "                    AND\n" +
                "                    ${ContactsContract.Data.DATA1} NOT NULL AND ${ContactsContract.Data.DATA1} LIKE ?)"
            /**
             * The visibility check is prepended with AND to this selection, wrapped in parentheses.
             */
            val SELECTION = "${Contacts.IN_VISIBLE_GROUP} = 1 AND ($SELECTION_NO_GROUP)"

            /**
             * Only the first five projection columns have indexes. PHOTO_ID, DATA2 and DATA3 sit
             * at positions 5 to 7.
             */
            val ID = 0
            val DISPLAY_NAME = 1
            val PHOTO_URI = 2
            val MIMETYPE = 3
            val DATA = 4

            val PROJECTION = arrayOf(
                Data.CONTACT_ID,
                Data.DISPLAY_NAME,
                Data.PHOTO_THUMBNAIL_URI,
                Data.MIMETYPE,
                Data.DATA1,
                Data.PHOTO_ID,
                Data.DATA2,
                Data.DATA3,
            )
        }
    }

    /**
     * Has indexes and a projection but no URI or selection. FIRST_NAME and LAST_NAME read DATA2
     * and DATA3, which hold given and family names on structured-name rows. QUERY_DATA_TYPE is the
     * MIME type that tells phone, email and SIP values in QUERY_DATA apart.
     */
    interface FilterResult {
        companion object {
            val ID = 0
            val FIRST_NAME = 1
            val LAST_NAME = 2
            val QUERY_DATA = 3
            val QUERY_DATA_TYPE = 4
            val PHOTO_URI = 5

            val PROJECTION = arrayOf(
                Data.CONTACT_ID,
                Data.DATA2,
                Data.DATA3,
                Data.DATA1,
                Data.MIMETYPE,
                Data.PHOTO_THUMBNAIL_URI,
            )
        }
    }

    interface Sms {
        companion object {
            /**
             * This URI returns phone rows only, so Phone.TYPE and Phone.NUMBER apply to every row.
             */
            val URI: Uri = Phone.CONTENT_URI

            val PROJECTION = arrayOf(
                Data.CONTACT_ID,
                Data.DISPLAY_NAME,
                Data.PHOTO_URI,
                Phone.TYPE,
                Phone.NUMBER,
            )

            val ID_COL = 0
            val DISPLAY_NAME_COL = 1
            val PHOTO_URI_COL = 2
            val PHONE_TYPE_COL = 3
            val PHONE_NUMBER_COL = 4

            /**
             * Binds the display-name pattern first and the number pattern second.
             */
            val SELECTION = String.format("%s LIKE ? OR %s LIKE ?", ContactsContract.Data.DISPLAY_NAME, Phone.NUMBER)
        }
    }

    /**
     * CONTACT_ID through MIMETYPE index PROJECTION at positions 0 to 5. The RESULT_ indexes
     * describe a seven-column cursor whose last two columns are named by PHOTO_BYTES and
     * MATCH_TYPE. Those two are not in PROJECTION.
     */
    interface T9Query {
        companion object {
            val URI = Data.CONTENT_URI

            val PROJECTION = arrayOf(
                Data.CONTACT_ID, // < CONTACT_ID
                Data.DISPLAY_NAME,  // < DISPLAY_NAME
                Phone.NUMBER,   // < PHONE_NUMBER
                Data.PHOTO_URI, // < PHOTO_URI
                Phone.TYPE, // < PHONE_NUMBER_TYPE
                Data.MIMETYPE, // < MIMETYPE

            )
            /**
             * Both placeholders test MIMETYPE and are bound by SELECTION_ARGS, so the query
             * returns phone and SIP rows.
             */
            val SELECTION = String.format(
                "%s=? OR %s=?",
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.MIMETYPE
            )

            /** Column indexes of the result cursor */
            val RESULT_CONTACT_ID = 0
            val RESULT_DISPLAY_NAME = 1
            val RESULT_PHONE_NUMBER = 2
            val RESULT_PHOTO_URI = 3
            val RESULT_PHONE_NUMBER_TYPE = 4
            val RESULT_PHOTO_BYTES = 5
            val RESULT_MATCH_TYPE = 6

            /**
             * Values for the column named by MATCH_TYPE, read at RESULT_MATCH_TYPE.
             */
            val MATCH_TYPE_BY_NAME = 0
            val MATCH_TYPE_BY_NUMBER = 1
            val MATCH_TYPE_BY_SOFTPHONE = 2

            val CONTACT_ID = 0 // < Data.CONTACT_ID
            val DISPLAY_NAME = 1 // < Data.DISPLAY_NAME
            val PHONE_NUMBER = 2 // < Phone.NUMBER
            val PHOTO_URI = 3
            val PHONE_NUMBER_TYPE = 4
            val MIMETYPE = 5 // < Data.MIMETYPE

            val MATCH_TYPE = "match_type"
            val PHOTO_BYTES = "photo_bytes"

            /**
             * LOWER makes the sort ignore case, so "adam" and "Adam" sort together ahead of "Bob".
             */
            val SORT_ORDER = "LOWER(display_name) ASC"

            val SELECTION_ARGS = arrayOf(
                Phone.CONTENT_ITEM_TYPE,
                SipAddress.CONTENT_ITEM_TYPE
            )
        }
    }

}
