/*
 * Runs the push-to-talk call screen. It turns the presenter's conversation session stream into the
 * mic button images, the main and sub texts, the mute icon and the two-way-call button, and passes
 * mic touches to the conversation as hold and release. onCreate wires the click and touch
 * listeners and attaches the close-dialog observer once. Each onStart subscribes the display
 * streams into mStartStopDisposables, and onStop marks the screen as not visible and reports the
 * stop to the conversation. Minimizing to the call head needs overlay permission: without it a
 * dialog leads to system settings, and onActivityResult completes the minimize once permission is
 * granted.
 */
package com.lanvino.voip.ui.ptt

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PermissionRequestCode.PTT_ACTIVITY_RECORD_AUDIO
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.pushtotalk.PttConnectionStatus
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.mapForMicButton
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

@Layout(R.layout.ptt_coordinator_screen_layout)
class PttCallScreen : AbstractScreen<PttCallPresenter>(), ICoordinator {

    /**
     * Tag used by every log line and CrashInDebug report in this screen.
     */
    private val TAG = "PttCallScreen"

    @InjectView(R.id.ptt_coordinator_mic_halo)
    private lateinit var micHalo: ImageView

    @InjectView(R.id.ptt_coordinator_main_text)
    private lateinit var mMainText: TextView

    @InjectView(R.id.ptt_coordinator_status)
    private lateinit var mSubText: TextView

    @InjectView(R.id.ptt_coordinator_mic_button)
    private lateinit var mPttButton: ImageView

    @InjectView(R.id.ptt_coordinator_two_way_call)
    private lateinit var mTwoWayCall: ImageView

    @InjectView(R.id.ptt_coordinator_call_head)
    private lateinit var pttCallHead: ImageView

    @Clickable
    @InjectView(R.id.ptt_coordinator_mute)
    private lateinit var mMuteButton: ImageView

    @Clickable
    @InjectView(R.id.ptt_coordinator_settings)
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    private lateinit var moreSettings: ImageView

    @InjectView(R.id.ptt_coordinator_end_broadcast)
    private lateinit var mPttClose: Button

    private val permissionChecker: PermissionChecker
        get() = BriaGraph.permissionChecker

    private val pttService: PttService
        get() = BriaGraph.pttService

    /**
     * Built when the screen instance is created, reading BriaGraph.pttService through the getter
     * at that moment; onCreate gives it its image view and onStart its disposables.
     */
    private val pttConnectionStatus = PttConnectionStatus(pttService)

    /**
     * Ids passed to showDialog and dismissDialog and matched in createDialog; any other id falls
     * through to super.createDialog.
     */
    private val MUTE_DIALOG = 1
    private val MISSING_DRAW_OVER_APPS_DIALOG = 2
    private val AUDIO_DEVICE_CHOICE = 3

    /**
     * Holds the last URI delivered by presenter.sipUriForTwoWayCall and starts empty. When the
     * stream reports no value, the button is hidden but this field keeps the previous URI, which
     * startTwoWayCall would send.
     */
    private var mSipUriForTwoWayCall = ""

    // Closes the dialogs opened from this screen when the conversation asks for it.
    private val mCloseDialogObserver = object : PttConversations.ICloseDialogObserver {
        // Dismisses only the mute and audio-device dialogs; the overlay-permission alert is left
        // open.
        override fun onCloseDialog() {
            dismissDialog(MUTE_DIALOG)
            dismissDialog(AUDIO_DEVICE_CHOICE)
        }
    }

    override fun getPresenterClass(): Class<PttCallPresenter> {
        return PttCallPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        Log.d(TAG, "OnPresenterEvent $event")
    }

    /**
     * goBack always returns false, so onBackPressed always finishes the activity and opens
     * MainActivity. goUp reports true, and goTo throws for any screen.
     */
    private val mNavigation = Navigation()

    inner class Navigation : INavigationFlow {
        override fun goTo(screenEnum: IScreenEnum, bundle: Bundle?) {
            throw NotImplementedError()
        }

        override fun goBack(bundle: Bundle?): Boolean {
            return false
        }

        override fun goUp(bundle: Bundle?): Boolean {
            return true
        }
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        // The proxy starts with no bundle; flow(bundle) adds one to a fresh proxy on each call.
        return INavigationFlow.NavigationProxy(mNavigation, null)
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(bundle)
    }

    override fun getTitle(): String {
        return ""
    }

    override fun getVisibleScreens(): Set<IScreenEnum> {
        // Only this screen's own descriptor is reported as visible.
        return HashSet<IScreenEnum>().apply { add(mDescriptor) }
    }

