/*
 * Models where an avatar image comes from: nothing, an in-memory bitmap or a URI string. The
 * factories map null input to None, treat an empty URI as absent, and choose the source by buddy
 * subtype.
 */
package com.lanvino.common.ui

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy

sealed class Avatar {
    object None : Avatar()
    data class Bitmap(val bitmap: android.graphics.Bitmap) : Avatar()
    data class Uri(val uri: String) : Avatar()

    companion object {
        fun of(bitmap: android.graphics.Bitmap?) = bitmap?.let { Avatar.Bitmap(it) } ?: Avatar.None
        fun of(uri: String?) = uri?.ifEmpty { null }?.let { Avatar.Uri(it) } ?: Avatar.None

        fun of(buddy: Buddy) = when (buddy) {
            is XmppBuddy -> of(buddy.avatarIcon)
            is SipBuddy -> of(buddy.contact.photoUri)
            else -> None
        }
    }
}
