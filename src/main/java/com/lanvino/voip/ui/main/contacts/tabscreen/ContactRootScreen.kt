/*
 * Hosts the contacts area: a row of tabs, a pager of tab screens that cannot be swiped, a search
 * view and a toolbar spinner that filters by online status. ContactRootPresenter owns the active
 * tab, the tab list and the search query, and this screen copies that state into the pager, tabs,
 * spinner and menu. Selecting a tab calls presenter.changedFilterTab, and the presenter's
 * FILTER_TYPE_CHANGED event then moves the pager, refreshes the menu and updates visibilities.
 * Search actions go to the active tab's screen as Bundles through sendMessage, using the companion
 * keys. The presenter is subscribed in onStart and unsubscribed in onStop, so events only arrive
 * between the two.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.customelements.internal.views.AxisViewPager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorTabLayout
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.ScreenPagerAdapter
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.FavoriteTabScreen
import com.google.android.material.tabs.TabLayout

@Layout(value = R.layout.contact_root_screen)
@Menu(value = R.menu.contact_root_menu)
class ContactRootScreen : AbstractScreen<ContactRootPresenter>() {

    /**
     * Key under which the search view's state is saved in onStop and read back in onCreate.
     */
    private val SEARCH_STATE = "CONTACTS_SEARCH_STATE"

    @ColorTabLayout
    @InjectView(R.id.contacts_root_screen_tabs)
    private lateinit var mTabsLayout: TabLayout

    @InjectView(R.id.contacts_root_screen_search_view)
    private lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.contact_root_view_pager)
    private lateinit var mPager: AxisViewPager
    /**
     * Null until onCreate, so activeScreen is null and tabScreens is empty before then.
     */
    private var mSwipeAdapter: ScreenPagerAdapter? = null

    @InjectView(R.id.screen_toolbar_left_spinner)
    private lateinit var mSpinner: AppCompatSpinner

    /**
     * Read from BriaGraph on each access rather than stored.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<ContactRootPresenter> {
        return ContactRootPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as ContactRootPresenter.Events) {
            ContactRootPresenter.Events.FILTER_TYPE_CHANGED -> {
                // Passing false jumps to the page without a scroll animation.
                mPager.setCurrentItem(presenter.mContactTabManager.findIndex(presenter.activeTab.screen), false)
                invalidateMenu()
                // Tabs with remote contacts open the search view right away, passing on the tab's
                // cleanSearchOnClose setting.
                if (presenter.activeTab.hasRemoteContact) {
                    mSearchView.open(presenter.activeTab.cleanSearchOnClose)
                }
                setVisibilities()
            }
            ContactRootPresenter.Events.UPDATE_TAB_VISIBILITY -> {
                updateTabs()
            }
        }
    }

    override fun onStart(activationState: Bundle?) {
        super.onStart(activationState)
        presenter.subscribe(this)
        // Only tab screens that implement IWantToInvalidateMenuInContactRootScreen supply a
        // trigger, and each subscription is registered with mStartStopDisposables.
        tabScreens
                .filter { it is IWantToInvalidateMenuInContactRootScreen }
                .forEach {
                    it as IWantToInvalidateMenuInContactRootScreen

                    subscribeOnStart(it.getInvalidationTrigger(), mStartStopDisposables) {
                        invalidateMenu()
                    }
                }
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        // The search state is saved before the presenter is unsubscribed.
        saveLayoutState(isFinishing)
        presenter.unsubscribe()
    }

    private val mTabListener: TabLayout.OnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // Tabs built in updateTabs carry an EContactsFilterType tag, and a tab with no tag is
            // ignored.
            if (tab.tag != null) {
                presenter.changedFilterTab((tab.tag as GlobalConstants.EContactsFilterType))
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

    /**
     * Looks up the descriptor for the pager's current page and gets its screen from screenManager;
     * null when the adapter is not set or no screen is found.
     */
    private val activeScreen: AbstractScreen<*>?
        get() = mSwipeAdapter?.getScreenDescriptor(mPager.currentItem)?.let { screenManager.getScreen<AbstractPresenter>(it) }

    /**
     * Every screen in the adapter with nulls dropped; the list is empty before the adapter exists.
     */
    private val tabScreens: List<AbstractScreen<*>>
        get() = mSwipeAdapter?.getScreens()?.map { screenManager.getScreen<AbstractPresenter>(it) }?.filterNotNull().orEmpty()

    private fun setVisibilities() {
        // The availability spinner is shown only while the active screen implements
        // ICareAboutOnlineFilter.
        mSpinner.setVisible(activeScreen is ICareAboutOnlineFilter)

        updateSelectedSpinerPosition()
        updateSelectedTab()
    }

    override fun getTitle(): String {
        return getString(R.string.tContacts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSwipeAdapter = ScreenPagerAdapter(screenManager, presenter.tabScreens, savedInstanceState)
        // Keeps every other page alive, so with 4 tab screens the limit is 3 and switching tabs
        // does not rebuild pages.
        mPager.offscreenPageLimit = presenter.tabScreens.size - 1
        mPager.adapter = mSwipeAdapter
        // Swiping is turned off, so the page changes only through tab selection or presenter
        // events.
        mPager.setCanSwipe(false)
        // The active tab has to be set before its pager index is looked up on the next line.
        presenter.setActiveTab(savedInstanceState)
        mPager.currentItem = presenter.mContactTabManager.findIndex(presenter.activeTab.screen)
        // A bundle holding KEY_BUDDY_ID switches to the TEAM filter when that buddy belongs to a
        // team, and to BUDDIES otherwise.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("KEY_BUDDY_ID")) {
            val idFromNotification = savedInstanceState.getString("KEY_BUDDY_ID")
            val buddyFromNotification = BriaGraph.buddies.getBuddyByNewKey(idFromNotification.orEmpty()) as? XmppBuddy
            if (BriaGraph.teams.isBuddyFromTeam(buddyFromNotification)) {
                presenter.changedFilterTab(GlobalConstants.EContactsFilterType.TEAM)
            } else {
                presenter.changedFilterTab(GlobalConstants.EContactsFilterType.BUDDIES)
            }
        }
        // setVisibilities comes last because it reads the spinner adapter that setupSpinner fills
        // in and selects the tab that updateTabs creates.
        updateTabs()
        initSearchView()
        setupSpinner()
        restoreLayoutState()
        invalidateMenu()
        setVisibilities()
    }

    fun setupSpinner() {
        // Position 0 is all buddies and position 1 is online only; the listener and
        // updateSelectedSpinerPosition both depend on this order.
        SpinnerUtils.populateSpinner(
                mSpinner,
                getString(R.string.tDisplayAllBuddies),
                getString(R.string.tDisplayOnlyOnlineBuddies))
        SpinnerUtils.setSpinnerListener(mSpinner, object : SpinnerUtils.OnItemSelectedAdapter() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Any other position falls back to All.
                val availability = when (position) {
                    0 -> BuddyAvailability.All
                    1 -> BuddyAvailability.Online
                    else -> BuddyAvailability.All
                }

                (activeScreen as? ICareAboutOnlineFilter)?.setBuddyAvailability(availability)
            }
        })

        updateSelectedSpinerPosition()
    }

    private fun updateSelectedSpinerPosition() {
        val careAboutOnlineFilter = activeScreen as? ICareAboutOnlineFilter
        val selectedBuddyAvailability: BuddyAvailability
        // A screen without the online filter is shown as All, which is position 0.
        selectedBuddyAvailability = careAboutOnlineFilter?.buddyAvailability ?: BuddyAvailability.All

        val selection: Int = when (selectedBuddyAvailability) {
            BuddyAvailability.All -> 0
            BuddyAvailability.Online -> 1
        }

        // The bounds check keeps setSelection inside the adapter, and the call is skipped when the
        // position is already selected.
        if (selection >= 0 && selection < mSpinner.adapter.count) {
            if (selection != mSpinner.selectedItemPosition) {
                mSpinner.setSelection(selection)
            }
        }
    }

    private fun initSearchView() {
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {

            // On opening, the presenter's stored query is put back into the view and sent to the
            // active tab's screen, then the tabs are hidden.
            override fun onOpened() {
                val searchString = presenter.searchQuery

                mSearchView.searchString = searchString

                val args = Bundle()
                args.putString(SEARCH_VALUE_KEY, searchString)

                sendMessage(args, presenter.mContactTabManager.activeTab.screen)

                hideTabWidget()
            }

            override fun searchFor(searchString: String) {

                val args = Bundle()
                args.putString(SEARCH_VALUE_KEY, searchString)

                // Tabs with remote contacts search with a delay.
                if (presenter.activeTab.hasRemoteContact) {
                    mSearchView.setDelayedSearchInterval(500)
                } else {
                    mSearchView.setDelayedSearchInterval(0)
                }

                sendMessage(args, presenter.mContactTabManager.activeTab.screen)

                // Storing the query lets onOpened restore it the next time the search view opens.
                presenter.setSearchQuery(searchString)
            }

            override fun onClear() {
                val args = Bundle()
                // Clearing is signalled by a boolean flag, not by an empty search value.
                args.putBoolean(SEARCH_CLEAR_KEY, true)

                sendMessage(args, presenter.mContactTabManager.activeTab.screen)
            }

            override fun onClosed() {
                // An empty search string is not stored, so the presenter keeps its previous query.
                if (!TextUtils.isEmpty(mSearchView.searchString)) {
                    presenter.setSearchQuery(mSearchView.searchString)
                }

                showTabWidget()

                val args = Bundle()
                // Closing is signalled by the key being present, and its empty value is not meant
                // to be read.
                args.putString(SEARCH_CLOSE_KEY, "")
                sendMessage(args, presenter.mContactTabManager.activeTab.screen)


            }
        })
    }

    protected fun hideTabWidget() {
        val onEndListener = Bundle()
        // Slides the tab row up by its own height and asks for it to become invisible once the
        // animation ends.
        onEndListener.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true)
        AnimationUtils.animateViewUp(mTabsLayout, -mTabsLayout.getHeight(), onEndListener)
    }

    protected fun showTabWidget() {
        // Made visible before sliding back down, because hiding left it invisible.
        mTabsLayout.setVisibility(View.VISIBLE)
        AnimationUtils.animateViewDown(mTabsLayout, -mTabsLayout.getHeight())
    }

    private fun updateTabs() {

        // The listener is removed while the tabs are rebuilt and added back at the end, so
        // removing, adding and selecting tabs here never calls changedFilterTab.
        mTabsLayout.removeAllTabs()
        mTabsLayout.removeOnTabSelectedListener(mTabListener)

        for (item in presenter.allTabs) {
            // Only visible tabs are added, and each is tagged with its tagName so that
            // mTabListener can pass it on as a filter type.
            if (item.visibility) {
                val tab = mTabsLayout.newTab().setTag(item.tagName)
                // An icon is used when an icon id is set, and the text label otherwise.
                if (item.iconTabId != 0) {
                    tab.setIcon(item.iconTabId)
                } else {
                    tab.setText(getString(item.textNameId))
                }
                mTabsLayout.addTab(tab, false)
            }
        }

        recolorTabs()
        // The active tab is selected while the listener is still detached.
        updateSelectedTab()

        mTabsLayout.addOnTabSelectedListener(mTabListener)
    }

    private fun recolorTabs() {
        branding.colorTabLayout(mTabsLayout)
    }

    private fun updateSelectedTab() {
        val activeTab = presenter.activeTab
        for (i in 0 until mTabsLayout.getTabCount()) {
            val tab = mTabsLayout.getTabAt(i)
            // Tags are compared by reference with ===, not by equals.
            if (tab != null && tab.tag === activeTab.tagName) {
                tab.select()
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.contact_root_search -> mSearchView.open(presenter.activeTab.cleanSearchOnClose)
            R.id.contact_switcher -> handleGroupViewSwitcher(item)
            R.id.mi_contact_list_mute_ptt -> {
                // These casts rely on updateMenuItems removing the PTT items whenever the active
                // screen is not a PttTabScreen.
                val ptt = activeScreen as PttTabScreen
                ptt.onMuteMenuItemClicked()
            }
            R.id.mi_contact_list_ptt_audio_device -> {
                val ptt = activeScreen as PttTabScreen
                ptt.onAudioDeviceMenuItemClicked()
            }
            R.id.mi_contact_list_unmute_ptt -> {
                val ptt = activeScreen as PttTabScreen
                ptt.onUnmuteMenuItemClicked()
            }
            R.id.mi_favorites_clear -> {
                val screen = activeScreen as FavoriteTabScreen
                screen.clearAllFavorites()
            }
        }
        // Calls super whether or not an item was handled here.
        return super.onMenuItemClick(item)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // TAB dependent menu items update goes here.

        if ((activeScreen as? FavoriteTabScreen)?.showFavoritesClear != true) {
            menu.removeItem(R.id.mi_favorites_clear)
        }

        val activeTab = presenter.activeTab

        // Search and PTT items are changed only for an empty key or one of these two inflation
        // keys, and any other key leaves them alone.
        if (TextUtils.isEmpty(updateKey) ||
                updateKey == "MENU_INFLATION_NORMAL" ||
                updateKey == "MENU_INFLATION_UPDATE") {

            if (!activeTab.hasSearchFromMenu) {
                menu.removeItem(R.id.contact_root_search)
            }

            // For example, a PTT screen that allows muting and is muted keeps unmute and audio
            // device but loses mute; a screen that is not PTT loses all three items.
            val ptt = activeScreen as? PttTabScreen
            if (null == ptt) {
                menu.removeItem(R.id.mi_contact_list_mute_ptt)
                menu.removeItem(R.id.mi_contact_list_unmute_ptt)
                menu.removeItem(R.id.mi_contact_list_ptt_audio_device)
            } else if (!ptt.isMuteAllowed) {
                menu.removeItem(R.id.mi_contact_list_mute_ptt)
                menu.removeItem(R.id.mi_contact_list_unmute_ptt)
            } else if (ptt.isPttMuted) {
                menu.removeItem(R.id.mi_contact_list_mute_ptt)
            } else {
                menu.removeItem(R.id.mi_contact_list_unmute_ptt)
            }
        }

        val switcher = activeScreen as? INeedsGroupSwitcher
        if (switcher != null) {
            // The module icon is shown while the list is grouped, and the list icon otherwise.
            menu.findItem(R.id.contact_switcher).setIcon(if (switcher.isGrouped) R.drawable.ic_view_module_24px else R.drawable.ic_view_list_24px)
        } else {
            menu.removeItem(R.id.contact_switcher)
        }
    }

    override fun onNewConfig(args: Bundle?) {
        super.onNewConfig(args)
        // New arguments choose the active tab and are passed to its screen; without arguments the
        // pager is still moved to the current active tab.
        args?.let {
            presenter.setActiveTab(args)
            sendMessage(args, presenter.mContactTabManager.activeTab.screen)
        }
        mPager.setCurrentItem(presenter.mContactTabManager.findIndex(presenter.activeTab.screen), false)

        setVisibilities()
    }

    private fun saveLayoutState(isScreenFinishing: Boolean) {
        // Only the search view's state is saved under SEARCH_STATE.
        save(SEARCH_STATE, mSearchView.saveState())
    }

    private fun restoreLayoutState() {
        // The search view is restored only if a saved bundle exists.
        if (restore(SEARCH_STATE) != null) {
            val searchState = restore(SEARCH_STATE)
            mSearchView.restoreState(searchState as Bundle)
        }
    }

    private fun handleGroupViewSwitcher(item: MenuItem) {
        val switcher = activeScreen as INeedsGroupSwitcher
        // Toggles grouping and then sets the icon by the same rule updateMenuItems uses.
        switcher.toggle()
        item.setIcon(if (switcher.isGrouped) R.drawable.ic_view_module_24px else R.drawable.ic_view_list_24px)
    }

    /**
     * Keys for the Bundles that the search handler sends to the active tab's screen.
     */
    companion object {
        const val SEARCH_VALUE_KEY = "SEARCH_VALUE_KEY"
        const val SEARCH_CLEAR_KEY = "SEARCH_CLEAR_KEY"
        const val SEARCH_CLOSE_KEY = "SEARCH_CLOSE_KEY"
    }
}
