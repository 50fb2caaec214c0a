/*
 * Holds one T9 search result row, with the contact id as its unique identifier. Nullable display
 * name, number and image URI are stored as empty strings, while the bitmap and presence status may
 * stay null.
 */
package com.lanvino.common.util.t9

import android.graphics.Bitmap
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem

class T9ListItem(
        val contactId: String,
        val matchType: Int,
        displayName: String?,
        number: String?,
        val numberType: Int,
        imageUri: String?,
        val imageBitmap: Bitmap?,
        presenceStatus: EPresenceStatus?
) : IdentifiableDataItem {

    val displayName: String = displayName ?: ""
    val number: String = number ?: ""
    val imageUri: String = imageUri ?: ""
    val presenceStatus: EPresenceStatus?

    init {
        this.presenceStatus = presenceStatus
    }

    override fun getUniqueIdentifier(): String {
        return contactId
    }
}
