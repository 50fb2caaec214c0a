/*
 * Sets a menu item click handler that always reports the click as consumed.
 */
@file:JvmName("MenuExtensionsKt")

package com.lanvino.common.ui

import android.view.MenuItem

inline fun MenuItem.onClick(crossinline onClick: () -> Unit) {
    setOnMenuItemClickListener { onClick(); true }
}
