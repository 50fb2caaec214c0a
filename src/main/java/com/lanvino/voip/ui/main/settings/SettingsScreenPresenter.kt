/*
 * Keeps the settings menu's rows in one list that a screen reads through
 * settingsItemListDataProvider. refreshItemList refills that list in enum order from the isShown
 * checks, and ITEM_LIST_CHANGED tells the screen to redraw. The rebuild runs on subscribe, then
 * again from the settings observer (for changes in LIST_SETTINGS) and from the provisioning
 * observer. Both observers are attached only between onSubscribe and onUnsubscribe.
 * showLogoutWarning reports whether any call is up, and logout ends the provisioning session and
 * replaces the task with the log-in activity.
 */
package com.lanvino.voip.ui.main.settings

import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.LoginActivity

/**
 * The rows of the settings list, each shown only when what it opens is there: the BroadWorks
 * screen with BroadWorks on, the announcements with an announcements server, log-out while
 * logged in to provisioning, and so on (see [isShown]). The list is built again when the screen
 * subscribes and whenever a setting or the provisioning log-in it depends on changes.
 */
class SettingsScreenPresenter : AbstractPresenter() {

    /** The rows, in the order listed. */
    enum class ESettingsListItem(@StringRes val nameResId: Int, @DrawableRes val iconResId: Int) {
        Accounts(R.string.tAccounts, R.drawable.settings_accounts),
        Preferences(R.string.tSettingsPreferences, R.drawable.settings_preferences),
        CollabSettings(R.string.tSettingsCollaboration, R.drawable.settings_collab),
        Premium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
        Broadworks(R.string.tSettingsBroadWorks, R.drawable.settings_broadworks),
        Advanced(R.string.tSettingsAdvanced, R.drawable.settings_advanced),
        Security(R.string.tSettingsSecurity, R.drawable.ic_security),
        Announcements(R.string.tSettingsAnnouncements, R.drawable.ic_announcements),
        UpdateEmergencyAddress(R.string.tUpdateEmergencyAddress, R.drawable.settings_emergency),
        /**
         * The name resource is 0 because this row is never named from resources: refreshItemList
         * takes extraItemName for it instead.
         */
        ExtraItem(0, R.drawable.settings_web),
        HelpDesk(R.string.tSettingsHelpDesk, R.drawable.settings_help_desk),
        Help(R.string.tHelp, R.drawable.settings_help),
        About(R.string.tAbout, R.drawable.settings_about),
        Developer(R.string.tSettingsDeveloper, R.drawable.settings_developer),
        Logout(R.string.tSettingsLogOut, R.drawable.settings_logout)
    }

