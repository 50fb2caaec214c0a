/*
 * Push-to-talk-only main screen that hosts a ContactListPtt channel list and an options menu
 * driven by mute state and settings. onCreate builds the list and wires its callbacks to the popup
 * menu, to the presenter's openPttChannel and to long toasts. onStart then starts the list and
 * subscribes to mute changes, both into mStartStopDisposables, so each mute change rebuilds the
 * menu. updateMenuItems prunes the menu. onMenuItemClick routes choices to dialogs, flow
 * navigation, logout or application exit. createDialog builds the two floating dialogs.
 */
package com.lanvino.voip.ui.main.pttonly

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListPtt
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

@Layout(R.layout.ptt_only_channels)
@Menu(R.menu.ptt_only_menu)
class PttOnlyChannelsScreen : AbstractScreen<PttOnlyChannelsPresenter>() {

    /**
     * Local dialog ids passed to showDialog and matched in createDialog. Any other id falls
     * through to the superclass.
     */
    private val PTT_MUTE = 1
    private val AUDIO_CHOOSER_DIALOG = 2

    /**
     * Assigned in onCreate and used in onStart, so onCreate must run before onStart.
     */
    private lateinit var mContactListPtt: ContactListPtt

    override fun getPresenterClass(): Class<PttOnlyChannelsPresenter> {
        return PttOnlyChannelsPresenter::class.java
    }

    override fun getTitle(): String {
        return getString(R.string.tPushToTalk)
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mContactListPtt = ContactListPtt(
                activity,
                ::showPopupMenu,
                { channel -> presenter.openPttChannel(channel) },
                { message -> toastLong(message) },
                BriaGraph.permissionChecker,
                BriaGraph.pushToTalk,
                BriaGraph.pttService,
                BriaGraph.pttChannels,
                BriaGraph.pttMute,
        )
        // Binds the channel list to the screen's layout view.
        mContactListPtt.onCreate(mLayout)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        mContactListPtt.onStart(mStartStopDisposables)
        // observeOn runs invalidateMenu on the main thread. The subscription is added to
        // mStartStopDisposables, and stream errors go to CrashInDebug.
        BriaGraph.pttMute.isMutedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ invalidateMenu() }, { CrashInDebug.with("PttOnlyChannelsScreen", it) })
                .addTo(mStartStopDisposables)
    }

    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Mute and unmute are never both shown. If muting is not allowed, both are removed.
        // Otherwise only the item that changes the current state stays; for example, when muted
        // only unmute remains.
        if (!presenter.isMuteAllowed()) {
            menu.removeItem(R.id.mi_ptt_only_mute_ptt)
            menu.removeItem(R.id.mi_ptt_only_unmute_ptt)
        } else {
            if (presenter.isPttMuted()) {
                menu.removeItem(R.id.mi_ptt_only_mute_ptt)
            } else {
                menu.removeItem(R.id.mi_ptt_only_unmute_ptt)
            }
        }
        // The help item stays only when web help is enabled and the help URL is non-empty.
        if (BriaGraph.settings.getBool(ESetting.FeatureWebHelp)) {
            val url = Utils.getHelpUrl(getActivity(), BriaGraph.settings)
            if (url.isEmpty()) {
                menu.removeItem(R.id.mi_ptt_only_help)
            }
        } else {
            menu.removeItem(R.id.mi_ptt_only_help)
        }
        // The remote debug item needs both the FeatureRemoteDebug flag and a non-empty
        // RemoteDebugUrl.
        if (!BriaGraph.settings.getBool(ESetting.FeatureRemoteDebug) || TextUtils.isEmpty(BriaGraph.settings.getStr(ESetting.RemoteDebugUrl))) {
            menu.removeItem(R.id.mi_ptt_only_hda)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.mi_ptt_only_audio_options -> showDialog(AUDIO_CHOOSER_DIALOG)
            // Muting opens the mute options dialog, while unmuting acts at once without a dialog.
            R.id.mi_ptt_only_mute_ptt -> showDialog(PTT_MUTE)
            R.id.mi_ptt_only_unmute_ptt -> BriaGraph.pttMute.unmute()
            R.id.mi_ptt_only_advance_settings -> getCoordinator().flow().goTo(EScreenList.PTT_ONLY_ADVANCED_SETTINGS_SCREEN)
            R.id.mi_ptt_only_logout -> logOut()
            R.id.mi_ptt_only_about -> getCoordinator().flow().goTo(EScreenList.PTT_ONLY_ABOUT_SCREEN)
            R.id.mi_ptt_settings -> getCoordinator().flow().goTo(EScreenList.PTT_ONLY_PREFERENCE)
            R.id.mi_ptt_only_hda -> getCoordinator().flow().goTo(EScreenList.PTT_ONLY_HELP_DESK)
            R.id.mi_ptt_only_help -> {
                // The help URL is read again at click time, and an empty URL makes the click do
                // nothing.
                val path = Utils.getHelpUrl(getActivity(), BriaGraph.settings)
                if (!TextUtils.isEmpty(path)) {
                    val args = Bundle()
                    args.putString("webview_url", path)
                    args.putString("webview_title", getString(R.string.tHelp))
                    // WEBVIEW is given this screen as its parent before navigating, with the URL
                    // and title passed in the flow bundle.
                    EScreenList.WEBVIEW.setParent(EScreenList.PTT_ONLY_CHANNELS)
                    getCoordinator().flow(args).goTo(EScreenList.WEBVIEW)
                }
            }
            // Exit is posted rather than run inline. It casts the application context to
            // BriaApplication and calls die.
            R.id.mi_ptt_only_exit -> post {
                var applicationContext = getActivity().getApplicationContext()
                (applicationContext as BriaApplication).die()
            }
        }
        // Every click also reaches the superclass, whether or not it matched a branch above.
        return super.onMenuItemClick(menuItem)
    }

    /**
     * Both local ids build a floating ScreenHolderDialog that hosts a screen and receives data as
     * its bundle.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == PTT_MUTE) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.PTT_MUTE_OPTIONS)
                    .style(ScreenHolderDialog.STYLE_FLOATING)
                    .bundle(data)
                    .build()
        } else if (which == AUDIO_CHOOSER_DIALOG) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.PTT_AUDIO_DEVICE_CHOICE)
                    .style(ScreenHolderDialog.STYLE_FLOATING)
                    .bundle(data)
                    .build()
        }
        return super.createDialog(which, data)
    }

    private fun logOut() {
        // When FeatureClearPasswordOnProvLogout is on, the provisioning password is blanked in one
        // committed transaction before logout.
        if (BriaGraph.settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            val transaction = BriaGraph.settings.startTransaction()
            transaction.set(ESetting.ProvisioningPassword, "")
            transaction.commitUpdates()
        }
        BriaGraph.provisioning.logOut()
        // After provisioning logout, the LOGIN activity is shown with AVOID_WIZARD set to true in
        // its data.
        val data = Bundle()
        data.putBoolean("AVOID_WIZARD", true)
        Orion.get().showActivity(activity, EPhoneActivityList.LOGIN, data, true)
    }
}
