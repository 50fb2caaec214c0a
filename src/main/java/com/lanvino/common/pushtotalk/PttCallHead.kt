/*
 * Shows a floating push-to-talk overlay above other apps: a draggable head with a talk button and
 * an expand button, plus a hang-up drop target along the bottom of the screen. In init, three
 * Boolean streams are combined so the head is shown only while call heads are allowed, the session
 * is not Idle and the PTT activity is not visible. The result drives showPttCallHead and
 * hidePttCallHead on the main thread. The views are built lazily on the first show and afterwards
 * only toggled between VISIBLE and GONE. Dropping the head on the hang-up icon ends the session;
 * dropping it elsewhere stores its position for the next show.
 */
package com.lanvino.common.pushtotalk

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Owns two windows added to the application window manager, the head and the hang-up strip. The
 * view work in the streams below runs on the main thread through AndroidSchedulers.mainThread().
 */
class PttCallHead(private val application: Application,
                  private val permissionChecker: PermissionChecker,
                  private val systemServices: SystemServices,
                  private val xmppBuddies: XmppBuddies,
                  private val pushToTalk: PushToTalk,
                  private val pttConversations: PttConversations) {
    /**
     * Collects the visibility subscription made in init and the mic image subscription added when
     * the views are created.
     */
    private val disposables = CompositeDisposable()
    /**
     * Serialized, so notifyPttActivityVisible may push values from any thread. It starts as false,
     * which means the activity counts as hidden until told otherwise.
     */
    private val pttActivityVisibleProcessor: FlowableProcessor<Boolean>
    /**
     * Top-left position of the head in screen pixels, applied on every show. It starts at (50,
     * 100) and is overwritten only when a drag ends outside the hang-up area.
     */
    private var containerLocation = Point(50, 100)
    /**
     * Stays null until createPttCallHeadView gets past its permission check. A non-null value
     * means both windows were added and all the lateinit views below are assigned.
     */
    private var headsUpContainerView: ViewGroup? = null
    private lateinit var dragHandle: ImageView
    private lateinit var expandToActivity: ImageView
    private lateinit var micHalo: ImageView
    private lateinit var micOrAvatar: ImageView
    private lateinit var hangUpView: ViewGroup
    private lateinit var hangupIcon: Button

    /**
     * Both observers are created once in init and attached in createPttCallHeadView, which gets
     * past its permission check at most once per instance, so they are attached at most once.
     */
    private val closeDialogObserver: PttConversations.ICloseDialogObserver
    private val showDialogObserver: PttConversations.IShowDialogObserver

    /**
     * Looked up through systemServices on each access rather than stored.
     */
    private val windowManager: WindowManager
        get() = systemServices.applicationWindowManager

    init {
        // The call head visibility depends on several Boolean flows, which are combined here.
        pttActivityVisibleProcessor = BehaviorProcessor.createDefault(false).toSerialized()

        // Each session maps to true unless its state is Idle. LATEST keeps only the newest session
        // when the downstream falls behind.
        val ptt = pttConversations.sessionObservable
                .toFlowable(BackpressureStrategy.LATEST)
                .map { session ->
                    when (session.state) {
                        PttConversations.PttSession.State.Idle -> false
                        else -> true
                    }
                }

        // distinctUntilChanged drops repeated values. Then debounce emits a value only after 250
        // ms without a newer one, so a quick true-false-true flicker never reaches the views.
        val disposable = with(Flowables) {
            // combineLatest emits only after every source has emitted once; the activity flag does
            // so at once through its default of false. Example: allowed true, a non-Idle session
            // and a hidden activity give true; opening the PTT activity flips the third input and
            // so the result to false.
            combineLatest(pushToTalk.pttCallHeadsAllowedFlowable,
                    ptt,
                    pttActivityVisibleProcessor) { callHeadsAllowed, visibleByState, activityVisible ->
                callHeadsAllowed && visibleByState && !activityVisible
            }
        }
                .distinctUntilChanged()
                .debounce(250, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe (
                            { show ->
                                if (show) {
                                    showPttCallHead()
                                } else {
                                    hidePttCallHead()
                                }
                            },
                            { CrashInDebug.with(TAG, it) }
                )
        disposable.addTo(disposables)
        // Only logs; closing a dialog has no effect on the overlay.
        closeDialogObserver = object : PttConversations.ICloseDialogObserver {
            override fun onCloseDialog() {
                Log.d(TAG, "Dialog closed.")
            }
        }
        showDialogObserver = object : PttConversations.IShowDialogObserver {
            override fun onShowDialog() {
                // Dialogs cannot be shown from the overlay, so bring up the activity.
                showActivity()
            }
        }
    }

    /**
     * Feeds the third input of the visibility combination. Passing true hides the head after the
     * debounce; passing false lets it reappear if the other two inputs allow it.
     */
    fun notifyPttActivityVisible(visible: Boolean) {
        pttActivityVisibleProcessor.onNext(visible)
    }

    private fun createPttCallHeadView() {
        Log.d(TAG, "createPttCallHeadView")

        // Returning here leaves headsUpContainerView null, so a later showPttCallHead tries
        // creation again.
        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            Log.i(TAG, "Cannot draw overlays.")
            return
        }

        // Time to listen to the close and show dialog events since we have a call head.
        pttConversations.closeDialogObservable.attachWeakObserver(closeDialogObserver)
        pttConversations.showDialogObservable.attachWeakObserver(showDialogObserver)

        // Inflated with a null parent because the window manager, not a view hierarchy, hosts this
        // view. Its window params come from createLayoutParams.
        val containerView = LayoutInflater.from(application)
                .inflate(R.layout.ptt_call_head, null, false) as ViewGroup
        headsUpContainerView = containerView

        dragHandle = containerView.findViewById(R.id.ptt_call_head_move)
        dragHandle.setBackgroundColor(ContextCompat.getColor(application, R.color.ptt_channel_pinned_background))
        dragHandle.background = ContextCompat.getDrawable(application, R.drawable.circle)
        // Only the handle moves the head. The listener instance keeps its own drag state for as
        // long as the view exists.
        dragHandle.setOnTouchListener(PttCallHeadMoveListener())

        expandToActivity = containerView.findViewById(R.id.ptt_call_head_expand)
        expandToActivity.setBackgroundColor(ContextCompat.getColor(application, R.color.ptt_channel_pinned_background))
        expandToActivity.background = ContextCompat.getDrawable(application, R.drawable.circle)
        expandToActivity.setOnClickListener { handleExpandToActivityClick() }

        micHalo = containerView.findViewById(R.id.ptt_call_head_halo)
        micOrAvatar = containerView.findViewById(R.id.ptt_call_head_avatar_or_mic)

        // Press to start talking, release to stop.
        micOrAvatar.setOnTouchListener { _: View, event: MotionEvent ->
            when {
                // Returning true on ACTION_DOWN claims the gesture, so the matching UP or CANCEL
                // arrives here. CANCEL counts as release, so talking stops if the system takes the
                // gesture away. MOVE and other actions return false.
                event.action == MotionEvent.ACTION_DOWN -> {
                    Log.d(TAG, "tapHold")
                    pttConversations.handleTapHold(PttConversations.UserEngagementForm.SoftTap)
                    return@setOnTouchListener true
                }
                event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL -> {
                    Log.d(TAG, "tapRelease")
                    pttConversations.handleTapRelease(PttConversations.UserEngagementForm.SoftTap)
                    return@setOnTouchListener true
                }
                else -> false
            }
        }

        val layoutParams = createLayoutParams()
        // addView shows the head at once; showPttCallHead then moves it to containerLocation.
        windowManager.addView(containerView, layoutParams)

        // Each session update is turned into image data on the computation scheduler, where the
        // contact lookup runs. The images are then applied to the halo and mic views back on the
        // main thread.
        val viewDisposable = pttConversations.sessionObservable
                .observeOn(Schedulers.computation())
                .map { ptt -> ptt.mapForMicButton(xmppBuddies, BriaGraph::findContactByNumber) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { imageStuff ->
                            imageStuff.assignImagesToButtons(micHalo, micOrAvatar, GlideApp.with(micHalo))
                        }, { CrashInDebug.with(TAG, it) }
                )
        viewDisposable.addTo(disposables)

        // The hang up view (drop target)
        hangUpView = LayoutInflater.from(application).inflate(R.layout.ptt_call_head_hangup, null, false) as ViewGroup
        // The hang-up strip is added as a second window and set to GONE right away. It appears
        // only during a drag.
        hangupIcon = hangUpView.findViewById(R.id.ptt_call_head_hangup_icon)
        hangUpView.setLayoutParams(createHangupViewParams())
        windowManager.addView(hangUpView, hangUpView.layoutParams)
        hangUpView.visibility = View.GONE
    }

    /**
     * Creates the views on the first call, then places the head at containerLocation and makes it
     * visible. A call while the head is already visible returns early, without moving it.
     */
    fun showPttCallHead() {
        val containerView = headsUpContainerView
        if (containerView?.visibility == View.VISIBLE) {
            Log.w(TAG, "Already showing the overlay.")
            return
        }

        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            Log.i(TAG, "Cannot draw overlays.")
            return
        }

        Log.d(TAG, "Showing the overlay.")
        if (headsUpContainerView == null) {
            createPttCallHeadView()
        }

        // Restore the saved container location.
        val layoutParams = headsUpContainerView?.layoutParams as WindowManager.LayoutParams
        // createLayoutParams uses TOP|START gravity, so x and y are offsets from the top-left
        // corner of the screen.
        layoutParams.x = containerLocation.x
        layoutParams.y = containerLocation.y
        // updateViewLayout is what moves an attached window; changing the params object alone does
        // not.
        windowManager.updateViewLayout(headsUpContainerView, headsUpContainerView?.layoutParams)

        headsUpContainerView?.visibility = View.VISIBLE
    }

    private fun handleExpandToActivityClick() {
        // Reads the current session synchronously. A tap while the local user is talking is
        // dropped and the activity is not opened.
        val isLocalUserTalking = pttConversations.sessionObservable.blockingFirst().isLocalUserTalking
        if (isLocalUserTalking) {
            Log.w(TAG, "Outgoing and talking. Let's ignore this tap.")
            return
        }

        showActivity()
    }

    private fun showActivity() {
        // Start the PTT activity; the extra skips the wizard.
        val pttActivityClass = ModuleClassFinder.getInstance().pttActivityClass
        val activity = Intent(application, pttActivityClass)
        // NEW_TASK is required because the start comes from the application context, not an
        // activity. CLEAR_TOP closes any activities above an existing instance of the PTT activity
        // in its task.
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.putExtra("AVOID_WIZARD", true)
        Log.d(TAG, "Call head tapped. Starting ptt activity.")

        val c = application
        // The intent is wrapped in an immutable PendingIntent with request code -1.
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
        val pi: PendingIntent = PendingIntent.getActivity(
            c, -1 /*requestCode*/, activity,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE /*flags*/, null /*options*/
        )

        try {
            pi.send()
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled PendingIntent is reported through CrashInDebug instead of being thrown;
            // the activity then just does not open.
            CrashInDebug.with(TAG, e)
        }
    }

    /**
     * Only hides the views. Both windows stay attached, so the next show reuses them. A call
     * before any view exists only logs.
     */
    fun hidePttCallHead() {
        val containerView = headsUpContainerView
        if (containerView == null) {
            Log.w(TAG, "Nothing to hide.")
            return
        }

        containerView.visibility = View.GONE
        hideHangupView()
    }

    /**
     * Copies the window's current x and y into containerLocation, which showPttCallHead restores
     * later. It is reached only from the drag listener on the head, so the views exist by then.
     */
    private fun saveContainerLocation() {
        val container = headsUpContainerView!!
        val layoutParams = container.getLayoutParams() as WindowManager.LayoutParams
        containerLocation = Point(layoutParams.x, layoutParams.y)
    }

    /**
     * Called by the drag listener once per drag, when the movement first exceeds the touch slop.
     */
    private fun showHangupView() {
        // The hang up view follows the call head's visibility.
        hangUpView.visibility = headsUpContainerView!!.visibility
    }

    /**
     * Also resets the icon to its idle color, undoing any highlight set by updateTouchRegion.
     */
    private fun hideHangupView() {
        hangupIcon.setBackgroundColor(ContextCompat.getColor(application, R.color.red_call_action_pressed))
        hangUpView.visibility = View.GONE
    }

    /**
     * Shared by the drag listener and updateTouchRegion. It is true while the finger is within the
     * hang-up radius, and on release it decides between hanging up and saving the position.
     */
    private var isTouchingHangupIcon = false
    private inner class PttCallHeadMoveListener : View.OnTouchListener {
        private var isMoving = false
        private var dragStartPoint: PointF? = null
        private val touchSlopPixels: Int

        init {
            // TouchSlop is a measure (int) of the distance a gesture can travel before it is deemed a drag.
            val item = ViewConfiguration.get(application)
            touchSlopPixels = item.scaledTouchSlop
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            fun isMoving() = isMoving
            return when(motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Each DOWN sets a fresh start point for the gesture; MOVE sets one itself if
                    // none exists yet.
                    dragStartPoint = PointF(motionEvent.rawX, motionEvent.rawY)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragStartPoint == null) {
                        dragStartPoint = PointF(motionEvent.rawX, motionEvent.rawY)
                    }
                    if (!isMoving()) {
                        val p = PointF(motionEvent.rawX, motionEvent.rawY)
                        val distance = distance(dragStartPoint!!, p)
                        // Example: with a slop of 24 px, a distance of 10 px from the start point
                        // leaves the head where it is. A distance of 30 px starts the drag and
                        // shows the hang-up strip. After that the slop is not checked again until
                        // release.
                        if (distance > touchSlopPixels) {
                            isMoving = true
                            showHangupView()
                        }
                    }
                    if(isMoving()) {
                        val layoutParams = headsUpContainerView?.getLayoutParams() as WindowManager.LayoutParams
                        // Places the window so the center of the handle sits under the finger,
                        // with view.x and view.y giving the handle's offset inside the container.
                        // Example: rawX 300, handle x 10 and width 40 give 300 - 10 - 20 = 270.
                        layoutParams.x = Math.round(motionEvent.rawX - view.getX() - (view.getWidth() / 2))
                        layoutParams.y = Math.round(motionEvent.rawY - view.getY() - (view.getHeight() / 2))
                        windowManager.updateViewLayout(headsUpContainerView, headsUpContainerView?.getLayoutParams())

                        val hangupIconLocationInWindow = IntArray(2)
                        // The icon's top-left corner on screen goes into the array;
                        // updateTouchRegion shifts it to the icon's center.
                        hangupIcon.getLocationOnScreen(hangupIconLocationInWindow)
                        updateTouchRegion(hangupIconLocationInWindow, motionEvent.rawX, motionEvent.rawY)
                    }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                    // Any of these actions ends the drag, so the next gesture has to pass the slop
                    // again.
                    isMoving = false

                    if (isTouchingHangupIcon) {
                        isTouchingHangupIcon = false

                        // User let go in hangup region
                        Log.d(TAG, "User let go of call head in hangup area.")
                        // The head is hidden before the session ends. containerLocation keeps its
                        // old value, so the head comes back where it was before this drag.
                        hidePttCallHead()
                        pttConversations.terminateSession()
                    } else {
                        // User let go outside of the hangup region
                        saveContainerLocation()
                    }

                    hideHangupView()
                    return true
                }
                else -> return false
            }
        }
    }

    /**
     * Measures the finger's distance from the icon center against a radius equal to the head's
     * height. The highlight changes only when the finger crosses that radius. Example: top-left
     * (500, 1800) and size 80x80 give center (540, 1840); a touch at (560, 1800) is about 44.7 px
     * away, inside a 120 px head height.
     */
    private fun updateTouchRegion(hangupIconLocationInWindow: IntArray, touchX: Float, touchY: Float) {
        // Changes the caller's array in place.
        hangupIconLocationInWindow[0] += hangupIcon.width / 2
        hangupIconLocationInWindow[1] += hangupIcon.height / 2
        val diffFromHangupIconCenter = Math.sqrt(Math.pow((hangupIconLocationInWindow[0] - touchX).toDouble(), 2.0)
                + Math.pow((hangupIconLocationInWindow[1] - touchY).toDouble(), 2.0))
        if (!isTouchingHangupIcon &&
                diffFromHangupIconCenter < headsUpContainerView!!.height) {
            isTouchingHangupIcon = true
            hangupIcon.setBackgroundColor(ContextCompat.getColor(application, R.color.red_call_action_border))
        } else if (isTouchingHangupIcon &&
                diffFromHangupIconCenter >= headsUpContainerView!!.height) {
            isTouchingHangupIcon = false
            hangupIcon.setBackgroundColor(ContextCompat.getColor(application, R.color.red_call_action_pressed))
        }
    }

    companion object {
        private const val TAG = "PttCallHead"
    }

    /**
     * WRAP_CONTENT sizes the window to the head, and FLAG_NOT_FOCUSABLE leaves key input with the
     * window underneath. From Android O the window uses TYPE_APPLICATION_OVERLAY; older releases
     * use TYPE_SYSTEM_ERROR.
     */
    private fun createLayoutParams(): WindowManager.LayoutParams {
        val type: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        }
        val layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        layoutParams.windowAnimations = R.style.WindowFadeAnimationTransition
        layoutParams.gravity = Gravity.TOP or Gravity.START
        return layoutParams
    }

    /**
     * A full-width strip anchored to the bottom center, 100 dp tall. Example: at density 2.625,
     * 100 × 2.625 = 262.5, which Math.round makes 263 px.
     */
    private fun createHangupViewParams(): ViewGroup.LayoutParams {
        val type: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
        }
        val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        layoutParams.windowAnimations = android.R.style.Animation_InputMethod
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        val height = 100.toFloat()
        val pixelHeight = Math.round(height * application.getResources().getDisplayMetrics().density)
        layoutParams.height = pixelHeight
        return layoutParams
    }
}
