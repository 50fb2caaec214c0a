/*
 * Wraps Kotlin collection operations in static methods so that Java callers can copy, filter, map,
 * search, test and sort iterables and arrays. Each method stands alone and shares no state. The
 * methods that build lists return a new list.
 */
package com.lanvino.common.util.kotlin

// Helper utility methods for collections, callable from Java

object ListUtils {
    @JvmStatic
    fun <E> firstOrNull(iterable: Iterable<E>) = iterable.firstOrNull()

    @JvmStatic
    fun <E> copy(iterable: Iterable<E>) = iterable.toList()

    /**
     * A value of n larger than the size returns all the elements, and a negative n throws
     * IllegalArgumentException.
     */
    @JvmStatic
    fun <E> take(iterable: Iterable<E>, n: Int) = iterable.take(n)

    @JvmStatic
    fun <E> filter(iterable: Iterable<E>, predicate: (E) -> Boolean): List<E> {
        val outputList = mutableListOf<E>()
        for (element in iterable) {
            if (predicate(element)) {
                outputList.add(element)
            }
        }

        return outputList
    }

    @JvmStatic
    fun <E> firstOrNull(iterable: Iterable<E>, predicate: (E) -> Boolean): E? {
        for (e in iterable) {
            // Returns at the first match, so later elements are never tested. Null comes back both
            // when nothing matches and when the matching element is itself null.
            if (predicate(e)) return e
        }
        return null
    }

    @JvmStatic
    fun <E> firstOrNull(array: Array<E>, predicate: (E) -> Boolean): E? {
        for (e in array) {
            if (predicate(e)) return e
        }
        return null
    }

    @JvmStatic
    fun <E, R> map(iterable: Iterable<E>, mapper: (E) -> R): List<R> {
        //Default capacity of 10 when the size is not known
        val outputList = ArrayList<R>(if (iterable is Collection<*>) iterable.size else 10)
        for (element in iterable) {
            outputList.add(mapper(element))
        }

        return outputList
    }

    @JvmStatic
    fun <E> all(array: Array<E>, predicate: (E) -> Boolean): Boolean {
        for (e in array) {
            // Stops at the first element that fails the predicate, so an empty array gives true.
            if (predicate(e) == false) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun all(array: IntArray, predicate: (Int) -> Boolean): Boolean {
        for (e in array) {
            if (predicate(e) == false) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun <E, R : Comparable<R>> sortedBy(iterable: Iterable<E>, selector: (E) -> R?): List<E> {
        // compareValues puts a null key before any non-null key, so those elements come first.
        // sortedWith is stable, so elements with equal keys keep their input order.
        return iterable.sortedWith(Comparator { a, b -> compareValues(selector(a), selector(b)) })
    }
}
