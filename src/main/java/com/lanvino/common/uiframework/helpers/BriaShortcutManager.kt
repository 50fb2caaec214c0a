package com.lanvino.common.uiframework.helpers

import android.app.Application
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.branding.Branding

/**
 * Publishes the launcher's app shortcuts: "call" (opens the dialer) always, "message" (opens the
 * conversations) while instant messaging is on. Both open the main activity with the actions
 * FAST_SHORTCUT_ACTION_CALL / FAST_SHORTCUT_ACTION_MESSAGE, which its intent handler understands.
 * They are refreshed whenever the accounts change.
 */
class BriaShortcutManager(
    private val application: Application,
    private val accounts: IAccounts,
    private val settings: () -> ISettingsReader<ESetting>,
    private val branding: () -> Branding
) {

    companion object {
        const val ACTION_CALL = "FAST_SHORTCUT_ACTION_CALL"
        const val ACTION_MESSAGE = "FAST_SHORTCUT_ACTION_MESSAGE"
    }

    private val mAccountsObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {
            update()
        }
    }

    init {
        accounts.attachChangeObserver(mAccountsObserver)
        update()
    }

    private fun update() {
        val shortcuts = ArrayList<ShortcutInfoCompat>(2)
        shortcuts.add(shortcut(ACTION_CALL, R.string.tShortcutCall, R.drawable.tab_icon_phone))
        if (settings().getBool(ESetting.ImPresence)) {
            shortcuts.add(shortcut(ACTION_MESSAGE, R.string.tShortcutMessage, R.drawable.ic_announcements))
        }
        ShortcutManagerCompat.setDynamicShortcuts(application, shortcuts)
    }

    /**
     * The icon is tinted with the brand's tint colour, drawn into a bitmap: the platform refuses a
     * shortcut icon that carries a tint.
     */
    private fun shortcut(action: String, label: Int, icon: Int): ShortcutInfoCompat {
        val intent = Intent(application, ModuleClassFinder.instance.mainActivityClass)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val drawable = ContextCompat.getDrawable(application, icon)!!.mutate()
        drawable.setTint(branding().colorBrandTint.value)
        val iconCompat = IconCompat.createWithBitmap(drawable.toBitmap())
        return ShortcutInfoCompat.Builder(application, action)
            .setShortLabel(application.getString(label))
            .setIcon(iconCompat)
            .setIntent(intent)
            .build()
    }

    /**
     * Stops following the accounts and takes the shortcuts away.
     */
    fun destroy() {
        accounts.detachChangeObserver(mAccountsObserver)
        ShortcutManagerCompat.removeAllDynamicShortcuts(application)
    }
}
