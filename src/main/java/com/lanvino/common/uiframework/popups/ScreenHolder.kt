package com.lanvino.common.uiframework.popups

/**
 * Something other than the activity that holds a screen: a dialog (ScreenHolderDialog) or a pager
 * (ScreenPagerAdapter). The ScreenManager tells the screen which one holds it.
 */
interface ScreenHolder
