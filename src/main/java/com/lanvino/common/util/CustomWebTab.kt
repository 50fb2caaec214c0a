package com.lanvino.common.util

/**
 * An extra entry of the settings list that opens a web page in the app: the title shown and the
 * page's URL (which may hold branded string placeholders, resolved when the page is opened).
 */
data class CustomWebTab(@JvmField val title: String, @JvmField val url: String)
