package com.lanvino.voip.ui.main.coordinator

import android.os.Bundle
import android.view.ViewGroup
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

/**
 * The main screen on tablets: the tab's top-level screen (a list) stays on the left and the
 * screen opened from it (a conversation, a contact, call details...) is shown beside it. Going
 * back to the top-level screen empties the side.
 */
@Layout(R.layout.main_coordinator_tablet)
class MainTabletCoordinatorScreen : AbstractMainCoordinatorScreen() {

    @InjectView(R.id.main_coordinator_details)
    private lateinit var mDetails: ViewGroup

    override fun display(screen: IScreenEnum, args: Bundle?) {
        val root = mStack.first()
        if (root == screen) {
            screenManager.synchronousShow<AbstractPresenter>(root, mContent, null, args)
            clearDetails()
        } else {
            // The list stays as it is when it already shows the screen's top-level one.
            if (screenManager.getScreen<AbstractPresenter>(root)?.layout?.parent !== mContent) {
                screenManager.synchronousShow<AbstractPresenter>(root, mContent, null, null)
            }
            screenManager.synchronousShow<AbstractPresenter>(screen, mDetails, null, args)
        }
    }

    override fun shownScreens(): Collection<IScreenEnum> =
        if (mStack.isEmpty()) emptyList() else setOf(mStack.first(), mStack.last())

    private fun clearDetails() {
        val shown = screenManager.findScreenByName(mDetails.tag?.toString() ?: return)
        if (shown != null) {
            screenManager.synchronousHide(shown, mDetails)
        } else {
            mDetails.removeAllViews()
            mDetails.tag = null
        }
    }
}
