/*
 * Turns list and map values into JSON text and back again. Settings calls it through
 * SettingType.List and SettingType.Map to write values, and through getList and getMap to read
 * them. encodeElement and decodeElement each handle one value and call themselves for nested
 * objects. Both directions find an object's fields with storedFields, so one class is written and
 * read with the same set of fields. Reading an object needs a no-argument constructor, such as the
 * one @JvmOverloads makes when every parameter has a default.
 */
package com.lanvino.common.controller.settings.core.types

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType

/**
 * Turns list and map setting values into JSON text and back. Elements may be texts, numbers,
 * booleans, enum constants or flat objects; an object is stored field by field (its instance
 * fields, each in the [SettingTypeId] type it names or else by its Java type) and read back into
 * a new instance made through its no-argument constructor.
 */
object SettingValueCodec {

    @JvmStatic
    fun encodeList(value: Any?): String {
        val items: Iterable<*> = when (value) {
            // A null list is stored as "[]".
            null -> emptyList<Any>()
            is Iterable<*> -> value
            is Array<*> -> value.asIterable()
            is String -> return JSONArray(value).toString() // already JSON text: checked, kept
            else -> throw IllegalArgumentException("not a list: $value")
        }
        // Each element goes through encodeElement, so an enum constant is stored as its name and
        // an object as a nested JSON object.
        val array = JSONArray()
        items.forEach { array.put(encodeElement(it)) }
        return array.toString()
    }

    @JvmStatic
    fun encodeMap(value: Any?): String {
        val map: Map<*, *> = when (value) {
            null -> emptyMap<Any, Any>()
            is Map<*, *> -> value
            is String -> return JSONObject(value).toString()
            else -> throw IllegalArgumentException("not a map: $value")
        }
        val json = JSONObject()
        // Keys are stored as text. decodeMap reads each key back from that text with
        // decodeElement, so an enum key has to match a constant's name exactly.
        map.forEach { (k, v) -> json.put(if (k is Enum<*>) k.name else k.toString(), encodeElement(v)) }
        return json.toString()
    }

    /** The list in [text] with each element read as [clazz]; elements that cannot be read are skipped. */
    @JvmStatic
    fun <T> decodeList(text: String, clazz: Class<T>): List<T> {
        val array = JSONArray(text)
        val result = ArrayList<T>(array.length())
        for (i in 0 until array.length()) {
            val raw = array.opt(i)
            // Positions holding JSON null are skipped. So are elements that decodeElement cannot
            // read, so the result can be shorter than the array.
            if (raw == null || raw == JSONObject.NULL) continue
            decodeElement(raw, clazz)?.let { result.add(it) }
        }
        return result
    }

