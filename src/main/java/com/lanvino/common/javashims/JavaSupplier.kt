package com.lanvino.common.javashims

/**
 * A value source for Java callers (java.util.function.Supplier needs API 24). Each get() may
 * return a fresh value.
 */
fun interface JavaSupplier<T> {
    fun get(): T
}
