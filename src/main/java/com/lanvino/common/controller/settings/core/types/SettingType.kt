package com.lanvino.common.controller.settings.core.types

/**
 * The kind of value a setting holds. Every setting is stored as text; the type turns a value
 * given to set() into that text ([encode]) and checks it, so an Int written into a Long setting or
 * a number written into a text setting is kept in the setting's own form.
 *
 * Two instances of one kind are equal (`setting.type == SettingType.Boolean()`).
 */
sealed class SettingType(val id: String) {

    class Boolean : SettingType("BOOL") {
        override fun encode(value: Any?): String = when (value) {
            is kotlin.Boolean -> value.toString()
            is String -> value.trim().equals("true", true).toString()
            is Number -> (value.toLong() != 0L).toString()
            else -> throw IllegalArgumentException("not a boolean: $value")
        }
    }

    class Int : SettingType("INT") {
        override fun encode(value: Any?): String = when (value) {
            is Number -> value.toInt().toString()
            is String -> value.trim().toInt().toString()
            else -> throw IllegalArgumentException("not an int: $value")
        }
    }

    class Long : SettingType("LONG") {
        override fun encode(value: Any?): String = when (value) {
            is Number -> value.toLong().toString()
            is String -> value.trim().toLong().toString()
            else -> throw IllegalArgumentException("not a long: $value")
        }
    }

    class Str : SettingType("STR") {
        override fun encode(value: Any?): String = value?.toString() ?: ""
    }

    /** Holds one constant of an enum, stored by name. */
    class Enum : SettingType("ENUM") {
        override fun encode(value: Any?): String = when (value) {
            is kotlin.Enum<*> -> value.name
            is String -> value
            else -> throw IllegalArgumentException("not an enum constant: $value")
        }
    }

    /** Holds a list of texts, numbers or flat objects, stored as a JSON array. */
    class List : SettingType("LIST") {
        override fun encode(value: Any?): String = SettingValueCodec.encodeList(value)
    }

    /** Holds a map, stored as a JSON object whose keys are the keys' text (enum keys by name). */
    class Map : SettingType("MAP") {
        override fun encode(value: Any?): String = SettingValueCodec.encodeMap(value)
    }

    /** The stored text of [value]; throws IllegalArgumentException for a value of another kind. */
    abstract fun encode(value: Any?): String

    override fun equals(other: Any?): kotlin.Boolean = other is SettingType && other.javaClass == javaClass

    override fun hashCode(): kotlin.Int = id.hashCode()

    override fun toString(): String = id

    companion object {
        @JvmField val BOOL: SettingType = Boolean()
        @JvmField val INT: SettingType = Int()
        @JvmField val LONG: SettingType = Long()
        @JvmField val STR: SettingType = Str()
        @JvmField val ENUM: SettingType = Enum()
        @JvmField val LIST: SettingType = List()
        @JvmField val MAP: SettingType = Map()

        /** The type named by [id] (see [SettingTypeId]), or null for an unknown id. */
        @JvmStatic
        fun fromId(id: String): SettingType? = listOf(BOOL, INT, LONG, STR, ENUM, LIST, MAP).firstOrNull { it.id == id }
    }
}