    @JvmStatic
    fun <K, V> decodeMap(text: String, keyClass: Class<K>, valueClass: Class<V>): MutableMap<K, V> {
        val json = JSONObject(text)
        val result = LinkedHashMap<K, V>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val name = keys.next()
            // An entry is dropped when its key or its value cannot be read as the requested class.
            val key = decodeElement(name, keyClass) ?: continue
            val value = decodeElement(json.opt(name) ?: continue, valueClass) ?: continue
            result[key] = value
        }
        return result
    }

    private fun encodeElement(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean, is Int, is Long, is Double, is Float, is Short, is Byte -> value
        is Char -> value.toString()
        is Enum<*> -> value.name
        else -> JSONObject().also { json ->
            storedFields(value.javaClass).forEach { field ->
                val fieldValue = field.get(value)
                // With an annotation, the field's value goes through that SettingType before it is
                // stored. For example, "INT" with the text " 42" is trimmed to "42" and stored as
                // the number 42.
                val typeId = field.getAnnotation(SettingTypeId::class.java)?.value
                json.put(field.name, if (typeId == null) encodeElement(fieldValue) else encodeTyped(typeId, fieldValue))
            }
        }
    }

    private fun encodeTyped(typeId: String, value: Any?): Any {
        // An unknown type id throws, and the whole encode fails with it.
        val type = SettingType.fromId(typeId) ?: throw IllegalArgumentException("unknown setting type id $typeId")
        if (value == null) return JSONObject.NULL
        val text = type.encode(value)
        // The encoded text is turned back into a JSON boolean, number, array or object. A "BOOL"
        // field set to 1 is therefore stored as true, not as the text "1".
        return when (type) {
            is SettingType.Boolean -> text.toBoolean()
            is SettingType.Int -> text.toInt()
            is SettingType.Long -> text.toLong()
            is SettingType.List -> JSONArray(text)
            is SettingType.Map -> JSONObject(text)
            else -> text
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> decodeElement(raw: Any, clazz: Class<T>): T? = (when {
        clazz == String::class.java -> raw.toString()
        // A number is truncated, so 3.9 is read as 3. Text is trimmed and parsed, and text that
        // does not parse gives null, which drops the element.
        clazz == java.lang.Integer::class.java || clazz == Integer.TYPE -> (raw as? Number)?.toInt() ?: raw.toString().trim().toIntOrNull()
        clazz == java.lang.Long::class.java || clazz == java.lang.Long.TYPE -> (raw as? Number)?.toLong() ?: raw.toString().trim().toLongOrNull()
        // Any text other than "true" (case ignored) reads as false, so a Boolean element is never
        // dropped.
        clazz == java.lang.Boolean::class.java || clazz == java.lang.Boolean.TYPE -> raw as? Boolean ?: raw.toString().trim().equals("true", true)
        clazz == java.lang.Double::class.java || clazz == java.lang.Double.TYPE -> (raw as? Number)?.toDouble() ?: raw.toString().trim().toDoubleOrNull()
        clazz == java.lang.Float::class.java || clazz == java.lang.Float.TYPE -> (raw as? Number)?.toFloat() ?: raw.toString().trim().toFloatOrNull()
        clazz == java.lang.Short::class.java || clazz == java.lang.Short.TYPE -> (raw as? Number)?.toShort() ?: raw.toString().trim().toShortOrNull()
        clazz == java.lang.Byte::class.java || clazz == java.lang.Byte.TYPE -> (raw as? Number)?.toByte() ?: raw.toString().trim().toByteOrNull()
        clazz == java.lang.Character::class.java || clazz == Character.TYPE -> raw.toString().singleOrNull()
        // An enum constant is matched by its exact name. An unknown name gives null.
        clazz.isEnum -> clazz.enumConstants?.firstOrNull { (it as Enum<*>).name == raw.toString() }
        raw is JSONObject -> decodeObject(raw, clazz)
        else -> null
    }) as T?

    private fun <T> decodeObject(json: JSONObject, clazz: Class<T>): T {
        // Throws when the class has no no-argument constructor. Settings.getList and getMap catch
        // this and return an empty list or null.
        val constructor = clazz.getDeclaredConstructor()
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        storedFields(clazz).forEach { field ->
            val raw = json.opt(field.name)
            // A field that is missing, null or unreadable keeps the value its constructor gave it.
            if (raw == null || raw == JSONObject.NULL) return@forEach
            val value = when {
                // A JSON array goes into a field whose type accepts an ArrayList, such as List. It
                // is read with the field's declared element type.
                raw is JSONArray && field.type.isAssignableFrom(ArrayList::class.java) -> decodeList(raw.toString(), typeArgument(field, 0))
                raw is JSONObject && field.type.isAssignableFrom(LinkedHashMap::class.java) ->
                    decodeMap(raw.toString(), typeArgument(field, 0), typeArgument(field, 1))
                else -> decodeElement(raw, field.type)
            } ?: return@forEach
            field.set(instance, value)
        }
        return instance
    }

    private fun typeArgument(field: Field, index: Int): Class<*> {
        // A wildcard such as `List<out Foo>` yields Foo, and a nested generic yields its raw
        // class. A field without type arguments falls back to String.
        var type = (field.genericType as? ParameterizedType)?.actualTypeArguments?.getOrNull(index)
        if (type is WildcardType) type = type.upperBounds.firstOrNull()
        if (type is ParameterizedType) type = type.rawType
        return type as? Class<*> ?: String::class.java
    }

    private fun storedFields(clazz: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = clazz
        // Walks from the class up through its superclasses, so inherited fields are stored too.
        // Static, transient and synthetic fields are left out.
        while (current != null && current != Any::class.java) {
            current.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .forEach { it.isAccessible = true; fields.add(it) }
            current = current.superclass
        }
        return fields
    }
}
