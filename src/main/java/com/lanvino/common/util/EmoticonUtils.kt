package com.lanvino.common.util

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Turns text emoticons such as ":-)" into the matching Unicode emoji in chat messages and their
 * notifications.
 */
object EmoticonUtils {

    private val EMOTICONS: Map<String, String> = linkedMapOf(
            ":-)" to "\uD83D\uDE42", ":)" to "\uD83D\uDE42", "=)" to "\uD83D\uDE42",
            ":-(" to "\uD83D\uDE41", ":(" to "\uD83D\uDE41",
            ":-D" to "\uD83D\uDE03", ":D" to "\uD83D\uDE03",
            ";-)" to "\uD83D\uDE09", ";)" to "\uD83D\uDE09",
            ":-P" to "\uD83D\uDE1B", ":P" to "\uD83D\uDE1B", ":-p" to "\uD83D\uDE1B", ":p" to "\uD83D\uDE1B",
            ":-O" to "\uD83D\uDE2E", ":O" to "\uD83D\uDE2E", ":-o" to "\uD83D\uDE2E", ":o" to "\uD83D\uDE2E",
            ":'(" to "\uD83D\uDE22",
            ":-|" to "\uD83D\uDE10", ":|" to "\uD83D\uDE10",
            ":-/" to "\uD83D\uDE15", ":/" to "\uD83D\uDE15",
            ":-*" to "\uD83D\uDE18", ":*" to "\uD83D\uDE18",
            "8-)" to "\uD83D\uDE0E", "B-)" to "\uD83D\uDE0E",
            "<3" to "\u2764\uFE0F"
    )

    /**
     * An emoticon is replaced only when it stands as a word of its own: after the start or a
     * white space, and before the end, a white space or . , ! ? — so "http://host" and "a:)b"
     * stay as they are. Longer emoticons win (":-)" is not read as "-" plus ":)"). Null gives "".
     */
    private val PATTERN: Pattern = Pattern.compile(
            "(?<!\\S)(" + EMOTICONS.keys.sortedByDescending { it.length }.joinToString("|") { Pattern.quote(it) } +
                    ")(?![^\\s.,!?])")

    @JvmStatic
    fun injectEmoticons(text: String?): String {
        if (text.isNullOrEmpty()) {
            return ""
        }
        val matcher = PATTERN.matcher(text)
        val sb = StringBuffer(text.length)
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(EMOTICONS.getValue(matcher.group(1)!!)))
        }
        matcher.appendTail(sb)
        return sb.toString()
    }
}
