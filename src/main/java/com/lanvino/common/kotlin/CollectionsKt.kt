/*
 * Adds an element to a mutable set if it is absent and removes it if present.
 */
@file:JvmName("CollectionsKt")

package com.lanvino.common.kotlin

fun <E> MutableSet<E>.toggle(e: E) = invertMembership(e)
fun <E> MutableSet<E>.invertMembership(e: E) {
    if (contains(e)) remove(e) else add(e)
}