    /**
     * ITEM_LIST_CHANGED is fired at the end of every rebuild, whether or not the rows differ.
     */
    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED
    }

    private val settings: Settings
        get() = BriaGraph.settings

    /**
     * Cleared and refilled in place by refreshItemList. The data provider reads it directly, so a
     * reader sees the new rows as soon as a rebuild ends.
     */
    private val mItems: MutableList<IconizedListItem> = ArrayList()

    /**
     * A live view over mItems, not a copy: counts and items follow the latest rebuild, and clean
     * empties the list until the next one.
     */
    val settingsItemListDataProvider: ISimpleDataProvider<IconizedListItem> = object : ISimpleDataProvider<IconizedListItem> {
        override fun getItemsCount(): Int = mItems.size

        // position must be below getItemsCount; anything else throws IndexOutOfBoundsException
        // from the list.
        override fun getItemAt(position: Int): IconizedListItem = mItems[position]

        override fun clean() = mItems.clear()
    }

    /** Settings may change on any thread; the list is only touched on the main thread. */
    private val mSettingsObserver = ISettingsObserver { ThreadExecutors.scheduleForegroundWork(Runnable { refreshItemList() }) }

    /**
     * A change of provisioning state can add or drop the Logout row, so the list is rebuilt;
     * errors change no row and are ignored.
     */
    private val mProvisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() = refreshItemList()

        override fun onProvisioningError(error: ProvisioningError) = Unit
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Built before the observers are attached so the screen has rows at once, even if no
        // setting changes later.
        refreshItemList()
        settings.attachWeakObserver(mSettingsObserver, LIST_SETTINGS)
        BriaGraph.provisioning.attachObserver(mProvisioningObserver)
    }

    override fun onUnsubscribe() {
        // Detached before the base class unsubscribes so no rebuild fires events at a screen that
        // has left.
        settings.detachObserver(mSettingsObserver)
        BriaGraph.provisioning.detachObserver(mProvisioningObserver)
        super.onUnsubscribe()
    }

    private fun refreshItemList() {
        // Emptied first, so the rows come out in enum order with no duplicates however often this
        // runs.
        mItems.clear()
        for (item in ESettingsListItem.values()) {
            if (isShown(item)) {
                // ExtraItem has no string resource; its label comes trimmed from
                // SettingsExtraItemName.
                val name = if (item == ESettingsListItem.ExtraItem) extraItemName else getString(item.nameResId)
                mItems.add(IconizedListItem(item, name, item.iconResId))
            }
        }
        firePresenterEvent(Events.ITEM_LIST_CHANGED)
    }

    /**
     * Written as an exhaustive when over the enum, so a new row will not compile until it gets a
     * branch here.
     */
    private fun isShown(item: ESettingsListItem): Boolean = when (item) {
        ESettingsListItem.Accounts -> isVisible(EGuiElement.Accounts)
        ESettingsListItem.Preferences, ESettingsListItem.Advanced, ESettingsListItem.About -> true
        ESettingsListItem.CollabSettings -> settings.getBool(ESetting.FeatureCollaboration)
        // Premium shows when any listed feature is on but not bought automatically, or when
        // subscription licensing is on. Example: FeatureVideo on and FeatureAutoBuyVideo off shows
        // it. With every feature either off or auto-bought, and licensing off, it is hidden.
        ESettingsListItem.Premium -> PURCHASABLE_FEATURES.any { (feature, autoBuy) ->
            settings.getBool(feature) && !settings.getBool(autoBuy)
        } || settings.getBool(ESetting.FeatureSubscriptionLicensing)
        ESettingsListItem.Broadworks -> settings.getBool(ESetting.FeatureBroadWorks) && settings.getBool(ESetting.BroadWorksEnabled)
        ESettingsListItem.Security -> settings.getBool(ESetting.FeatureProvisioning) &&
            BriaGraph.biometricAuthentication.isBiometricAuthenticationPossible()
        ESettingsListItem.Announcements -> ssmLink.isNotEmpty()
        ESettingsListItem.UpdateEmergencyAddress -> updateEmergencyAddressUrl.isNotEmpty()
        // Both values are trimmed by their getters, so a name or URL of only spaces counts as
        // empty and hides the row.
        ESettingsListItem.ExtraItem -> extraItemName.isNotEmpty() && extraItemUrl.isNotEmpty()
        // isNotBlank: a RemoteDebugUrl of spaces alone hides the help desk row.
        ESettingsListItem.HelpDesk -> settings.getBool(ESetting.FeatureRemoteDebug) &&
            settings.getStr(ESetting.RemoteDebugUrl).isNotBlank()
        ESettingsListItem.Help -> Utils.getHelpUrl(context, settings).isNotEmpty()
        ESettingsListItem.Developer -> ClientConfig.get().isDebugMode
        // All three must hold: the provisioning feature, a LoggedIn state, and a log-out element
        // not marked Hidden.
        ESettingsListItem.Logout -> settings.getBool(ESetting.FeatureProvisioning) &&
            BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn && isVisible(EGuiElement.ProvisionLogout)
    }

    /**
     * An element with no entry in the map yields null, which is not Hidden, so it counts as
     * visible.
     */
    private fun isVisible(element: EGuiElement) =
        BriaGraph.guiVisibilityStore.guiVisibilities[element] != EGuiVisibility.Hidden

    /** The announcements page of the primary account; empty without an announcements server. */
    val ssmLink: String
        get() = BriaGraph.ssmController.ssmLink

    val updateEmergencyAddressUrl: String
        get() = settings.getStr(ESetting.EmergencyAddressUrl).trim()

    val extraItemName: String
        get() = settings.getStr(ESetting.SettingsExtraItemName).trim()

    val extraItemUrl: String
        get() = settings.getStr(ESetting.SettingsExtraItemUrl).trim()

    /** A call in progress would end with the log-out: the user is to be warned first. */
    fun showLogoutWarning(): Boolean = BriaGraph.phoneCtrl.getCallCount() > 0

    /**
     * Logs out of provisioning (clearing the stored password when FeatureClearPasswordOnProvLogout
     * asks for it) and opens the log-in in place of the main screen.
     */
    fun logout() {
        // The password is cleared before logOut runs, so it is already gone when the log-in screen
        // opens.
        if (settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            settings.set(ESetting.ProvisioningPassword, "")
        }
        Log.i(TAG, "Logging out of provisioning")
        BriaGraph.provisioning.logOut()
        // NEW_TASK with CLEAR_TASK starts the log-in as the only activity of a new task, removing
        // the main screen and anything above it. NEW_TASK is also what allows starting an activity
        // from a context that is not an Activity.
        context.startActivity(Intent(context, LoginActivity::class.java)
            .putExtra("AVOID_WIZARD", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    companion object {
        private const val TAG = "SettingsScreenPresenter"

        /** The features that can be bought (as long as they are not bought automatically). */
        private val PURCHASABLE_FEATURES = listOf(
            ESetting.FeatureG729 to ESetting.FeatureAutoBuyG729,
            ESetting.FeatureAmrwb to ESetting.FeatureAutoBuyAmrwb,
            ESetting.FeatureImps to ESetting.FeatureAutoBuyImps,
            ESetting.FeatureBroadWorks to ESetting.FeatureAutoBuyBW,
            ESetting.FeatureVideo to ESetting.FeatureAutoBuyVideo
        )

        /** The settings the rows depend on. */
        private val LIST_SETTINGS: Set<ESetting> = java.util.EnumSet.of(
            ESetting.GuiVisibilities, ESetting.FeatureCollaboration, ESetting.FeatureSubscriptionLicensing,
            ESetting.FeatureBroadWorks, ESetting.BroadWorksEnabled, ESetting.FeatureProvisioning,
            ESetting.EnableBiometricAuthentication, ESetting.SsmServerUrl, ESetting.EmergencyAddressUrl,
            ESetting.SettingsExtraItemName, ESetting.SettingsExtraItemUrl, ESetting.FeatureRemoteDebug,
            ESetting.RemoteDebugUrl, ESetting.FeatureWebHelp, ESetting.WebHelpUrl
        )
    }
}
