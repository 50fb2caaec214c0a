/*
 * Treats view visibility as a boolean of VISIBLE versus GONE, and wraps click handlers in guarded
 * listeners. Each listener runs the handler and logs the click only if the handler returned
 * normally. On an exception, it reports through CrashInDebug and tries to show a retry toast.
 */
@file:JvmName("ViewExtensionsKt")

package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.R
import com.lanvino.common.metrics.UiInteractions
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug

/**
 * INVISIBLE reads as false and any unknown value reads as true, each reported through
 * CrashInDebug.
 */
fun View.isVisible(): Boolean = when(visibility) {
    View.VISIBLE -> true

    View.INVISIBLE -> {
        CrashInDebug.with("ViewExtensions", "Invisible is not supported")
        false
    }
    View.GONE -> false

    else -> {
        CrashInDebug.with("ViewExtensions", "Value $visibility is not supported")
        true
    }
}

fun View.setVisible(value: Boolean) {
    // Hiding always uses GONE, never INVISIBLE, so the view gives up its layout space.
    visibility = if (value) View.VISIBLE else View.GONE
}

inline fun View.onClick(crossinline handler: () -> Unit) {
    setOnClickListener { v ->
        try {
            handler()
            UiInteractions.logClick(v)
        } catch (e: Exception) {
            CrashInDebug.with("ViewExtensions", e)
            // The toast call has its own try, so a failure while showing the message cannot escape
            // the listener.
            try {
                BriaGraph.toaster.toastLongWhenInForeground(BriaGraph.getString(R.string.tSomethingWrongTryAgain))
            } catch (e: Exception) {
                CrashInDebug.with("ViewExtensions", e)
            }
        }
    }
}

inline fun View.onLongClick(crossinline handler: (v: View) -> Unit) {
    setOnLongClickListener {
        try {
            handler(it)
            UiInteractions.logClick(it)
        } catch (e: Exception) {
            CrashInDebug.with("ViewExtensions", e)
            try {
                BriaGraph.toaster.toastLongWhenInForeground(BriaGraph.getString(R.string.tSomethingWrongTryAgain))
            } catch (e: Exception) {
                CrashInDebug.with("ViewExtensions", e)
            }
        }

        // Important!
        // Within setOnLongClickListener, if your callback doesn't return true,
        // there will be an OnClickListener callback following your long-press callback.
        true
    }
}
