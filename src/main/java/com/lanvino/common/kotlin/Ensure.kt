package com.lanvino.common.kotlin

/**
 * Makes the compiler check that a `when` covers every case. A `when` used as a statement may
 * leave cases out; used as a value it may not. Each form below turns it into a value:
 *
 *     ensure exhaustive when (x) { ... }
 *     ensure(when (x) { ... })
 *     ensure { when (x) { ... } }
 *     when (x) { ... }.ensure
 *
 * The value itself is dropped.
 */
object Ensure {
    infix fun exhaustive(value: Any?) = Unit

    operator fun invoke(value: Any?) = Unit

    inline operator fun invoke(block: () -> Any?) {
        block()
    }
}

val ensure: Ensure get() = Ensure

val Any?.ensure: Unit get() = Unit
