package com.lanvino.common.util.internal

object SetUtils {

    /**
     * A new set holding every element of the given sets, in the order first met; the given sets
     * are left as they are.
     */
    @JvmStatic
    fun <T> union(vararg sets: Set<T>): Set<T> {
        val result = LinkedHashSet<T>()
        for (set in sets) {
            result.addAll(set)
        }
        return result
    }
}
