package com.lanvino.voip.ui.main.coordinator

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

/**
 * The main screen on phones: one screen at a time above the tabs.
 */
@Layout(R.layout.main_coordinator_phone)
class MainPhoneCoordinatorScreen : AbstractMainCoordinatorScreen() {

    override fun display(screen: IScreenEnum, args: Bundle?) {
        screenManager.synchronousShow<AbstractPresenter>(screen, mContent, null, args)
    }

    override fun shownScreens(): Collection<IScreenEnum> = listOfNotNull(mStack.lastOrNull())
}
