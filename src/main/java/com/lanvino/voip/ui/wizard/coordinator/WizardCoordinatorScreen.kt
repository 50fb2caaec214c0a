package com.lanvino.voip.ui.wizard.coordinator

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/**
 * Shows the wizard's pages one after the other. A page moves on with PAGE_NEXT; after the last
 * one the start goes on to its screen, past the wizard (AVOID_WIZARD). PAGE_KILL (the user
 * declined something the app cannot run without) ends the wizard and with it the start.
 */
@Layout(R.layout.wizard_coordinator)
class WizardCoordinatorScreen : AbstractScreen<WizardCoordinatorPresenter>(), ICoordinator {

    @InjectView(R.id.wizard_container)
    private var mContainer: ViewGroup? = null

    private var mPages: List<IScreenEnum> = emptyList()
    private var mCurrent: IScreenEnum? = null

    private val mNavigation = object : INavigationFlow {
        override fun goTo(ise: IScreenEnum, bundle: Bundle?) {
            when (ise) {
                EWizardScreenList.PAGE_NEXT -> show(mPages.getOrNull(mPages.indexOf(mCurrent) + 1), bundle)
                EWizardScreenList.PAGE_KILL -> activity.finish()
                else -> show(ise, bundle)
            }
        }

        override fun goBack(bundle: Bundle?): Boolean = false

        override fun goUp(bundle: Bundle?): Boolean = false
    }

    override fun getPresenterClass(): Class<WizardCoordinatorPresenter> = WizardCoordinatorPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPages = presenter.pages()
        show(mPages.firstOrNull(), null)
    }

    /** Shows [page], or with none left goes on to the screen the start was for. */
    private fun show(page: IScreenEnum?, bundle: Bundle?) {
        if (page == null) {
            @Suppress("DEPRECATION")
            val next = activity.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?: Intent(activity, ModuleClassFinder.getInstance().mainActivityClass)
            activity.startActivity(next.putExtra("AVOID_WIZARD", true))
            activity.finish()
            return
        }
        mCurrent = page
        screenManager.synchronousShow<AbstractPresenter>(page, mContainer!!, null, bundle ?: Bundle())
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy = INavigationFlow.NavigationProxy(mNavigation, bundle)

    override fun flow(): INavigationFlow.NavigationProxy = flow(null)

    override fun getVisibleScreens(): Set<IScreenEnum> = setOfNotNull(mCurrent)

    override fun getIntentHandler(): AbstractIntentHandler? = null

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {}
}
