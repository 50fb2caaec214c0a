package com.lanvino.common.controller.phone

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * The list of blocked numbers, kept in the application settings (ESetting.CallBlockingList, one
 * text per entry). Numbers compare without case, without a "sip:" scheme and, when one side has no
 * domain, by their user part alone. The list holds at most [MAX_ITEMS] entries.
 */
class CallBlockingHelper(private val settings: Settings) {

    /** The blocked numbers, in the order they were added. */
    @get:Synchronized
    val items: List<CallBlockingItem>
        get() = settings.getList(ESetting.CallBlockingList, String::class.java).mapNotNull { decode(it) }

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
        settings.set(ESetting.CallBlockingList, list.map { encode(it) })
    }

    companion object {
        const val MAX_ITEMS = 200

        /** "1<tab>number" for a number the server blocked, "0<tab>number" for one the user did. */
        private fun encode(item: CallBlockingItem) = "${if (item.isFromServer) 1 else 0}\t${item.number}"

        private fun decode(value: String): CallBlockingItem? {
            val parts = value.split('\t', limit = 2)
            if (parts.size != 2) return null
            return CallBlockingItem(parts[1], parts[0] == "1")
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
