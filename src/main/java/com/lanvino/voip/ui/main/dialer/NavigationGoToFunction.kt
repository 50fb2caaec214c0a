package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum

// Navigates the given proxy to the requested screen
class NavigationGoToFunction(private val proxy: INavigationFlow.NavigationProxy) : (IScreenEnum) -> Unit {
    /**
     * Lets the proxy be used wherever an (IScreenEnum) -> Unit callback is expected.
     */
    override fun invoke(screen: IScreenEnum) {
        proxy.goTo(screen)
    }
}
