package com.lanvino.common.javashims

/**
 * A one-argument callback for Java callers (java.util.function.Consumer needs API 24).
 */
fun interface JavaConsumer<T> {
    fun accept(t: T)
}
