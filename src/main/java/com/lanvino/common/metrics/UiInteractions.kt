/*
 * Records clicks and long clicks as "screen#id" strings and writes them to the debug log. They are
 * also sent to analytics, but only when the system's first locale is English. The screen part
 * comes from walking up the view's ancestors to the nearest RecyclerView adapter class name or
 * String tag. The id part is an explicit name, the view's text or its numeric id. Each entry point
 * wraps its work in catch_.
 */
package com.lanvino.common.metrics

import android.content.res.Resources
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.kotlin.catch_
import com.lanvino.common.util.Log

object UiInteractions {
    fun logClick(popupMenu: PopupMenu, item: MenuItem) {
        catch_ {
            // The popup's anchor view is read by reflection from its declared field mAnchor,
            // because the screen lookup needs a view. The menu item's title serves as the id.
            val field = popupMenu.javaClass.getDeclaredField("mAnchor")
            field.isAccessible = true
            val view = field.get(popupMenu) as View
            val screen = findScreen(view)
            val id = item.title
            val interaction = "$screen#$id"
            if (inProperLocale) Analytics.UiInteraction.logInteraction("Click", interaction)
            Log.d(TAG, "Clicked on $interaction")
        }
    }

    fun logClick(view: View) {
        logClick(null, view)
    }

    fun logClick(name: String?, view: View) {
        catch_ {
            val screen = findScreen(view)
            val id = name ?: view.textId
            val interaction = "$screen#$id"
            if (inProperLocale) Analytics.UiInteraction.logInteraction("Click", interaction)
            Log.d(TAG, "Clicked on $interaction")
        }
    }

    fun logLongClick(name: String?, view: View) {
        catch_ {
            val screen = findScreen(view)
            val id = name ?: view.textId
            val interaction = "$screen#$id"
            if (inProperLocale) Analytics.UiInteraction.logInteraction("LongClick", interaction)
            Log.d(TAG, "Long clicked on $interaction")
        }
    }

    // Walks up the parents for a RecyclerView adapter name or a String tag
    private fun findScreen(view: View): String {
        var parent = view.parent as? View
        while (parent != null) {
            // A RecyclerView ends the search even without an adapter, giving an empty screen name.
            // The starting view's own tag is never checked, only its ancestors' tags.
            if (parent is RecyclerView) return parent.adapter?.javaClass?.simpleName ?: ""
            val tag = parent.tag as? String
            if (tag != null) return tag
            parent = parent.parent as? View
        }
        return ""
    }

    /**
     * Text views use their current displayed text, so the same control can log different ids under
     * different texts. Other views fall back to their integer id.
     */
    private val View.textId
        get() = when (this) {
            is TextView -> this.text.toString()
            is Button -> this.text.toString()
            else -> "$id"
        }

    /**
     * Reads the system-wide configuration from Resources.getSystem() rather than the app's
     * configuration, and only the first locale counts. An empty locale list yields false, so
     * nothing is sent to analytics.
     */
    private val inProperLocale: Boolean
        get() {
            val res = Resources.getSystem()
            val configuration = res.configuration
            val locales = ConfigurationCompat.getLocales(configuration)
            if (locales.size() > 0) {
                val locale = locales[0]
                return locale!!.language == "en"
            }
            return false
        }

    private const val TAG = "UiInteractions"
}
