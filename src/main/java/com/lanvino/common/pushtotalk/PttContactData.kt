package com.lanvino.common.pushtotalk

import android.graphics.Bitmap

/**
 * What is known of the other party of a PTT session: the address to call back, and an avatar as a
 * bitmap (XMPP buddies) or a photo URI (contacts). Every field is null when nobody matched.
 */
data class PttContactData(
    val sipUri: String?,
    val photoBitmap: Bitmap?,
    val photoUri: String?
)
