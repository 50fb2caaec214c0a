/*
 * Holds tab state for the contacts root screen, passing it to a ContactTabManager built in
 * onCreate and announcing changes as presenter events. When the manager reports an updated tab
 * that is invisible, the presenter first switches to the contacts tab and fires
 * FILTER_TYPE_CHANGED, then fires UPDATE_TAB_VISIBILITY. Each tab keeps its own last search
 * string, reached through searchQuery.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.ui.main.contacts.ContactTabManager

import io.reactivex.disposables.Disposable

class ContactRootPresenter : AbstractPresenter() {

    enum class Events: IPresenterEventTypeEnum {

        // Post events
        FILTER_TYPE_CHANGED,
        UPDATE_TAB_VISIBILITY
    }

    /**
     * lateinit: every accessor below fails if it is used before onCreate.
     */
    lateinit var mContactTabManager: ContactTabManager

    private var mUpdatedTabObserver: Disposable? = null

    private val settings: Settings
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val pushToTalk: PushToTalk
        get() = BriaGraph.pushToTalk

    override fun onCreate() {
        super.onCreate()

        mContactTabManager = ContactTabManager(context, settings, accounts, pushToTalk)

        // The subscription is kept so onDestroy can dispose of it and stop tab updates after
        // destruction.
        mUpdatedTabObserver = mContactTabManager.updatedTabObserver
                .subscribe {
                    // An invisible updated tab makes CONTACTS active; the visibility event fires
                    // in both cases.
                    if(!it.visibility) changedFilterTab(EContactsFilterType.CONTACTS)
                    firePresenterEvent(Events.UPDATE_TAB_VISIBILITY)
                }
    }

    override fun onDestroy() {
        mUpdatedTabObserver?.dispose()
        mUpdatedTabObserver = null
        super.onDestroy()
    }


    /**
     * The !! throws if the manager has no tab list yet.
     */
    val allTabs: ArrayList<ContactTabItem> get() = mContactTabManager.allTabList!!

    fun setActiveTab(activeTab: EContactsFilterType) {
        mContactTabManager.setActiveTab(activeTab)
    }

    fun setActiveTab(bundle: Bundle?) {
        mContactTabManager.setActiveTab(bundle)
    }

    val activeTab: ContactTabItem
        get() = mContactTabManager.activeTab

    val tabScreens: Array<IScreenEnum>
        get() = mContactTabManager.getTabsScreen()

    fun changedFilterTab(activeTab: EContactsFilterType) {
        setActiveTab(activeTab)
        firePresenterEvent(Events.FILTER_TYPE_CHANGED)
    }

    /**
     * Reads and writes go to whichever tab is active at that moment, so switching tabs also
     * switches the query.
     */
    val searchQuery: String
        get() = activeTab.lastSearchString

    fun setSearchQuery(searchString: String) {
        activeTab.lastSearchString = searchString
    }
}
