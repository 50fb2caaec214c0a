package com.lanvino.common.uiframework.helpers

/**
 * Keeps UI state that must outlive a screen or activity instance (e.g. a coordinator's back stack,
 * the data of an open dialog) for the life of the process, by key.
 */
class UiStorage {

    private val mValues = HashMap<String, Any>()

    /**
     * Saving null removes the key.
     */
    @Synchronized
    fun save(key: String, value: Any?) {
        if (value == null) {
            mValues.remove(key)
        } else {
            mValues[key] = value
        }
    }

    /**
     * The value saved under [key], or null.
     */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> restore(key: String): T? = mValues[key] as T?

    @Synchronized
    fun clear(key: String) {
        mValues.remove(key)
    }

    @Synchronized
    fun destroy() {
        mValues.clear()
    }
}
