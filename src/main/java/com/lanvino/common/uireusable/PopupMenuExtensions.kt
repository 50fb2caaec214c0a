package com.lanvino.common.uireusable

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.R
import com.lanvino.common.metrics.UiInteractions
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug

/**
 * Instead of wrapping whole code in [setOnMenuItemClickListener], this does:
 *
 * - call code inside a catch block, reporting failures and showing a generic error toast.
 * - sends a click message to [UiInteractions] to make menu clicks detectable.
 */
fun PopupMenu.onMenuItemClickWithCatch(handler: (MenuItem) -> Unit) {
    setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean =
            try {
                handler(item)
                // Only reached when the handler did not throw, so failed clicks are not logged.
                UiInteractions.logClick(this@onMenuItemClickWithCatch, item)
                true
            } catch (e: Exception) {
                CrashInDebug.with("PopupMenuExtensions", e)
                // Guarded separately so a failing toast cannot escape the click listener.
                try {
                    BriaGraph.toaster.toastLongWhenInForeground(
                        BriaGraph.getString(R.string.tSomethingWrongTryAgain)
                    )
                } catch (e: Exception) {
                    CrashInDebug.with("PopupMenuExtensions", e)
                }
                // Returns true even after a failure, so the click still counts as handled.
                true
            }
    })
}
