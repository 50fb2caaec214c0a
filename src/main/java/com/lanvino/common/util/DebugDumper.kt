/*
 * Recursively dumps a value into the given StringBuilder. Null, strings and boxed scalars take one
 * line each, and collections and arrays go element by element. Any other object becomes indented
 * "name: value" lines for its non-static fields, read by reflection. Each nested call adds one to
 * level, and past level 7 the dump stops with a marker, which also ends reference cycles.
 */
package com.lanvino.common.util

import java.lang.reflect.Modifier

internal class DebugDumper(private val stringBuilder: StringBuilder) : (Any?, Int) -> Unit {
    override fun invoke(p1: Any?, level: Int) {
        // Levels 0 to 7 are printed, and a value reached at level 8 prints only the marker. A
        // self-referencing object therefore stops after eight nestings instead of recursing
        // without end.
        if (level > 7) {
            stringBuilder.append("level too deep").appendln()
            return
        }

        if(p1 == null) {
            stringBuilder.append("(null)").appendln()
            return
        }

        // An empty string is shown as ("") so it stays visible. Collection and array elements get
        // no header line; each lands on its own line one level deeper.
        when (p1) {
            is String -> if (p1.isEmpty()) stringBuilder.append("(\"\")").appendln() else stringBuilder.append(p1).appendln()
            is Int -> stringBuilder.append(p1).appendln()
            is Boolean -> stringBuilder.append(p1).appendln()
            is Double -> stringBuilder.append(p1).appendln()
            is Long -> stringBuilder.append(p1).appendln()
            is Iterable<*> -> p1.forEach { invoke(it, level + 1) }
            is List<*> -> p1.forEach { invoke(it, level + 1) }
            is Array<*> -> p1.forEach { invoke(it, level + 1) }
            is IntArray -> p1.forEach { invoke(it, level + 1) }
            else -> {
                // Boxed types not matched above, such as Float, Char, Short or Byte, have a
                // primitive counterpart and print through toString; for example 1.5f prints as
                // 1.5.
                if (p1::class.javaPrimitiveType != null) {
                    stringBuilder.append(p1).appendln()
                    return
                }

                // Ends the line holding the caller's "name: " before this object's fields begin,
                // so nested fields appear below their parent, indented further.
                stringBuilder.appendln()

                // declaredFields covers only the object's own class, so fields inherited from
                // superclasses are not dumped. Static fields are skipped.
                p1::class.java.declaredFields.forEach { field ->
                    if (!Modifier.isStatic(field.modifiers)) {
                        // Two spaces per level: level 0 gives none because 1..0 is empty, and
                        // level 3 gives six.
                        val padding = (1..level * 2).joinToString("") { " " }
                        stringBuilder.append(padding)
                        stringBuilder.append(field.name.padEnd(12))
                        stringBuilder.append(": ")
                        // Private fields can only be read with get after this is set.
                        field.isAccessible = true
                        val fieldValue = field.get(p1)
                        invoke(fieldValue, level + 1)
                    }
                }
            }
        }
    }
}
