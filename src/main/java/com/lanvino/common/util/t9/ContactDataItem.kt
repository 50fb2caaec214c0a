/*
 * Holds one contact's name, query data and image URI for person lists, query results and chips.
 * Items are built through the nested Builder, which turns null strings into empty ones, except the
 * image URI. Index letters for first and last name are computed once at construction. The choice
 * between them is made on each getIndexLetter call from the current contact sort order setting.
 * Avatar, display name and identifier are derived from the stored fields; bitmap and presence are
 * never supplied.
 */
package com.lanvino.common.util.t9

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry

class ContactDataItem private constructor(
        val id: String,
        private val mFirstName: String,
        private val mLastName: String,
        private val mQueryData: String,
        private val mQueryDataType: String,
        val imageUri: String?
) : IdentifiableChipEntry, IPersonListItem, IQueryPersonItem {

    private val mFirstNameIndexLetter: Char
    private val mLastNameIndexLetter: Char

    /**
     * An empty first name falls back to '0'; an empty last name falls back to the first-name
     * letter. E.g. first "anna", last "" gives 'A' for both; first "9x" keeps '9', since only
     * letters are uppercased.
     */
    init {
        val defaultLetter = if (mFirstName.isEmpty()) '0' else mFirstName[0]
        val defaultLastLetter = if (mLastName.isEmpty()) defaultLetter else mLastName[0]

        mFirstNameIndexLetter = if (defaultLetter.isLetter()) defaultLetter.uppercaseChar() else defaultLetter
        mLastNameIndexLetter = if (defaultLastLetter.isLetter()) defaultLastLetter.uppercaseChar() else defaultLastLetter
    }

    override fun getFirstName(): String {
        return mFirstName
    }

    override fun getLastName(): String {
        return mLastName
    }

    override fun getQueryData(): String {
        return mQueryData
    }

    override fun getQueryDataType(): String {
        return mQueryDataType
    }

    override fun getIndexLetter(): Char {
        // Read on every call, so a sort-order change takes effect without rebuilding items.
        val sortOrder = BriaGraph.settings.getInt(ESetting.ContactSortOrder)
        return if (ContactsSortBy.fromRawIntValue(sortOrder) == ContactsSortBy.LastName) {
            mLastNameIndexLetter
        } else {
            mFirstNameIndexLetter
        }
    }

    override fun toString(): String {
        // trimIndent strips the common leading indentation of the multi-line template.
        return """
            Contact ID: $id
            Name: $firstName
            Last name: $lastName
            Image URI: $imageUri
            """.trimIndent()
    }

    class Builder {

        /**
         * An unset id builds as an empty string.
         */
        private var mId = ""
        private var mFirstName = ""
        private var mLastName = ""
        private var mQueryData = ""
        private var mQueryDataType = ""
        /**
         * Starts empty, but setImageUri can store null, unlike the other setters.
         */
        private var mImageUri: String? = ""

        fun setId(id: String): Builder {
            mId = id
            return this
        }

        fun setFirstName(firstName: String?): Builder {
            mFirstName = firstName ?: ""
            return this
        }

        fun setLastName(lastName: String?): Builder {
            mLastName = lastName ?: ""
            return this
        }

        fun setQueryData(data: String?): Builder {
            mQueryData = data ?: ""
            return this
        }

        fun setQueryDataType(dataType: String?): Builder {
            mQueryDataType = dataType ?: ""
            return this
        }

        fun setImageUri(imageUri: String?): Builder {
            mImageUri = imageUri
            return this
        }

        fun build(): ContactDataItem {
            return ContactDataItem(
                    mId,
                    mFirstName,
                    mLastName,
                    mQueryData,
                    mQueryDataType,
                    mImageUri
            )
        }
    }

    companion object {
        @JvmStatic
        fun createBuilder(): Builder {
            return Builder()
        }
    }

    override fun getUniqueIdentifier() = id
    /**
     * An empty last name leaves a trailing space, e.g. "Anna ".
     */
    override fun getDisplayName() = "$firstName $lastName"
    /**
     * TextUtils.isEmpty covers both null and "", so either yields no avatar.
     */
    override fun getAvatarUri(): Uri? = if (TextUtils.isEmpty(imageUri)) null else Uri.parse(imageUri)
    override fun getPreloadedBitmap(context: Context): Bitmap? = null
    override fun getPresence(): BuddyPresence? = null
}
