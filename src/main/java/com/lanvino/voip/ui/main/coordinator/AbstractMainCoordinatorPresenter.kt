package com.lanvino.voip.ui.main.coordinator

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.phone.CallIntentParseResult
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.applicationrater.ApplicationRaterPresenter
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.EnumSet

/**
 * The presenter of the main screen (the phone and tablet coordinators): which tabs are shown, the
 * tab that is active, the badges on the tabs, and what the main screen does with the calls and
 * conference links that intents bring (see MainCoordinatorIntentHandler).
 */
abstract class AbstractMainCoordinatorPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** The tabs to show changed: a messaging feature was switched on or off. */
        TABS_CHANGED,
        /** The count on a tab changed. */
        BADGES_CHANGED,
        /** A screen is to be shown; the data is a [ScreenRequest]. */
        SHOW_SCREEN,
        /** A call asked for by an intent was not placed; the data is the error text. */
        CALL_FAILED,
        /** The rating dialog is to be shown. */
        ASK_FOR_REVIEW
    }

    /**
     * A call asked for by an intent: what was read from the intent (missing when it could not be
     * read) and whether the missed calls are to be marked as seen, which clears their
     * notification.
     */
    class IntentCallInfo(
        val parseResult: Optional<CallIntentParseResult>,
        val clearMissedCallNotification: Boolean
    )

    /** The data of [Events.SHOW_SCREEN]. */
    class ScreenRequest(val screen: IScreenEnum, val args: Bundle)

    /** The tabs of the main screen, in their order, each with the screen it opens. */
    enum class EMainTab(val screen: EScreenList, @DrawableRes val icon: Int, @StringRes val label: Int) {
        DIALER(EScreenList.DIALER, R.drawable.tab_icon_phone, R.string.tMainTabDialer),
        CONTACTS(EScreenList.CONTACT_ROOT_SCREEN, R.drawable.main_tab_contacts, R.string.tMainTabContacts),
        CALL_LOG(EScreenList.CALL_LOG_LIST, R.drawable.main_tab_call_log, R.string.tMainTabCallLog),
        CHAT(EScreenList.CONVERSATION_LIST, R.drawable.main_tab_chat, R.string.tMainTabChat),
        SETTINGS(EScreenList.SETTINGS, R.drawable.main_tab_settings, R.string.tMainTabSettings)
    }

    /** The tab whose screen (or one of its sub-screens) is shown. */
    var activeTab: EMainTab = EMainTab.DIALER

    /** The missed calls not seen yet, shown on the call log tab. */
    var missedCallCount: Int = 0
        private set

    private val mSubscriptions = CompositeDisposable()
    /** The app version the rating dialog was shown for, so it is shown once for a request. */
    private var mReviewAskedFor: String? = null
    private var mMarkSeenDisposable: Disposable? = null

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            firePresenterEvent(Events.TABS_CHANGED)
        }
    }

    /** A conference that a link or the quick-start menu asked for could not be joined: says so. */
    private val mCollabObserver = object : CollabObserverAdapter() {
        override fun OnCollabConnectionFailed() =
            firePresenterEvent(Events.CALL_FAILED, getString(R.string.tCollab_Error_CouldNotConnectToTheConference))
    }

    override fun onSubscribe() {
        super.onSubscribe()
        BriaGraph.settings.attachWeakObserver(mSettingsObserver, CHAT_SETTINGS)
        BriaGraph.collaborationController.attachWeakObserver(mCollabObserver)
        mSubscriptions.add(BriaGraph.goodReviewDriver.reviewRequests
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ version -> onReviewRequest(version) }, { e -> CrashInDebug.with(TAG, e) }))
        val missedCalls = BriaGraph.callLogRepo.getCountOfUnreadMissedCalls() ?: return
        mSubscriptions.add(missedCalls
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ count ->
                val value = count ?: 0
                if (value != missedCallCount) {
                    missedCallCount = value
                    firePresenterEvent(Events.BADGES_CHANGED)
                }
            }, { e -> CrashInDebug.with(TAG, "Missed call count failed", e) }))
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        BriaGraph.settings.detachObserver(mSettingsObserver)
        BriaGraph.collaborationController.observable.detachObserver(mCollabObserver)
        mSubscriptions.clear()
    }

    override fun onDestroy() {
        mSubscriptions.dispose()
        dispose(mMarkSeenDisposable)
        super.onDestroy()
    }

    /**
     * The tabs to show: the chat tab only while instant messages or SMS are on, the others
     * always.
     */
    val tabs: List<EMainTab>
        get() {
            val messaging = BriaGraph.messagingAndPresence
            val chat = messaging.isIMEnabled() || messaging.isSmsOverSipEnabled()
            return EMainTab.values().filter { it != EMainTab.CHAT || chat }
        }

    /** The tab a screen belongs to: the tab of its top-level screen, or null for none. */
    fun tabOf(screen: IScreenEnum, branded: (IScreenEnum) -> IScreenEnum): EMainTab? {
        var root = screen
        while (true) {
            root = root.parent ?: break
        }
        return EMainTab.values().firstOrNull { it.screen == root || branded(it.screen) == root }
    }

    /**
     * A call link or call button intent. A dial (or viewed link) shows the number in the dialer
     * for the user to call; a call action places the call at once, and shows the number in the
     * dialer with the error when it fails. An intent with no number opens the dialer.
     */
    fun attemptIntentCall(callInfo: IntentCallInfo) {
        if (callInfo.clearMissedCallNotification) {
            markMissedCallsSeen()
        }
        val parsed = callInfo.parseResult.asNullable()
        val number = parsed?.number?.trim().orEmpty()
        if (number.isEmpty()) {
            Log.i(TAG, "Call intent without a number, showing the dialer")
            showDialer(null)
            return
        }
        if (parsed?.action !in CALL_NOW_ACTIONS && parsed?.action != context.packageName + ACTION_CALL_SUFFIX) {
            showDialer(number)
            return
        }
        val phoneCtrl = BriaGraph.phoneCtrl
        if (!phoneCtrl.isVoIPOutgoingCallAvailable() || !phoneCtrl.call(number, null, null)) {
            val error = phoneCtrl.lastError.description
            Log.w(TAG, "Intent call to $number failed: $error")
            showDialer(number)
            firePresenterEvent(Events.CALL_FAILED, error)
        }
    }

    /** A conference (collaboration) link: joins the conference it names. */
    fun handleVccsIntent(uri: Uri?) {
        Log.i(TAG, "Joining conference $uri")
        // The app's own scheme stands for the conference's web link: softphonecollab://host/CODE is https://host/CODE.
        val link = if (uri != null && uri.scheme == context.getString(R.string.collaboration_scheme)) uri.buildUpon().scheme("https").build() else uri
        BriaGraph.collaborationController.tryToJoinCollabConference(link)
    }

    /**
     * Shows the rating dialog for a review request unless the user declined (or rated) already
     * or asked to be reminded later and that time has not come (the dialog's own answers).
     */
    private fun onReviewRequest(version: String) {
        if (version == mReviewAskedFor) return
        val prefs = context.getSharedPreferences(ApplicationRaterPresenter.PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(ApplicationRaterPresenter.KEY_DO_NOT_ASK, false) ||
            System.currentTimeMillis() < prefs.getLong(ApplicationRaterPresenter.KEY_ASK_AFTER, 0L)) {
            return
        }
        mReviewAskedFor = version
        firePresenterEvent(Events.ASK_FOR_REVIEW)
    }

    private fun showDialer(number: String?) {
        val args = Bundle()
        if (number != null) {
            args.putString(DialerScreen.KEY_DIAL_NUMBER, number)
        }
        firePresenterEvent(Events.SHOW_SCREEN, ScreenRequest(EScreenList.DIALER, args))
    }

    private fun markMissedCallsSeen() {
        dispose(mMarkSeenDisposable)
        val completables = mutableListOf(BriaGraph.callLogRepo.markAllRead())
        if (BriaGraph.pushToTalk.isEnabled()) {
            completables.add(BriaGraph.pttCallLog.markAllAsSeen())
        }
        mMarkSeenDisposable = Completable.merge(completables)
            .subscribe({}, { e -> CrashInDebug.with(TAG, e) })
    }

    companion object {
        private const val TAG = "MainCoordinatorPresenter"

        /** The settings that decide whether the chat tab is shown. */
        private val CHAT_SETTINGS: Set<ESetting> =
            EnumSet.of(ESetting.FeatureImps, ESetting.ImPresence, ESetting.FeatureSms, ESetting.Sms)

        /**
         * Intent actions that place the call at once, with the app's own "<package>.action.CALL";
         * any other (view, dial, the native prompt) shows the number in the dialer.
         */
        private val CALL_NOW_ACTIONS = setOf(
            Intent.ACTION_CALL,
            Intent.ACTION_CALL_PRIVILEGED,
            "FAST_SHORTCUT_ACTION_CALL"
        )
        private const val ACTION_CALL_SUFFIX = ".action.CALL"
    }
}
