package com.lanvino.common.util

object StringUtils {
    /** The items' texts with [separator] between them; "" for no items. */
    @JvmStatic
    fun join(separator: String, items: Array<out Any?>): String = items.joinToString(separator)

    /** The number in [text] (surrounding blanks allowed), or missing when there is none. */
    @JvmStatic
    fun tryParseLong(text: String?): Optional<Long> = Optional.fromNullable(text?.trim()?.toLongOrNull())
}
