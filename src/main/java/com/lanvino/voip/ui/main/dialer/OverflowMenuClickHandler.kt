package com.lanvino.voip.ui.main.dialer

import android.view.MenuItem

import com.lanvino.common.uiframework.screens.IDefaultMenuProvider

// Forwards overflow menu clicks to the default menu provider
class OverflowMenuClickHandler(private val defaultMenuProvider: IDefaultMenuProvider) : (MenuItem) -> Unit {
    /**
     * Lets the provider be used wherever a (MenuItem) -> Unit callback is expected.
     */
    override fun invoke(menuItem: MenuItem) {
        defaultMenuProvider.onMenuItemClick(menuItem)
    }
}
