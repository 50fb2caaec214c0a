package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.MenuItem
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** What a user does on the screen in the job tests: find what is shown, tap it, wait for the app. */
internal object Ui {
    fun views(v: View, out: MutableList<View> = ArrayList()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    /** The views on screen: shown and not scrolled or paged out of sight. */
    private fun shown(a: Activity): List<View> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        return (listOfNotNull(dialog) + a.window.decorView).flatMap { views(it) }
            .filter { it.isShown && it.getGlobalVisibleRect(Rect()) }
    }

    /** The shown view with this content description (the main tabs, toolbar buttons). */
    fun described(a: Activity, text: String): View = shown(a).first { it.contentDescription?.toString() == text }

    /** The shown text, or the nearest clickable view around it (a list row). */
    fun text(a: Activity, text: String): View = shown(a).first { it is TextView && it.text.toString() == text }

    fun tap(a: Activity, text: String) = clickable(text(a, text)).performClick().also { settle() }

    fun longTap(a: Activity, text: String) = clickable(text(a, text)).performLongClick().also { settle() }

    private fun clickable(v: View): View {
        var view = v
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        return view
    }

    fun shownId(a: Activity, id: Int): View = shown(a).first { it.id == id }

    /** Chooses an item of the menu of the toolbar now shown. */
    fun menu(a: Activity, itemId: Int) {
        shown(a).filterIsInstance<Toolbar>().first { it.menu.findItem(itemId) != null }.menu.performIdentifierAction(itemId, 0)
        settle()
    }

    /** Chooses the item with this title in the popup menu the app just showed. */
    fun popup(title: String) {
        val window = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = views(window.contentView).filterIsInstance<ListView>().first()
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title.toString() == title }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        settle()
    }

    fun texts(a: Activity): List<String> = shown(a).filterIsInstance<TextView>().map { it.text.toString() }

    /** Lets the app's threads and the main looper run until [done] holds (30 s at most). */
    fun waitFor(what: String, a: Activity? = null, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            settle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" + (a?.let { ", shown: " + texts(it) } ?: "") }
            Thread.sleep(30)
        }
    }

    fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
