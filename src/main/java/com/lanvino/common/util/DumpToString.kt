package com.lanvino.common.util

import java.lang.reflect.Modifier

/**
 * A one-line text of any value for logs. Collections, maps and arrays show each element; an
 * object whose class writes its own toString (data classes, protobuf messages) uses it, with line
 * breaks folded into spaces; any other object shows its class name and its fields, e.g.
 * "SipHeader{name=X-Foo, value=1}".
 */
fun dumpToString(value: Any?): String = dump(value, 0)

@JvmName("dumpToStringExt")
fun Any?.dumpToString(): String = dumpToString(this)

private const val MAX_DEPTH = 3

private fun dump(value: Any?, depth: Int): String = when {
    value == null -> "null"
    value is CharSequence || value is Number || value is Boolean || value is Char || value is Enum<*> -> value.toString()
    depth >= MAX_DEPTH -> value.toString()
    value is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${dump(it.key, depth + 1)}=${dump(it.value, depth + 1)}" }
    value is Iterable<*> -> value.joinToString(", ", "[", "]") { dump(it, depth + 1) }
    value is Array<*> -> value.joinToString(", ", "[", "]") { dump(it, depth + 1) }
    value.javaClass.isArray -> java.lang.reflect.Array.getLength(value).let { n ->
        (0 until n).joinToString(", ", "[", "]") { dump(java.lang.reflect.Array.get(value, it), depth + 1) }
    }
    hasOwnToString(value.javaClass) -> value.toString().replace(Regex("\\s*\\n\\s*"), " ").trim()
    else -> dumpFields(value, depth)
}

private fun hasOwnToString(type: Class<*>): Boolean =
        try {
            type.getMethod("toString").declaringClass != Any::class.java
        } catch (e: NoSuchMethodException) {
            false
        }

private fun dumpFields(value: Any, depth: Int): String {
    val fields = generateSequence<Class<*>>(value.javaClass) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .toList()
    return fields.joinToString(", ", value.javaClass.simpleName + "{", "}") { field ->
        val shown = try {
            field.isAccessible = true
            dump(field.get(value), depth + 1)
        } catch (e: Exception) {
            "?"
        }
        "${field.name}=$shown"
    }
}
