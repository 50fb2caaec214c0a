package com.lanvino.common.util

/**
 * Logging on behalf of an object: the tag is the simple name of the object's class.
 */
object LogUtils {
    @JvmStatic
    fun debug(source: Any, message: String?) {
        Log.d(tagOf(source), message)
    }

    private fun tagOf(source: Any): String =
            source.javaClass.simpleName.ifEmpty { source.javaClass.name.substringAfterLast('.') }
}
