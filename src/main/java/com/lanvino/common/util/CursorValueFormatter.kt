/*
 * Turns a nullable cursor value into exactly 15 characters: null becomes 15 spaces, "abc" gets 12
 * trailing spaces, and longer text keeps its first 15.
 */
package com.lanvino.common.util

internal object CursorValueFormatter : (String?) -> String {
    override fun invoke(p1: String?): String {
        val value = p1 ?: ""
        return if(value.length > 15) value.substring(0, 15)
        else value.padEnd(15)
    }
}
