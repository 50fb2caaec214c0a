/*
 * Both functions move the Cursor from its first row past its last and hand the same Cursor to
 * transform or action at each row. An empty cursor gives an empty list or no calls.
 */
package com.lanvino.common.util

import android.database.Cursor

inline fun <R> Cursor.map(transform: (Cursor) -> R): List<R> = mutableListOf<R>().apply {
    if (moveToFirst()) do {
        val result: R = transform(this@map)
        add(result)
    } while (moveToNext())
}

fun Cursor.forEach(action: Cursor.() -> Unit) {
    if (this.moveToFirst()) do action(this)
    while (moveToNext())
}
