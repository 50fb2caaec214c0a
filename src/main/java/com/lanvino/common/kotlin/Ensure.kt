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
 * The value itself is dropped. In the block form the `when` is the block's last statement, checked
 * as a statement: on an enum or sealed subject it must still cover every case, while a branch may
 * be an `if` without `else`.
 */
object Ensure {
    infix fun exhaustive(value: Any?) = Unit

    operator fun invoke(value: Any?) = Unit

    inline operator fun invoke(block: () -> Unit) {
        block()
    }
}

/** For code with no receiver in scope (top-level functions). */
val ensure: Ensure get() = Ensure

/**
 * Inside a class `ensure` resolves here, with the class as receiver; after a `when` it takes the
 * `when` as its receiver, which makes it a value.
 */
val Any?.ensure: Ensure get() = Ensure
