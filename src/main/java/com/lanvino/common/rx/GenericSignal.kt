package com.lanvino.common.rx

/**
 * The item of a stream that only says "something changed": it carries no data, and RxJava 2
 * refuses null items.
 */
object GenericSignal {
    override fun toString() = "GenericSignal"

    /** The signal itself, for callers written in the Java form (GenericSignal.INSTANCE). */
    val INSTANCE: GenericSignal
        get() = this
}
