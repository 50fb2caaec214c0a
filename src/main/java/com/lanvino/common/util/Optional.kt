package com.lanvino.common.util

/**
 * A value that may be missing, for streams and fields that cannot hold null (RxJava 2 refuses
 * null items). [value] throws when there is none; [asNullable] gives null instead.
 */
class Optional<T> private constructor(private val content: T?) {
    val hasValue: Boolean get() = content != null

    val value: T get() = content ?: throw NoSuchElementException("Optional has no value")

    fun asNullable(): T? = content

    override fun equals(other: Any?) = other is Optional<*> && other.content == content

    override fun hashCode() = content?.hashCode() ?: 0

    override fun toString() = if (content == null) "Optional.missing" else "Optional[$content]"

    companion object {
        private val MISSING = Optional<Any>(null)

        @JvmStatic
        fun <T> fromNullable(value: T?): Optional<T> = if (value == null) missing() else Optional(value)

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> missing(): Optional<T> = MISSING as Optional<T>

        /** For a value that must be there: null is refused. */
        @JvmStatic
        fun <T> strict(value: T): Optional<T> = Optional(requireNotNull(value) { "Optional.strict got null" })
    }
}
