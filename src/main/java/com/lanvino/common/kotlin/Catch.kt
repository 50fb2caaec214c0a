package com.lanvino.common.kotlin

import com.lanvino.common.util.Log

/**
 * Runs [block] for work that must never break its caller (logging, metrics): an exception is
 * logged and swallowed, and null is returned in place of the block's value.
 */
inline fun <T> catch_(block: () -> T): T? =
        try {
            block()
        } catch (e: Exception) {
            Log.e("catch_", "Swallowed: $e", e)
            null
        }