    override fun getIntentHandler(): AbstractIntentHandler? {
        return null
    }

    /**
     * A blank display name, such as one made only of spaces, falls back to the username. The
     * username can itself be empty, which the sub text checks.
     */
    private fun getCallerNameForDisplay(identity: PttIdentity) =
        if (identity.displayName.isNotBlank())
            identity.displayName
        else
            identity.username

    /**
     * Maps each session emission to a visibility flag and a text. None gives (false, ""). Any Some
     * gives true with the channel id for a channel, or the caller name for one-to-one, even when
     * that text is empty. For example, a channel session with id "sales" shows "sales".
     */
    private fun getMainTextObservable(): Observable<Pair<Boolean, String>> =
        presenter.pttConversations.sessionObservable.map { session ->
            when (session) {
                PttConversations.PttSession.None -> {
                    false to ""
                }

                is PttConversations.PttSession.Some -> {
                    val channelText = when (val sessionKind = session.sessionKind) {
                        is PttConversations.PttSession.Some.SessionKind.Channel ->
                            sessionKind.channelId
                        is PttConversations.PttSession.Some.SessionKind.OneToOne ->
                            getCallerNameForDisplay(sessionKind.identity)
                    }
                    true to channelText
                }
            }
        }

    // Cover all cases
    @Suppress("LiftReturnOrAssignment")
    private fun getSubTextObservable(): Observable<Pair<Boolean, String>> =
        presenter.pttConversations.sessionObservable.map { state ->
            when (state) {
                PttConversations.PttSession.None -> {
                    false to ""
                }

                is PttConversations.PttSession.Some.Tentative -> {
                    // Both kinds hide the sub text; the when is written out so that a new kind
                    // must be handled here.
                    when (state.sessionKind) {
                        is PttConversations.PttSession.Some.SessionKind.Channel ->
                            false to ""

                        is PttConversations.PttSession.Some.SessionKind.OneToOne ->
                            false to ""
                    }
                }

                is PttConversations.PttSession.Some.Ongoing -> {
                    when (state.state) {
                        Ongoing.State.Idle -> {
                            false to ""
                        }

                        Ongoing.State.Initiated -> {
                            val subText = activity.getString(R.string.tPttConnecting)
                            true to subText
                        }

                        Ongoing.State.Active -> {
                            // Outgoing Active prompts the local user to press and hold. Incoming
                            // Active names the remote talker.
                            when (val direction = state.direction) {
                                is Ongoing.Direction.Outgoing -> {
                                    val subText = activity.getString(R.string.tPttPressAndHoldToTalk)
                                    true to subText
                                }

                                is Ongoing.Direction.Incoming -> {
                                    val callerName = getCallerNameForDisplay(direction.identity)
                                    // The name is checked after the fallback. A blank display name
                                    // with an empty username hides the line rather than showing
                                    // the talking message with no name.
                                    if (callerName.isNotEmpty()) {
                                        val subText =
                                            activity.getString(R.string.tPttUserIsTalking, callerName)
                                        true to subText
                                    } else {
                                        false to ""
                                    }
                                }
                            }
                        }

                        Ongoing.State.Talking -> {
                            when (val direction = state.direction) {
                                // Outgoing is matched as a value here, whereas Active uses an
                                // is-check; both branches produce the same kind of pair.
                                Ongoing.Direction.Outgoing -> {
                                    val subText = activity.getString(R.string.tPttSpeakNow)
                                    true to subText
                                }

                                is Ongoing.Direction.Incoming -> {
                                    val callerName = getCallerNameForDisplay(direction.identity)
                                    if (callerName.isNotEmpty()) {
                                        val subText =
                                            activity.getString(R.string.tPttUserIsTalking, callerName)
                                        true to subText
                                    } else {
                                        false to ""
                                    }
                                }
                            }
                        }

                        Ongoing.State.Ending -> {
                            val subText = activity.getString(R.string.tPttDisconnecting)
                            true to subText
                        }
                    }
                }
            }
        }

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)

        // mLayout must already be inflated by super.onCreate for findViewById to find the status
        // image.
        pttConnectionStatus.onCreate(mLayout.findViewById(R.id.ptt_connection_status_image))
        // Visibility is reported here and again in onStart, and cleared in onStop, so returning
        // from a stop re-marks the screen as visible.
        presenter.pttCallHead.notifyPttActivityVisible(true)
        // Lets the conversation close the floating dialogs through mCloseDialogObserver.
        presenter.pttConversations.closeDialogObservable.attachWeakObserver(mCloseDialogObserver)

        // Returning true for ACTION_DOWN claims the gesture, so the matching ACTION_UP (or
        // ACTION_CANCEL, when the system takes the gesture away) reaches this listener and
        // releases the talk. Moves and other actions return false and change nothing.
        mPttButton.setOnTouchListener { _, event ->
            when (event.action) {
                ACTION_DOWN -> {
                    tapHold()
                    true
                }

                ACTION_UP, ACTION_CANCEL -> {
                    tapRelease()
                    true
                }

                else -> {
                    false
                }
            }
        }

        mTwoWayCall.setOnClickListener {
            Log.d(TAG, "Two way call  button pressed.")
            // blockingFirst takes the session value available at tap time, waiting for a first
            // emission if none is ready yet. While the local user is talking, the tap is ignored,
            // the same guard used for minimize and mute.
            if (presenter.pttConversations.sessionObservable.blockingFirst()
                    .isLocalUserTalking()
            ) {
                Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                return@setOnClickListener
            }
            startTwoWayCall()
        }

        mPttClose.setOnClickListener {
            Log.d(TAG, "Close button pressed.")
            // The activity is finished and its task removed first, then the session is terminated.
            finishActivity()
            presenter.pttConversations.terminateSession()
        }

        pttCallHead.setOnClickListener {
            Log.d(TAG, "Minimize button pressed.")
            if (presenter.pttConversations.sessionObservable.blockingFirst()
                    .isLocalUserTalking()
            ) {
                Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                return@setOnClickListener
            }
            // Minimizing either finishes the screen at once or asks for overlay permission first.
            showCallHead()
        }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)

        // Like every subscription below, this one is collected in mStartStopDisposables, so each
        // onStart adds a fresh set.
        pttConnectionStatus.onStart(mStartStopDisposables)
        presenter.onStart()
        presenter.pttCallHead.notifyPttActivityVisible(true)

        // mapForMicButton runs on the computation scheduler, with presenter.xmppBuddies and
        // BriaGraph::findContactByNumber passed in for lookups. The result switches to the main
        // thread before the images are set on the halo and the mic button.
        presenter.pttConversations.sessionObservable
            .observeOn(Schedulers.computation())
            .map { it.mapForMicButton(presenter.xmppBuddies, BriaGraph::findContactByNumber) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The Glide request manager is tied to the activity for loading the button images.
                val glide = GlideApp.with(activity)
                it.assignImagesToButtons(micHalo, mPttButton, glide)
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(mStartStopDisposables)

        getMainTextObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // INVISIBLE rather than GONE keeps the text's space in the layout. The content
                // description mirrors the text, and TYPE_VIEW_SELECTED lets accessibility services
                // pick up the change.
                mMainText.visibility = if (it.first) View.VISIBLE else View.INVISIBLE
                mMainText.text = it.second
                mMainText.contentDescription = it.second
                mMainText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(mStartStopDisposables)

        getSubTextObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Same handling as the main text, driven by getSubTextObservable.
                mSubText.visibility = if (it.first) View.VISIBLE else View.INVISIBLE
                mSubText.text = it.second
                mSubText.contentDescription = it.second
                mSubText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(mStartStopDisposables)

        // Read once per start from presenter.isMuteAllowed rather than observed, so a change takes
        // effect on the next onStart.
        mMuteButton.setVisible(presenter.isMuteAllowed)

        presenter.callHeadsButtonVisible.subscribeOnStart(mStartStopDisposables) {
            pttCallHead.setVisible(it)
        }

        presenter.pttMute.isMutedObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The icon shows the current mute state; tapping it is handled in onClick.
                val id = if (it) R.drawable.ic_ptt_toolbar_muted else R.drawable.ic_ptt_toolbar_mute
                mMuteButton.setImageResource(id)
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(mStartStopDisposables)

        presenter.sipUriForTwoWayCall
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The button is shown only while a URI is available, and the URI is stored for
                // startTwoWayCall.
                if (it.hasValue) {
                    mTwoWayCall.setVisible(true)
                    mSipUriForTwoWayCall = it.value
                } else {
                    mTwoWayCall.setVisible(false)
                }
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(mStartStopDisposables)
    }

    override fun onStop(forGood: Boolean) {
        super.onStop(forGood)

        // Runs whether or not forGood is set.
        presenter.pttCallHead.notifyPttActivityVisible(false)

        // Tells the conversation that the screen stopped, whether it was minimized, closed or
        // covered.
        presenter.pttConversations.handlePttScreenStopped()
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Because Navigation.goBack always returns false, this branch always runs. Returning true
        // reports the back press as handled.
        if (!flow().goBack()) {
            activity.finish()
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
        return true
    }

    internal fun finishActivity() {
        Log.d(TAG, "Hide ptt screen")
        // finishAndRemoveTask also drops the task from recents. Used by close, by minimize when
        // overlays are allowed, and after the overlay grant.
        activity.finishAndRemoveTask()
    }

    private fun startTwoWayCall() {
        Log.d(TAG, "Two way call requested.")
        // Sends the stored URI, which is empty if no value has arrived yet.
        presenter.pttConversations.startTwoWayCall(mSipUriForTwoWayCall)
    }

    private fun tapRelease() {
        Log.d(TAG, "tapRelease")
        // Reports the release as a SoftTap, matching the hold sent from tapHold.
        presenter.pttConversations.handleTapRelease(PttConversations.UserEngagementForm.SoftTap)
    }

    private fun tapHold() {
        Log.d(TAG, "tapHold")
        // Without microphone permission the hold is not passed on; permission is requested
        // instead. The following release is still reported, because tapRelease does no such
        // check.
        if (!PermissionHandler.checkPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            Log.d(TAG, "Microphone permission is missing.")
            // The request uses PTT_ACTIVITY_RECORD_AUDIO with an explanatory string; the grant
            // result is not handled in this screen, so the user must press again after granting.
            requestPermission(Manifest.permission.RECORD_AUDIO, PTT_ACTIVITY_RECORD_AUDIO, getString(R.string.tMicrophonePermission))
            return
        }
        presenter.pttConversations.handleTapHold(PttConversations.UserEngagementForm.SoftTap)
    }

    override fun onClick(v: View) {
        // super.onClick runs after the branches for every view, except when the mute branch
        // returns early while the local user is talking.
        when (v.id) {
            R.id.ptt_coordinator_settings -> {
                Log.d(TAG, "Settings button pressed.")
                showDialog(AUDIO_DEVICE_CHOICE)
            }

            R.id.ptt_coordinator_mute -> {
                Log.d(TAG, "Mute button pressed.")
                if (presenter.pttConversations.sessionObservable.blockingFirst()
                        .isLocalUserTalking()
                ) {
                    Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
                    return
                }
                // A muted state is cleared directly, whereas muting goes through the choice
                // dialog.
                if (presenter.pttMute.isMuted()) {
                    presenter.pttMute.unmute()
                } else {
                    showDialog(MUTE_DIALOG)
                }
            }
        }
        super.onClick(v)
    }

    override fun createDialog(dialogId: Int, bundle: Bundle?): Dialog? {
        // Both screen-holder dialogs float and pass along the bundle given to showDialog.
        return when (dialogId) {
            MUTE_DIALOG -> {
                ScreenHolderDialog.builder(activity)
                        .screen(EPttScreenList.PTT_MUTE_CHOICES)
                        .style(ScreenHolderDialog.STYLE_FLOATING)
                        .bundle(bundle)
                        .build()

            }

            AUDIO_DEVICE_CHOICE -> {
                ScreenHolderDialog.builder(activity)
                    .screen(EPttScreenList.PTT_AUDIO_DEVICE_CHOICE)
                    .style(ScreenHolderDialog.STYLE_FLOATING)
                    .bundle(bundle)
                    .build()
            }

            // Grant opens the overlay settings with DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN, the code
            // checked in onActivityResult; Dismiss and back both just close it.
            MISSING_DRAW_OVER_APPS_DIALOG -> {
                AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.tPttDrawOverOtherAppsPermissionIsMissing))
                    .setCancelable(true)
                    .setPositiveButton(R.string.tGrant) { _, _ ->
                        showManageOverlayPermissionActivity(activity, DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN)
                    }
                    .setNegativeButton(R.string.tDismiss) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
            }

            else ->
                super.createDialog(dialogId, bundle)

        }
    }

    private fun showCallHead() {
        // With overlay permission granted, closing the screen is enough to minimize it; otherwise
        // the permission dialog is shown and the screen stays open.
        if (permissionChecker.specialPermissions.canDrawOverlays()) {
            finishActivity()
        } else {
            showDialog(MISSING_DRAW_OVER_APPS_DIALOG)
        }
    }

    /**
     * The request code matches the one passed to showManageOverlayPermissionActivity from the
     * overlay dialog. Other request codes are ignored here.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")

        // The permission is checked again, because the settings result code does not say whether
        // overlays were granted.
        if (requestCode == DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN) {
            if (permissionChecker.specialPermissions.canDrawOverlays()) {
                Log.d(TAG, "Granted.")
                // Finishes the screen first, then asks the presenter to show the call head.
                finishActivity()
                presenter.showPttCallHead()
            } else {
                Log.d(TAG, "Still not available.")
            }
        }
    }
}
