package com.lanvino.common.controller.analytics.generic.db

/**
 * One analytics record (a call, an account's counters): named values kept as text, in the order
 * they were first set. Field names are the database columns.
 */
class AnalyticsDO {
    private val values = LinkedHashMap<String, String?>()

    /** Stores the value's text ("true"/"false" for booleans); null stores no value. */
    fun setValue(name: String, value: Any?) {
        values[name] = value?.toString()
    }

    fun getValue(name: String): String? = values[name]

    /** The names of the fields set so far. */
    fun getFields(): Set<String> = values.keys

    override fun toString(): String = values.toString()
}
