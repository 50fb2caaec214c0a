package com.lanvino.common.customelements.internal.views.tabs

import android.graphics.drawable.Drawable

/**
 * What a badge on a tab or list row shows: a short text (a count such as "3" or "9+") and/or an
 * icon. Either may be null.
 */
data class BadgeInfo @JvmOverloads constructor(
    val text: String?,
    val icon: Drawable? = null
)
