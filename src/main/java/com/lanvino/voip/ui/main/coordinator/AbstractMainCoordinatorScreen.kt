package com.lanvino.voip.ui.main.coordinator

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.branding.colorTabsLayout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.INavigationFlow.NavigationProxy
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainCoordinatorIntentHandler
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter.EMainTab
import com.lanvino.voip.ui.main.coordinator.AbstractMainCoordinatorPresenter.Events
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The main screen: a row of tabs (dialer, contacts, call log, chat, settings) and the screens
 * they open. It is the coordinator of the main activity: every `flow().goTo(..)` of its screens
 * lands here, and the intents the activity receives go to its [MainCoordinatorIntentHandler].
 *
 * It keeps the screens opened as a stack whose bottom is a top-level (tab) screen: going to a
 * screen keeps only those of its ancestors already open below it, so choosing a tab starts over
 * at that tab. Where the screens are shown is up to the phone and tablet variants ([display]).
 */
abstract class AbstractMainCoordinatorScreen : AbstractScreen<MainCoordinatorPresenter>(), ICoordinator, INavigationFlow {

    @InjectView(R.id.main_coordinator_tabs)
    private lateinit var mTabs: TabsLayout

    @InjectView(R.id.main_coordinator_content)
    protected lateinit var mContent: ViewGroup

    /** The open screens (branded), the shown one last. */
    protected val mStack = ArrayList<IScreenEnum>()

    private var mIntentHandler: MainCoordinatorIntentHandler? = null

    override fun getPresenterClass(): Class<MainCoordinatorPresenter> = MainCoordinatorPresenter::class.java

    override fun getTitle(): String? = null

    /**
     * Shows [screen] (already branded and on top of [mStack]) where it belongs, with [args].
     */
    protected abstract fun display(screen: IScreenEnum, args: Bundle?)

