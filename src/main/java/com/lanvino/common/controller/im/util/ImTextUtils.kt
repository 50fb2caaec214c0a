package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * The message text as logs may show it: every letter and digit becomes '*', so the length and
 * the shape (spaces, punctuation) stay visible but not the words.
 */
val InstantMessageData.obfuscatedText: String
    get() = obfuscate(message)

fun obfuscate(text: String?): String =
    text.orEmpty().map { if (it.isLetterOrDigit()) '*' else it }.joinToString("")

/**
 * Initials of a name for an avatar: the first character of each of the first two words, "X" for a
 * null or blank name. Words are split on single white-space characters, so an empty part (two
 * spaces in a row) counts as a word without an initial: "John Paul Smith" gives "JP", "Ann  Lee"
 * gives "A".
 */
fun String?.getInitials(): String {
    if (this == null || trim { it <= ' ' }.isEmpty()) {
        return "X"
    }
    val parts = split("\\s".toRegex())
    val initials = StringBuilder(2)
    for (part in parts.take(2)) {
        if (part.isNotEmpty()) {
            initials.append(part[0])
        }
    }
    return initials.toString()
}
