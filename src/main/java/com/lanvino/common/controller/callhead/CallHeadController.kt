/*
 * Shows a floating circular head over other apps for each active call, each in its own
 * WindowManager overlay window. start registers mCallsListener with the calls API. From then on, a
 * new call adds a head, an updated call refreshes its status badge, opacity and photo, and an
 * ended call disposes its photo load and removes the window. The window changes run as foreground
 * work. Each head's photo is loaded asynchronously: the contact is found on an io thread, the
 * picture is cut to a shadowed circle on a computation thread, and it is applied on the main
 * thread. mCallHeads keeps the holders and their Disposables. Dragging a head brings up a hangup
 * target at the bottom of the screen; releasing over it hangs up that call, and a short tap opens
 * the call activity. mShowHeads decides whether heads and the hangup target are visible.
 */
package com.lanvino.common.controller.callhead

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList

private const val TAG = "CallHeadController"

/**
 * mFindContactByNumberAndName is invoked on an io scheduler thread by the photo-loading chains. It
 * receives the call's search data and a display name, which is empty when the call's direction is
 * 1, and must return a Contact.
 */
class CallHeadController(private val mContext: Context, private val mSettings: ISettings<ESetting>, private val mPhoneCtrl: PhoneController,
                         val permissionChecker: PermissionChecker, private val mFindContactByNumberAndName: (String, String) -> Contact) {

    private val SHADOW_COLOR = -0x40000000
    /**
     * Side length in pixels of each head window and of its photo bitmap. It is also the hit radius
     * for the hangup icon and the largest start-to-release distance that still counts as a tap.
     */
    private var mHeadSize: Int = 0
    /**
     * Blur radius of the outer shadow and the inset of the photo circle from the edges of the head
     * bitmap, which leaves room for the shadow.
     */
    private var mShadowRadius: Int = 0
    /**
     * Created on the first drag by showHangupView and reused for every later drag. Its tag holds
     * the HangupViewHolder that the touch listener reads.
     */
    private var mHangupView: ViewGroup? = null

    private val ALPHA_DIMMED = 0.8f //80% opacity
    private val ALPHA_OPAQUE = 1.0f //0% transparency
    /**
     * True while mHangupView is attached to the window manager. It lets showHangupView add the
     * view only once and lets hideHangupView remove it only when it is attached.
     */
    private var mIsShowingHangup: Boolean = false
    /**
     * The visibility given to newly added heads and to the hangup view. It is reset to false for
     * the first call of a set and turned on by onNewCall or showCallHeads.
     */
    internal var mShowHeads: Boolean = false
    /**
     * Read both inside and outside the scheduled foreground work. Copy-on-write iteration walks a
     * snapshot, so a loop keeps going even while heads are added or removed.
     */
    internal val mCallHeads = CopyOnWriteArrayList<CallHeadViewHolder>()
    internal val mWindowManager: WindowManager
    private val mLayoutInflater: LayoutInflater
    private val mBitmapPaint: Paint
    private val mShadowPaint: Paint
    private val mCallsListener: ICallsApiListener

    /** Contains call head references */
    class CallHeadViewHolder(val callId: Int, val container: ViewGroup){
        val mainPhoto: ImageView = container.findViewById(R.id.call_head_item_photo)
        val statusIcon: ImageView = container.findViewById(R.id.call_head_item_status)
        /**
         * The subscription for the head's current photo load. It is disposed and replaced on every
         * update, and disposed when the call ends or the controller shuts down.
         */
        var disposable: Disposable? = null
    }

    /**
     * Tracks whether the finger is within headSize pixels of the hangup icon's centre. It swaps
     * between the active and idle images only when that state changes, not on every move.
     */
    private class HangupViewHolder(val container: ViewGroup, private val headSize: Int) {

        var hangupIcon: ImageView = container.findViewById(R.id.call_head_hangup_icon)
        var isTouchingHangupIcon = false

        /**
         * windowLocation arrives holding the icon's top-left corner on screen and is shifted in
         * place to its centre. For example, a 120 px icon at (500, 1800) has its centre at (560,
         * 1860). A touch at (560, 1900) is then 40 px away, which is inside a headSize of 150.
         */
        fun updateTouchRegion(windowLocation: IntArray, touchX: Float, touchY: Float) {
            windowLocation[0] += hangupIcon.width / 2
            windowLocation[1] += hangupIcon.height / 2

            val distance = Math.sqrt(Math.pow(windowLocation[0] - touchX.toDouble(), 2.0) + Math.pow(windowLocation[1] - touchY.toDouble(), 2.0)).toFloat()
            if (!isTouchingHangupIcon && distance < headSize) {
                isTouchingHangupIcon = true
                hangupIcon.setImageResource(R.drawable.fab_hangup_active)
            } else if (isTouchingHangupIcon && distance >= headSize) {
                isTouchingHangupIcon = false
                hangupIcon.setImageResource(R.drawable.fab_hangup_idle)
            }
        }
    }

    /**
     * Handles touches on one head. A press records where and when it started and sets system UI
     * visibility. Moving past the touch slop starts a drag that moves the overlay window and shows
     * the hangup target. A release decides between a tap and a hangup drop, and it always hides
     * the hangup target.
     */
    inner class CallHeadTouchListener(val holder: CallHeadViewHolder) : View.OnTouchListener {

        /**
         * Milliseconds between press and release below which a release counts as a tap.
         */
        private val CLICK_TIME = 150
        private val STATUS_VISIBLE = 257
        private val STATUS_INVISIBLE = 256

        /**
         * mIsMoving stays true from the first move past the slop until the release or cancel
         * event. mStartPoint stays null until the first event is seen.
         */
        private var mIsMoving: Boolean = false
        private var mStartPoint: PointF? = null
        private var mStartTime: Long = 0
        private val mTouchSlop: Int

        init {
            mStartTime = System.currentTimeMillis()
            mTouchSlop = ViewConfiguration.get(mContext).scaledTouchSlop
        }

        private fun distance(startPoint: PointF, nextX: Float, nextY: Float): Float {
            return Math.sqrt(Math.pow(startPoint.x - nextX.toDouble(), 2.0) + Math.pow(startPoint.y - nextY.toDouble(), 2.0)).toFloat()
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mStartTime = System.currentTimeMillis()
                    mStartPoint = PointF(event.rawX, event.rawY)
                    v.systemUiVisibility = STATUS_INVISIBLE
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    // A move that arrives with no recorded press takes the current position as its
                    // starting point, so the slop check measures from here.
                    if (mStartPoint == null) {
                        mStartTime = System.currentTimeMillis()
                        mStartPoint = PointF(event.rawX, event.rawY)
                    }

                    // A drag begins only after the finger has travelled more than the system touch
                    // slop from the start point. Smaller jitter leaves the head where it is and
                    // still allows a tap.
                    if (!mIsMoving && distance(mStartPoint!!, event.rawX, event.rawY) > mTouchSlop) {
                        mIsMoving = true
                        showHangupView()
                    }

                    // Keeps the head centred under the finger. With mHeadSize 150, the integer
                    // half is 75, so a raw x of 400 puts the window's x at 325.
                    if (mIsMoving) {
                        //follow user touch position
                        (v.layoutParams as WindowManager.LayoutParams).x = Math.round(event.rawX - mHeadSize / 2)
                        (v.layoutParams as WindowManager.LayoutParams).y = Math.round(event.rawY - mHeadSize / 2)
                        mWindowManager.updateViewLayout(v, v.layoutParams)

                        //check if user finger is over hangup button
                        val hangupLocation = IntArray(2)
                        // Not null here, because showHangupView ran when mIsMoving turned true and
                        // creates the view if needed.
                        val holder = mHangupView!!.tag as HangupViewHolder
                        holder.hangupIcon.getLocationOnScreen(hangupLocation)
                        holder.updateTouchRegion(hangupLocation, event.rawX, event.rawY)
                    }
                    return true
                }

                // A secondary pointer lifting ends the gesture in the same way as the last finger
                // lifting or a cancel.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {

                    if (mStartPoint == null) {
                        mStartTime = System.currentTimeMillis()
                        mStartPoint = PointF(event.rawX, event.rawY)
                    }

                    //restore system UI visibility
                    v.systemUiVisibility = STATUS_VISIBLE
                    //check if click
                    val isClick = System.currentTimeMillis() - mStartTime < CLICK_TIME
                    // Example: a press at (300, 300) and a release 100 ms later at (320, 310) are
                    // about 22 px apart. That is less than mHeadSize and quicker than CLICK_TIME,
                    // so it counts as a tap.
                    val isTouchInRegion = distance(mStartPoint!!, event.rawX, event.rawY) < mHeadSize
                    mIsMoving = false

                    if (isClick && isTouchInRegion) {
                        // Posting runs the tap handling from the view's message queue after this
                        // touch event has been dispatched.
                        v.post { handleUserTapOnCallHead(v, holder) }
                    }

                    //check if hangup button is active
                    if (mHangupView != null) {
                        val holder = mHangupView!!.tag as HangupViewHolder
                        // The flag is cleared before the hangup, so the reused hangup view is in
                        // the idle state when the next drag starts.
                        if (holder.isTouchingHangupIcon) {
                            (mHangupView!!.tag as HangupViewHolder).isTouchingHangupIcon = false
                            notifyCallHeadHangup(v as ViewGroup)
                        }
                    }
                    // Does nothing when the hangup view was never shown, as happens for a tap
                    // without a drag.
                    hideHangupView()

                    return true
                }
                else -> return false
            }
        }
    }

    /**
     * Sizes and paints are prepared once and reused for every head. The shadow paint blurs outward
     * only, so its halo falls in the mShadowRadius margin around the photo circle.
     */
    init {
        mHeadSize = mContext.resources.getDimensionPixelSize(R.dimen.call_head_size)
        mShadowRadius = mContext.resources.getDimensionPixelSize(R.dimen.spacing_nano)
        mWindowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mLayoutInflater = LayoutInflater.from(mContext)
        mBitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        mBitmapPaint.isDither = false
        mShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mShadowPaint.color = SHADOW_COLOR
        mShadowPaint.maskFilter = BlurMaskFilter(mShadowRadius.toFloat(), BlurMaskFilter.Blur.OUTER)

        // New and updated calls are shown only when overlay drawing is allowed and the
        // UseCallHeads setting is on. Ended calls skip both checks, so their heads are removed
        // even after either one turns off.
        mCallsListener = object : CallsApiAdapter() {
            override fun onCallUpdated(call: CallInfo) {
                if (permissionChecker.specialPermissions.canDrawOverlays() && checkCallHeadsSetting()) {
                    ThreadExecutors.scheduleForegroundWork(Runnable {
                        // An update for a call that has no head, such as one that started while
                        // overlays were not allowed, changes nothing.
                        val holder = mCallHeads.firstOrNull { it.callId == call.callId }
                        if (holder != null) {
                            updateCallHeadView(holder, call)
                        }
                    })
                }
            }

            override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
                // The photo load is disposed at once, before the scheduled removal runs.
                cancelAsyncOperation(endedCall.callId)
                ThreadExecutors.scheduleForegroundWork(Runnable {
                    val holder = mCallHeads.firstOrNull { it.callId == endedCall.callId }
                    if (holder != null) {
                        mCallHeads.remove(holder)
                        mWindowManager.removeView(holder.container)
                    }
                    // The hangup target is taken down only when the last call ends. Ending any
                    // other call leaves it as it was.
                    if (last) {
                        hideHangupView()
                    }
                })
            }

            override fun onNewCall(newCall: CallInfo, first: Boolean) {
                if (permissionChecker.specialPermissions.canDrawOverlays() && checkCallHeadsSetting()) {
                    // The first call of a set resets mShowHeads so that visibility is decided
                    // again. Heads become visible only when the call uses the native dialer UI and
                    // the call activity is not at least started. Otherwise the heads are added
                    // hidden until showCallHeads runs.
                    if (first) {
                        mShowHeads = false
                    }
                    if (!mShowHeads && newCall.isUsingNativeDialerUi && !isCallActivityShowing) {
                        mShowHeads = true
                    }
                    ThreadExecutors.scheduleForegroundWork(Runnable { addCallHead(newCall) })
                }
            }
        }
    }

    /**
     * When the tapped call is on hold and more than one call exists, swap is requested on the
     * phone controller first. The call activity opens in every case.
     */
    internal fun handleUserTapOnCallHead(v: View, holder: CallHeadViewHolder) {
        val call = mPhoneCtrl.getCall(holder.callId)
        if (call != null && mPhoneCtrl.callCount > 1 && call.onHold) {
            mPhoneCtrl.swap()
        }
        showCallActivity(v)
    }

    /**
     * On a Chromebook the UseCallHeads setting is turned off before the listener is registered.
     * checkCallHeadsSetting then returns false, so no heads are created or updated.
     */
    fun start() {
        if (Utils.System.isChromebook(mContext)) {
            mSettings.set(ESetting.UseCallHeads, false)
        }

        Log.i(TAG, "Started CallHeadController")
        mPhoneCtrl.callsApi.addListener(mCallsListener)
    }

    /**
     * Unregisters the listener and disposes pending photo loads. Head windows that are already
     * added stay in place.
     */
    fun shutdown() {
        mPhoneCtrl.callsApi.removeListener(mCallsListener)
        cancelAllAsyncOperations()
        Log.i(TAG, "Destroyed CallHeadController")
    }

    /**
     * Disposes only the first holder with this call id. It does nothing if there is no such holder
     * or no load is pending.
     */
    internal fun cancelAsyncOperation(callId: Int) {
        val holder = mCallHeads.firstOrNull { it.callId == callId }
        holder?.disposable?.dispose()
    }

    private fun cancelAllAsyncOperations() {
        for (holder in mCallHeads) {
            holder.disposable?.dispose()
        }
    }

    /**
     * Does nothing without overlay permission or when the setting is off. Otherwise it marks heads
     * as shown and reveals every existing head.
     */
    fun showCallHeads() {
        Log.d(TAG, "showCallHeads()")
        if (permissionChecker.specialPermissions.canDrawOverlays() && checkCallHeadsSetting()) {
            mShowHeads = true
            for (holder in mCallHeads) {
                holder.container.setVisible(true)
            }
        }
    }

    /**
     * mShowHeads is cleared even without overlay permission, so heads added later start hidden.
     * The existing head views are changed only when overlays are allowed.
     */
    fun hideCallHeads() {
        Log.d(TAG, "hideCallHeads()")

        mShowHeads = false

        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            return
        }

        for (holder in mCallHeads) {
            holder.container.setVisible(false)
        }
    }

    /**
     * The order of checks sets priority. A null or ended call is INVALID first. Conferences are
     * checked before incoming, outgoing and hold. Incoming and outgoing win over hold, and video
     * needs both isVideo and isSendingVideo. For example, a conference on remote hold gives
     * STATE_HELD_CONFERENCE, and a held video call gives STATE_HELD_CALL.
     */
    private fun getCallHeadState(callInfo: CallInfo?): CallHeadState {
        if (callInfo == null || callInfo.state == CallInfo.ECallState.ENDED) {
            return CallHeadState.INVALID
        } else if (callInfo.isConference && (callInfo.isLocalHold || callInfo.isRemoteHold)) {
            return CallHeadState.STATE_HELD_CONFERENCE
        } else if (callInfo.isConference) {
            return CallHeadState.STATE_CONFERENCE
        } else if (callInfo.state == CallInfo.ECallState.INCOMING) {
            return CallHeadState.STATE_INCOMING_CALL
        } else if (callInfo.state == CallInfo.ECallState.OUTGOING) {
            return CallHeadState.STATE_OUTGOING_CALL
        } else if (callInfo.isLocalHold || callInfo.isRemoteHold) {
            return CallHeadState.STATE_HELD_CALL
        } else if (callInfo.isVideo && callInfo.isSendingVideo) {
            return CallHeadState.STATE_VIDEO
        } else {
            return CallHeadState.STATE_IN_CALL
        }
    }

    /**
     * Held calls and held conferences share one badge. INVALID maps to a transparent drawable, so
     * no badge is shown.
     */
    private fun getStatusIcon(state: CallHeadState): Int {
        return when (state) {
            CallHeadState.STATE_IN_CALL -> R.drawable.fab_oncall_notification

            CallHeadState.STATE_CONFERENCE -> R.drawable.fab_conference_notification

            CallHeadState.STATE_HELD_CALL, CallHeadState.STATE_HELD_CONFERENCE -> R.drawable.fab_onhold_notification

            CallHeadState.STATE_VIDEO -> R.drawable.fab_videocall_notification

            CallHeadState.STATE_INCOMING_CALL -> R.drawable.fab_incoming_notification

            CallHeadState.STATE_OUTGOING_CALL -> R.drawable.fab_outgoing_notification

            CallHeadState.INVALID -> R.drawable.transparent
        }
    }

    /**
     * Scales the picture to an mHeadSize square and clips it to a circle inset by mShadowRadius.
     * It then draws a blurred shadow from the circle's alpha and puts the circle on top. With
     * mHeadSize 150 and mShadowRadius 4, the target rectangle is (4, 4, 146, 146), the radius is
     * 71 and the centre is (75, 75).
     */
    private fun prepareCirclePhoto(original: Bitmap): Bitmap {
        return try {
            val source = Bitmap.createScaledBitmap(original, mHeadSize, mHeadSize, false)
            val destination = Bitmap.createBitmap(mHeadSize, mHeadSize, Bitmap.Config.ARGB_8888)
            //create another bitmap for circular photo
            val circleDestination = Bitmap.createBitmap(mHeadSize, mHeadSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(circleDestination)
            val circlePath = Path()
            val fromRect = Rect(0, 0, mHeadSize, mHeadSize)
            val destinationRect = Rect(mShadowRadius, mShadowRadius, mHeadSize - mShadowRadius, mHeadSize - mShadowRadius)
            val radius = destinationRect.width().toFloat() / 2
            circlePath.addCircle(destinationRect.centerX().toFloat(), destinationRect.centerY().toFloat(), radius, Path.Direction.CCW)
            canvas.clipPath(circlePath)
            canvas.drawBitmap(source, fromRect, destinationRect, mBitmapPaint)

            //create shadow
            val shadowSource = circleDestination.extractAlpha()
            val mergeCanvas = Canvas(destination)
            mergeCanvas.drawBitmap(shadowSource, fromRect, fromRect, mShadowPaint)
            mergeCanvas.drawBitmap(circleDestination, fromRect, fromRect, mBitmapPaint)
            destination
        } catch (exception: Exception) {
            CrashInDebug.with(TAG, exception)
            // On any failure, the input bitmap is returned unscaled and uncropped.
            original
        }

    }

    /** Prepares and initializes new call head. */
    private fun createCallHeadView(callInfo: CallInfo): CallHeadViewHolder {
        // The container's view id is set to the call id, which notifyCallHeadHangup reads back to
        // choose the call to hang up. The default avatar, cut to a circle when it is a bitmap, is
        // shown until the contact's photo arrives.
        val itemView = mLayoutInflater.inflate(R.layout.call_head_item, null, false) as ViewGroup
        val holder = CallHeadViewHolder(callInfo.callId, itemView)
        itemView.id = callInfo.callId
        itemView.setOnTouchListener(CallHeadTouchListener(holder))
        holder.statusIcon.setImageResource(getStatusIcon(getCallHeadState(callInfo)))
        itemView.tag = holder

        val drawable = AndroidUtils.getDrawable(mContext, R.drawable.default_avatar)
        if (drawable is BitmapDrawable) {
            holder.mainPhoto.setImageBitmap(prepareCirclePhoto(drawable.bitmap))
        } else {
            holder.mainPhoto.setImageDrawable(drawable)
        }

        // Finds the contact on io, turns it into its photo Maybe, crops the photo on computation
        // and applies it on the main thread. If the photo Maybe completes empty, the default
        // avatar stays. The attached check skips heads whose window is gone.
        holder.disposable = Maybe.fromCallable<Contact> {
            val remoteNumber = callInfo.searchData
            val displayName = if (callInfo.direction == 1) "" else callInfo.remoteDisplayName
            mFindContactByNumberAndName(remoteNumber, displayName)
        }.subscribeOn(Schedulers.io()).flatMap { contact ->
            contact.getPhotoAsMaybe(mContext)
        }.observeOn(Schedulers.computation()).map { bitmap ->
            prepareCirclePhoto(bitmap)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ commonFaceUp ->
            if (holder.container.isAttachedToWindow) {
                holder.mainPhoto.setImageBitmap(commonFaceUp)
                // Re-applying the layout parameters makes the overlay window redraw with the new
                // photo.
                mWindowManager.updateViewLayout(holder.container, holder.container.layoutParams)
            } else {
                Log.e(TAG, "CallHead [" + callInfo + "] not attached to window")

            }
        }, { throwable ->
            Log.e(TAG, "Failed to load call head photo: " + throwable.message)
        })

        return holder
    }

    /**
     * Held states dim the head to 0.8 opacity and all other states make it fully opaque. The
     * previous photo load is cancelled before a new one starts, so only the latest result is
     * applied. Here, errors while setting the photo are caught inside the main-thread callback.
     */
    internal fun updateCallHeadView(holder: CallHeadViewHolder, callInfo: CallInfo) {
        val state = getCallHeadState(callInfo)

        holder.statusIcon.setImageResource(getStatusIcon(state))
        if (state == CallHeadState.STATE_HELD_CALL || state == CallHeadState.STATE_HELD_CONFERENCE) {
            (holder.container.layoutParams as WindowManager.LayoutParams).alpha = ALPHA_DIMMED
        } else {
            (holder.container.layoutParams as WindowManager.LayoutParams).alpha = ALPHA_OPAQUE
        }
        cancelAsyncOperation(callInfo.callId)

        holder.disposable = Maybe.fromCallable<Contact> {
            val remoteNumber = callInfo.searchData
            val displayName = if (callInfo.direction == 1) "" else callInfo.remoteDisplayName
            mFindContactByNumberAndName(remoteNumber, displayName)
        }.subscribeOn(Schedulers.io()).flatMap { contact ->
            contact.getPhotoAsMaybe(mContext)
        }.observeOn(Schedulers.computation()).map { bitmap ->
            prepareCirclePhoto(bitmap)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ commonFaceUp ->
            try {
                if (holder.container.isAttachedToWindow) {
                    holder.mainPhoto.setImageBitmap(commonFaceUp)
                    mWindowManager.updateViewLayout(holder.container, holder.container.layoutParams)
                }
            } catch (throwable: Throwable) {
                CrashInDebug.with(TAG, throwable)
            }

        }, { throwable ->
            Log.e(TAG, "Failed to load call head photo: " + throwable.message)
        })
        // Applies the new alpha to the window right away, without waiting for the photo.
        mWindowManager.updateViewLayout(holder.container, holder.container.layoutParams)
    }

    /**
     * The holder is stored as the view's tag, which is how the touch listener and hideHangupView
     * find it.
     */
    private fun createHangupView(): HangupViewHolder {
        val itemView = mLayoutInflater.inflate(R.layout.call_head_hangup, null, false) as ViewGroup
        val holder = HangupViewHolder(itemView, mHeadSize)
        itemView.tag = holder
        return holder
    }

    /**
     * Builds a non-focusable overlay window of mHeadSize square at the top-start corner, using the
     * overlay type that fits the SDK level. y is fab_margin plus mHeadSize times heads, where
     * heads is 1 for zero or one entries and size + 1 otherwise. With a margin of 16 and a size of
     * 150, one head gives y 166 and two heads give y 466.
     */
    private fun createCallHeadParams(): WindowManager.LayoutParams {
        val result = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)

        result.windowAnimations = android.R.style.Animation_Translucent
        result.gravity = Gravity.TOP or Gravity.START
        result.width = mHeadSize
        result.height = mHeadSize

        val heads = if (mCallHeads.size > 1) 1 + mCallHeads.size else 1

        result.x = mContext.resources.getDimensionPixelSize(R.dimen.fab_margin)
        result.y = result.x + result.height * heads
        return result
    }

    /**
     * Builds a full-width, non-focusable overlay placed at the bottom centre. Its height is 100
     * density-independent pixels, for example 300 px at density 3.
     */
    private fun createHangupViewParams(): WindowManager.LayoutParams {
        val result = WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        result.windowAnimations = android.R.style.Animation_InputMethod
        result.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        val displayMetrics = mContext.resources.displayMetrics
        result.height = Math.round(100 * displayMetrics.density)
        return result
    }

    /**
     * The holder joins mCallHeads before the layout parameters are built, so the size used for
     * placement counts this new head.
     */
    internal fun addCallHead(callInfo: CallInfo) {
        val holder = createCallHeadView(callInfo)
        holder.container.setVisible(mShowHeads)
        mCallHeads.add(holder)
        mWindowManager.addView(holder.container, createCallHeadParams())
    }

    /**
     * Creates the hangup view on first use, then sets its visibility from mShowHeads on every
     * drag. mIsShowingHangup keeps the same view from being added to the window manager a second
     * time.
     */
    private fun showHangupView() {
        if (mHangupView == null) {
            mHangupView = createHangupView().container
            mHangupView!!.layoutParams = createHangupViewParams()
        }

        mHangupView!!.visibility = if (mShowHeads) View.VISIBLE else View.GONE
        if (!mIsShowingHangup) {
            mWindowManager.addView(mHangupView, mHangupView!!.layoutParams)
            mIsShowingHangup = true
        }
    }

    /**
     * The icon is reset to idle before removal, so the next drag starts with the idle image.
     */
    internal fun hideHangupView() {
        if (mIsShowingHangup) {
            (mHangupView!!.tag as HangupViewHolder).hangupIcon.setImageResource(R.drawable.fab_hangup_idle)
            mWindowManager.removeView(mHangupView)
            mIsShowingHangup = false
        }
    }

    /**
     * Looks for a living activity whose simple class name is exactly CallActivity and whose
     * lifecycle is at least STARTED. Such an activity is cast to LifecycleOwner.
     */
    internal val isCallActivityShowing: Boolean
        get() {
            for (activity in BriaGraph.livingActivitiesTracker.getLivingActivities()) {
                if ("CallActivity" == activity.javaClass.simpleName) {
                    val lifecycle = (activity as LifecycleOwner).lifecycle
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Changes the window animation before the hangup, so the later removal in onCallEnded uses it.
     * The view id holds the call id, as set in createCallHeadView.
     */
    private fun notifyCallHeadHangup(callHead: ViewGroup) {
        (callHead.layoutParams as WindowManager.LayoutParams).windowAnimations = android.R.style.Animation_InputMethod
        mWindowManager.updateViewLayout(callHead, callHead.layoutParams)
        mPhoneCtrl.callsApi.hangup(callHead.id)
    }

    internal fun checkCallHeadsSetting(): Boolean {
        return mSettings.getBool(ESetting.UseCallHeads)
    }

    /**
     * Launches through a PendingIntent so the reveal options bundle can be passed. With request
     * code -1 and FLAG_UPDATE_CURRENT, repeated taps reuse one PendingIntent and update its
     * extras. A cancelled PendingIntent is reported through CrashInDebug.
     */
    private fun showCallActivity(v: View) {
        val intent = Intent(mContext, ModuleClassFinder.getInstance().callActivityClass)
        intent.action = "com.lanvino.voip.action.ACTIVE_CALL"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

        val revealBundle = getRevealActivityBundle(v)
        Log.d(TAG, "Call head tapped. Starting call activity.")

        val pendingIntent = PendingIntent.getActivity(mContext, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, revealBundle)
        try {
            pendingIntent.send()
        } catch (e: PendingIntent.CanceledException) {
            CrashInDebug.with(TAG, e)
        }
    }

    /**
     * A null anchor falls back to the focused activity's content view, and the method returns null
     * when there is no such activity or view. The reveal starts from the anchor's full measured
     * bounds.
     */
    private fun getRevealActivityBundle(anchorView: View?): Bundle? {
        var anchorView = anchorView
        if (anchorView == null) {
            val focusedActivity = AbstractActivity.getFocusedActivity() ?: return null
            anchorView = focusedActivity.findViewById<View>(android.R.id.content) ?: return null
        }

        val opts = ActivityOptions.makeClipRevealAnimation(anchorView, 0, 0,
                anchorView.measuredWidth,
                anchorView.measuredHeight)

        return opts?.toBundle()
    }

    enum class CallHeadState {
        INVALID,
        STATE_IN_CALL,
        STATE_INCOMING_CALL,
        STATE_OUTGOING_CALL,
        STATE_HELD_CALL,
        STATE_VIDEO,
        STATE_CONFERENCE,
        STATE_HELD_CONFERENCE
    }

    companion object {
        private val TAG = "CallHeadController"
    }
}
