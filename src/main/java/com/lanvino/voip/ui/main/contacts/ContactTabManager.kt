/*
 * Builds and maintains the ordered list of tabs on the contacts screen, choosing which tabs exist
 * from feature settings and push-to-talk state, and tracks which tab is active. The constructor
 * fills the list first and then registers for settings, settings-owner and account-state
 * callbacks. Setting changes and SIP channel changes only flip visibility flags on tabs that
 * already exist, then emit the active tab on a subject so the UI can refresh. An owner change
 * rebuilds the whole list instead. getTabsScreen and findIndex map tabs to screens by their
 * position in the list.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountObserver
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabItem
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.EnumSet

class ContactTabManager(private val context: Context, private val settings: Settings, private val accounts: IAccounts, private val pushToTalk: PushToTalk): ISettingsObserver, ISettingsOwnerObserver, IAccountObserver {

    /**
     * Assigned by initializeTabs during construction, so activeTab can be read as soon as the
     * object exists; every rebuild resets it to the first tab.
     */
    private lateinit var mActiveTab : ContactTabItem
    /**
     * A PublishSubject replays nothing, so subscribers see only emissions made after they
     * subscribe; toSerialized keeps onNext calls from different callbacks from overlapping.
     */
    private val updateTabVisibilityObservable: Subject<ContactTabItem> = PublishSubject.create<ContactTabItem>().toSerialized()
    /**
     * The settings this manager registers for; onSettingsChanged acts on exactly these three.
     */
    private val mObservedSettings: EnumSet<ESetting>
    private var mTabList: ArrayList<ContactTabItem>? = null

    init {
        mObservedSettings = EnumSet.of(ESetting.FeatureImps,
                ESetting.ImPresence,
                ESetting.LdapEnabled)
        // The list must exist and be filled before the observers attach, because their callbacks
        // call setTabVisibility, which dereferences the list with !!.
        mTabList = ArrayList()
        initializeTabs()
        settings.attachWeakObserver(this, mObservedSettings)
        settings.attachWeakOwnerObserver(this)
        accounts.attachStateObserver(this)
    }

    fun getUpdateTabVisibilityObservable(): Subject<ContactTabItem> {
        return updateTabVisibilityObservable
    }

    fun initializeTabs() {

        // Clearing first stops a rebuild from onOwnerChanged from duplicating tabs.
        mTabList?.clear()

        // Read once so the PTT tab at the front and the Favorites tab at the end stay mutually
        // exclusive: with channels on, PTT is first and Favorites is omitted; with channels off,
        // Favorites comes last.
        val areChannelsEnabled = pushToTalk.areChannelsEnabled

        if (areChannelsEnabled) {
            mTabList?.add(ContactTabItem(tagName = EContactsFilterType.PTT,
                    titleId = R.string.tPttChannels,
                    isImportantTab = false,
                    screen = EScreenList.PTT_TAB_SCREEN))
        }

        // FeatureX is the same flag isTeamsFeature reads; the Team tab is added whenever the
        // feature is on but may start hidden through its visibility.
        if (Settings.get(context).getBool(ESetting.FeatureX)) {
            mTabList?.add(ContactTabItem(tagName = EContactsFilterType.TEAM,
                    titleId = R.string.tSwitchToTeamTab,
                    tabIconDrawable = R.drawable.contacts_screen_tab_team,
                    screen = EScreenList.TEAMS_TAB_SCREEN,
                    visibility = calculateForTeamsTabVisibility(),
                    isImportantTab = true))
        }

        // Contacts is added unconditionally, so the list is never empty and first() at the end
        // cannot throw.
        mTabList?.add(ContactTabItem(tagName = EContactsFilterType.CONTACTS,
                titleId = R.string.tSwitchToContacts,
                tabIconDrawable = if (isTeamsFeature()) R.drawable.team_tab_contact_selector else 0,
                screen = EScreenList.CONTACT_TAB_SCREEN))

        // With Genband, Friends and Directory take the place of Buddies. Directory starts visible
        // only while the first SIP account is Registered, and a missing SIP account gives false.
        if (isGenbandFeature()) {
                mTabList?.add(ContactTabItem(tagName = EContactsFilterType.FRIENDS,
                    titleId = R.string.tFriends,
                    screen = EScreenList.FRIEND_TAB_SCREEN,
                    isImportantTab = true))

                mTabList?.add(ContactTabItem(tagName = EContactsFilterType.DIRECTORY,
                    titleId = R.string.tDirectory,
                    visibility = accounts.getAccount(AccountsFilter.SIP)?.state == ERegistrationState.Registered,
                    isImportantTab = false,
                    isDirectoryTab = true,
                    isRemoteSearch = true,
                    screen = EScreenList.GENBAND_DIRECTORY_TAB_SCREEN))
        }

        if (!isGenbandFeature()) {
            if (isTeamsFeature()) {
                mTabList?.add(ContactTabItem(tagName = EContactsFilterType.BUDDIES,
                        titleId = R.string.tSwitchToBuddies,
                        tabIconDrawable = R.drawable.team_tab_buddies_selector,
                        screen = EScreenList.BUDDY_TAB_SCREEN,
                        visibility = calculateForBuddyTabVisibility()))
            } else {
                mTabList?.add(ContactTabItem(tagName = EContactsFilterType.BUDDIES,
                        titleId = R.string.tSwitchToBuddies,
                        tabIconDrawable = 0,
                        screen = EScreenList.BUDDY_TAB_SCREEN,
                        visibility = calculateForBuddyTabVisibility()))
            }
        }

        // The visibility passed here is always true, because it repeats the condition just
        // checked.
        if (BriaGraph.broadWorksModule.isBroadworksFullEnabled) {
            mTabList?.add(ContactTabItem(tagName = EContactsFilterType.BROADWORKS,
                    titleId = R.string.tDirectory,
                    isImportantTab = true,
                    isDirectoryTab = true,
                    screen = EScreenList.BROADWORKS_TAB_SCREEN,
                    visibility = BriaGraph.broadWorksModule.isBroadworksFullEnabled))
        }

        // If LDAP is off when the list is built, no LDAP tab exists, and a later LdapEnabled
        // change finds nothing to show until the next rebuild.
        if (isLdapFeature()) {

            mTabList?.add(ContactTabItem(tagName = EContactsFilterType.LDAP,
                    titleId = R.string.tDirectory,
                    isImportantTab = true,
                    isDirectoryTab = true,
                    isRemoteSearch = false,
                    screen = EScreenList.LDAP_TAB_SCREEN,
                    visibility = isLdapFeature()))
        }

        if (!areChannelsEnabled) {
            mTabList?.add(ContactTabItem(tagName = EContactsFilterType.FAVORITES,
                    titleId = R.string.tFavorites,
                    isImportantTab = false,
                    tabIconDrawable = if (isTeamsFeature()) R.drawable.team_tab_favorite_selector else 0,
                    screen = EScreenList.FAVORITE_TAB_SCREEN))
        }

        // Yields PTT when channels are enabled, otherwise Team when FeatureX is on, otherwise
        // Contacts.
        mActiveTab = mTabList!!.first()
    }

    val allTabList: ArrayList<ContactTabItem>? get() {
        return mTabList
    }

    /**
     * If no tab matches, the active tab is unchanged; if several match, the last one wins.
     */
    fun setActiveTab(activeTab: EContactsFilterType) {
        mTabList?.forEach {
            if (it.tagName === activeTab) mActiveTab = it
        }
    }

    /**
     * Only a bundle carrying the new-buddy-request key changes the active tab; a null bundle or
     * any other bundle leaves it as it is.
     */
    fun setActiveTab(bundle: Bundle?) {
        if (bundle != null && bundle.containsKey("INTENT_NOTIFICATION_NEW_BUDDY_REQUEST")) {
            if (isGenbandFeature()) {
                setActiveTab(EContactsFilterType.FRIENDS)
            } else {
                setActiveTab(EContactsFilterType.BUDDIES)
            }
        }
    }

    val activeTab: ContactTabItem get() {
        return mActiveTab
    }

    /**
     * Returns null when that tab was not added for the current settings.
     */
    fun getContactTabItem(tagName: EContactsFilterType): ContactTabItem? {
        return mTabList?.firstOrNull { it.tagName == tagName }
    }

    private fun isLdapFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureLdap) && Settings.get(context).getBool(ESetting.LdapEnabled)
    }

    private fun isTeamsFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureX)
    }

    private fun isGenbandFeature(): Boolean {
        return Settings.get(context).getBool(ESetting.FeatureGenband)
    }

    /**
     * An unknown tag is a no-op, because only existing items are mutated; this method emits
     * nothing itself.
     */
    fun setTabVisibility(tag: EContactsFilterType, value: Boolean) {
        allTabList!!.forEach {
            if (it.tagName === tag) {
                it.visibility = (value)
            }
        }
    }

    /**
     * Visible only if the teams feature is on, IMPS is both feature-enabled and enabled, and at
     * least one XMPP account is hardwired. For example, a single non-hardwired XMPP account gives
     * false.
     */
    fun calculateForTeamsTabVisibility(): Boolean {
        var visibility = true
        val isIM = ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()
        val list = Accounts.get(context).getAccounts(AccountsFilter.XMPP).filter { it.getBool(EAccountSetting.Hardwired) }
        if (!list.any() || !isTeamsFeature() || !isIM) {
            visibility = false
        }
        return visibility
    }

    // With the teams feature, buddies are shown only if there is an XMPP account besides a single hardwired one,
    // or a SIP account with IM presence.
    fun calculateForBuddyTabVisibility(): Boolean {
        var visibility = true
        val isIMFeature = ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()
        if (isTeamsFeature()) {
            val xmpps = Accounts.get(context).getAccounts(AccountsFilter.XMPP)
            val presenceSIPs = Accounts.get(context).getAccounts(IAccountsFilter { it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence)})
            // Worked cases: no XMPP accounts gives false, one hardwired XMPP account gives false,
            // one hardwired plus one other gives true, and one non-hardwired gives true.
            val hasOtherXmpps = !((xmpps.size == 1 && xmpps[0].getBool(EAccountSetting.Hardwired)) || xmpps.isEmpty())
            visibility = isIMFeature && (hasOtherXmpps || presenceSIPs.isNotEmpty())
        } else {
            // Without teams, only the IM feature state decides; accounts are not consulted.
            visibility = isIMFeature
        }
        return visibility
    }

    val updatedTabObserver: Subject<ContactTabItem> get() {
        return updateTabVisibilityObservable
    }

    /**
     * If an IM setting and LdapEnabled change together, both branches run and the active tab is
     * emitted twice.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(EContactsFilterType.BUDDIES, calculateForBuddyTabVisibility())
            setTabVisibility(EContactsFilterType.TEAM, calculateForTeamsTabVisibility())
            updateTabVisibilityObservable.onNext(activeTab)
        }

        if (changedSettings.contains(ESetting.LdapEnabled)) {
            setTabVisibility(EContactsFilterType.LDAP, isLdapFeature())
            updateTabVisibilityObservable.onNext(activeTab)
        }
    }

    /**
     * The Directory flag changes only for the SIP channel of a SIP account under Genband, and any
     * state other than Registered hides it. The emission at the end runs for every channel change
     * on any account.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        if (isGenbandFeature()) {
            if (account.type == EAccountType.Sip && channel.channel === ERegistrationChannel.Sip) {
                if (state === ESipRegistrationState.Registered) {
                    setTabVisibility(EContactsFilterType.DIRECTORY, true)
                } else {
                    setTabVisibility(EContactsFilterType.DIRECTORY, false)
                }
            }
        }
        updateTabVisibilityObservable.onNext(activeTab)
    }

    /**
     * The rebuild resets the active tab to the first tab and emits nothing, so subscribers are not
     * told of the new list here.
     */
    override fun onOwnerChanged() {
        initializeTabs()
    }

    /**
     * Registration state is not handled here; Directory visibility follows onChannelStateChanged
     * instead.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {

    }

    override fun onUpdateRequested(account: Account?, changedSettings: Set<EAccountSetting>?) {

    }

    /**
     * Screens come out in list order, so each index matches the tab's position in allTabList.
     */
    fun getTabsScreen(): Array<IScreenEnum> {
        val list = arrayListOf<IScreenEnum>()
        allTabList!!.forEach {
            list += it.screen
        }
        return list.toTypedArray()
    }

    /**
     * Returns -1 when no current tab uses that screen.
     */
    fun findIndex(screen: IScreenEnum): Int {
        return getTabsScreen().indexOf(screen)
    }
}
