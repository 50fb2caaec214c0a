package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.util.Optional

/**
 * The dial plan a provisioned account carries in EAccountSetting.ProvisioningDialPlan: rules
 * separated by '|', tried in order; the first whose pattern matches the whole dialled number gives
 * the number to dial. A rule is a pattern followed by optional ';'-separated actions:
 *  - pattern: digits, '*', '#' and '+' stand for themselves, 'x' for any digit, "[...]" for one
 *    of the listed digits or ranges ("[2-9]", "[135]"), and '.' after an element for any number
 *    (zero included) of it. A pattern ending in 'T' matches only once the user stops typing
 *    (the inter-digit timer): its result has useTimer set.
 *  - strip=N removes the first N digits; prefix=P is put before and suffix=S after the number.
 * Example: "911|0[1-9]xxxxxxxx;strip=1;prefix=+44|00x.T;strip=2;prefix=+". Characters other
 * than digits, '*', '#' and '+' are ignored in dialled numbers. Unreadable rules are skipped.
 */
class ProvisioningDialPlan(plan: String?) {

    /** The number to dial and whether it waits for the inter-digit timer. */
    data class Result(val number: String, val useTimer: Boolean)

    private class Rule(val regex: Regex, val useTimer: Boolean, val strip: Int, val prefix: String, val suffix: String)

    private val rules: List<Rule> = (plan ?: "").split('|').mapNotNull { parseRule(it.trim()) }

    val isEmpty: Boolean get() = rules.isEmpty()

    /** The first matching rule's result, or missing when no rule matches (or there is no number). */
    fun apply(number: String?): Optional<Result> {
        val dialled = number?.filter { it.isDigit() || it == '*' || it == '#' || it == '+' } ?: return Optional.missing()
        if (dialled.isEmpty()) return Optional.missing()
        for (rule in rules) {
            if (!rule.regex.matches(dialled)) continue
            val stripped = dialled.drop(rule.strip)
            return Optional.fromNullable(Result(rule.prefix + stripped + rule.suffix, rule.useTimer))
        }
        return Optional.missing()
    }

    private fun parseRule(text: String): Rule? {
        if (text.isEmpty()) return null
        val parts = text.split(';').map { it.trim() }
        var pattern = parts[0]
        val useTimer = pattern.endsWith("T")
        if (useTimer) pattern = pattern.dropLast(1)
        val regex = toRegex(pattern) ?: return null
        var strip = 0
        var prefix = ""
        var suffix = ""
        for (action in parts.drop(1).filter { it.isNotEmpty() }) {
            val eq = action.indexOf('=')
            if (eq <= 0) return null
            val value = action.substring(eq + 1).trim()
            when (action.substring(0, eq).trim().lowercase()) {
                "strip" -> strip = value.toIntOrNull()?.takeIf { it >= 0 } ?: return null
                "prefix" -> prefix = value
                "suffix" -> suffix = value
                else -> return null
            }
        }
        return Rule(regex, useTimer, strip, prefix, suffix)
    }

    /** The pattern as a regular expression, or null when it is not a valid pattern. */
    private fun toRegex(pattern: String): Regex? {
        if (pattern.isEmpty()) return null
        val out = StringBuilder()
        var i = 0
        var hasElement = false
        while (i < pattern.length) {
            val c = pattern[i]
            when {
                c.isDigit() -> { out.append(c); hasElement = true }
                c == '*' || c == '#' || c == '+' -> { out.append('\\').append(c); hasElement = true }
                c == 'x' || c == 'X' -> { out.append("[0-9]"); hasElement = true }
                c == '[' -> {
                    val end = pattern.indexOf(']', i)
                    if (end < 0) return null
                    val set = pattern.substring(i + 1, end)
                    if (set.isEmpty() || !set.all { it.isDigit() || it == '-' }) return null
                    out.append('[').append(set).append(']')
                    hasElement = true
                    i = end
                }
                c == '.' -> { if (!hasElement) return null; out.append('*'); hasElement = false }
                else -> return null
            }
            i++
        }
        return try {
            Regex(out.toString())
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
