package com.lanvino.common.controller.phone

import android.content.Context

/**
 * The list of blocked numbers, kept in the app's private preferences. Numbers compare without
 * case, without a "sip:" scheme and, when one side has no domain, by their user part alone.
 * The list holds at most [MAX_ITEMS] entries.
 */
class CallBlockingHelper(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The blocked numbers, in the order they were added. */
    @get:Synchronized
    val items: List<CallBlockingItem>
        get() = prefs.getStringSet(KEY_ITEMS, emptySet())!!.mapNotNull { decode(it) }.sortedBy { it.first }.map { it.second }

    /** Adds [item]; false when it is already blocked or the list is full. */
    @Synchronized
    fun addCallBlockingItem(item: CallBlockingItem): Boolean {
        val current = items
        if (current.any { sameNumber(it.number, item.number) }) return false
        if (current.size >= MAX_ITEMS) return false
        save(current + item)
        return true
    }

    /** Unblocks [number]; false when it was not blocked. */
    @Synchronized
    fun removeCallBlockingItem(number: String): Boolean {
        val current = items
        val remaining = current.filterNot { sameNumber(it.number, number) }
        if (remaining.size == current.size) return false
        save(remaining)
        return true
    }

    /** True when [number] is not blocked yet (so "block" is offered rather than "unblock"). */
    fun shouldAddCallBlockingItem(number: String): Boolean = !isBlocked(number)

    fun isBlocked(number: String): Boolean = items.any { sameNumber(it.number, number) }

    private fun save(list: List<CallBlockingItem>) {
        prefs.edit().putStringSet(KEY_ITEMS, list.mapIndexed { i, it -> encode(i, it) }.toSet()).apply()
    }

    companion object {
        const val MAX_ITEMS = 200
        private const val PREFS_NAME = "call_blocking"
        private const val KEY_ITEMS = "items"

        private fun encode(index: Int, item: CallBlockingItem) =
            "$index\t${if (item.isFromServer) 1 else 0}\t${item.number}"

        private fun decode(value: String): Pair<Int, CallBlockingItem>? {
            val parts = value.split('\t', limit = 3)
            if (parts.size != 3) return null
            val index = parts[0].toIntOrNull() ?: return null
            return index to CallBlockingItem(parts[2], parts[1] == "1")
        }

        private fun normalize(number: String) = number.trim().lowercase().removePrefix("sip:").removePrefix("sips:")

        internal fun sameNumber(a: String, b: String): Boolean {
            val x = normalize(a)
            val y = normalize(b)
            if (x.isEmpty() || y.isEmpty()) return false
            if (x == y) return true
            if (x.contains('@') && y.contains('@')) return false
            return x.substringBefore('@') == y.substringBefore('@')
        }
    }
}