    /** The content screens in view. */
    protected abstract fun shownScreens(): Collection<IScreenEnum>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val saved = savedInstanceState?.getSerializable(KEY_STACK) as? ArrayList<IScreenEnum>
        mStack.clear()
        if (saved != null) mStack.addAll(saved)
        buildTabs()
        if (mStack.isEmpty()) {
            goTo(presenter.tabs.first().screen, null)
        } else {
            // The screens open before the re-creation are shown again, the last on top.
            display(mStack.last(), savedInstanceState)
            updateActiveTab(mStack.last())
        }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        updateTabs()
    }

    override fun onStop(activityIsFinishing: Boolean) {
        super.onStop(activityIsFinishing)
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putSerializable(KEY_STACK, ArrayList(mStack))
    }

    override fun onColorsChanged(changedSettingKeys: Set<ESetting>) {
        super.onColorsChanged(changedSettingKeys)
        colorTabsLayout(mTabs, BriaGraph.settings)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            Events.TABS_CHANGED -> updateTabs()
            Events.BADGES_CHANGED -> updateBadges()
            Events.SHOW_SCREEN -> {
                val request = event.data as AbstractMainCoordinatorPresenter.ScreenRequest
                flow(request.args).goTo(request.screen)
            }
            Events.CALL_FAILED -> toastLong(getString(R.string.tMainCallFailed, event.data.toString()))
            Events.ASK_FOR_REVIEW -> showDialog(DIALOG_RATER)
        }
    }

    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        if (id != DIALOG_RATER) return super.createDialog(id, data)
        return ScreenHolderDialog.builder(activity)
            .screen(EScreenList.APPLICATION_RATER)
            .style(ScreenHolderDialog.STYLE_FULL_WIDTH)
            .bundle(data)
            .build()
    }

    /* Tabs */

    private fun buildTabs() {
        mTabs.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        for (tab in presenter.tabs) {
            val view = inflater.inflate(R.layout.main_coordinator_tab, mTabs, false)
            view.tag = tab
            view.findViewById<ImageView>(R.id.main_tab_icon).setImageResource(tab.icon)
            view.findViewById<TextView>(R.id.main_tab_label).setText(tab.label)
            view.contentDescription = getString(tab.label)
            mTabs.addView(view)
            // Set after adding: the tab row gives each added tab its own click handler.
            view.setOnClickListener { flow().goTo(tab.screen) }
        }
        colorTabsLayout(mTabs, BriaGraph.settings)
        updateTabSelection()
        updateBadges()
    }

    /** Builds the tabs again when the set changed; a tab that went away leaves for the first. */
    private fun updateTabs() {
        val shown = (0 until mTabs.childCount).map { mTabs.getChildAt(it).tag }
        val tabs = presenter.tabs
        if (shown != tabs) {
            buildTabs()
            if (presenter.activeTab !in tabs) {
                goTo(tabs.first().screen, null)
            }
        } else {
            updateBadges()
        }
    }

    private fun updateTabSelection() {
        for (i in 0 until mTabs.childCount) {
            val view = mTabs.getChildAt(i)
            view.isSelected = view.tag == presenter.activeTab
        }
        mTabs.invalidate()
    }

    private fun updateBadges() {
        for (i in 0 until mTabs.childCount) {
            val view = mTabs.getChildAt(i)
            val badge = view.findViewById<TextView>(R.id.main_tab_badge)
            val count = if (view.tag == EMainTab.CALL_LOG) presenter.missedCallCount else 0
            badge.visibility = if (count > 0) View.VISIBLE else View.GONE
            badge.text = if (count > MAX_BADGE_COUNT) "$MAX_BADGE_COUNT+" else count.toString()
        }
    }

    private fun updateActiveTab(screen: IScreenEnum) {
        val tab = presenter.tabOf(screen) { screenManager.screenBranding.brand(it) }
        if (tab != null) {
            presenter.activeTab = tab
        }
        updateTabSelection()
    }

    /* ICoordinator */

    override fun flow(): NavigationProxy = NavigationProxy(this, null)

    override fun flow(bundle: Bundle?): NavigationProxy = flow().withBundle(bundle)

    override fun getVisibleScreens(): Set<IScreenEnum> {
        val result = HashSet<IScreenEnum>()
        result.add(mDescriptor)
        result.addAll(shownScreens())
        return result
    }

    override fun getIntentHandler(): AbstractIntentHandler {
        return mIntentHandler ?: MainCoordinatorIntentHandler(activity, screenManager, this, presenter)
            .also { mIntentHandler = it }
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean = flow().goBack()

    /* INavigationFlow */

    override fun goTo(ise: IScreenEnum, bundle: Bundle?) {
        if (state == EScreenState.DESTROYED || screenManager.activityState == EActivityState.DESTROYED) {
            Log.w(TAG, "Not showing ${ise.name()}: screen is $state, activity is ${screenManager.activityState}")
            return
        }
        val branded = screenManager.screenBranding.brand(ise)
        if (branded.screenClass == null) {
            Log.w(TAG, "${branded.name()} has no screen in this app")
            return
        }
        val ancestors = ancestorsOf(branded)
        val kept = mStack.filter { it in ancestors && it != branded }
        mStack.clear()
        mStack.addAll(kept)
        mStack.add(branded)
        display(branded, bundle)
        updateActiveTab(branded)
    }

    /**
     * The shown screen may consume back itself; otherwise it is closed and the one below it (or
     * its parent) is shown. Back on a top-level screen is not consumed, so the activity leaves.
     */
    override fun goBack(bundle: Bundle?): Boolean {
        val top = mStack.lastOrNull() ?: return false
        val screen = screenManager.getScreen<AbstractPresenter>(top)
        if (screen != null && screen.onBackPressed(false)) {
            return true
        }
        mStack.removeAt(mStack.size - 1)
        if (mStack.isNotEmpty()) {
            display(mStack.last(), bundle)
            updateActiveTab(mStack.last())
            return true
        }
        val parent = top.parent
        if (parent == null) {
            mStack.add(top)
            return false
        }
        goTo(parent, bundle)
        return true
    }

    override fun goUp(bundle: Bundle?): Boolean {
        val parent = mStack.lastOrNull()?.parent ?: return false
        goTo(parent, bundle)
        return true
    }

    /** The screens above [screen] up to its top-level one, branded. */
    private fun ancestorsOf(screen: IScreenEnum): Set<IScreenEnum> {
        val result = HashSet<IScreenEnum>()
        var parent = screen.parent
        while (parent != null) {
            val branded = screenManager.screenBranding.brand(parent)
            result.add(branded)
            parent = branded.parent
        }
        return result
    }

    companion object {
        private const val TAG = "MainCoordinatorScreen"
        private const val KEY_STACK = "MAIN_COORDINATOR_STACK"
        private const val MAX_BADGE_COUNT = 99
        private const val DIALOG_RATER = 0xe10001
    }
}
