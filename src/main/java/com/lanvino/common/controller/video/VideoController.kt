package com.lanvino.common.controller.video

import com.counterpath.sdk.android.VideoRenderGLES20
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.Surface
import android.view.SurfaceView
import android.view.WindowManager

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.VideoControllerLicenseSupplier
import com.lanvino.common.modules.android.SmartWatchDetector
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * Video for calls: whether an account may use it, and the video state of each call.
 *
 * Video needs the Video licence feature (asked of the licence controller each time: a refused
 * or missing licence means no video), a camera, and the account's VideoEnabled setting.
 */
class VideoController(
    private val application: Application,
    private val accounts: IAccounts,
    private val phoneCtrl: () -> PhoneController,
    private val permissionChecker: () -> PermissionChecker,
    phoneCtrlObservable: () -> IObservable<IPhoneCtrlObserver>,
    smartWatchDetector: () -> SmartWatchDetector,
) {
    private val observers = SyncObservableDelegate<IVideoCtrlObserver>()
    private val videoData = HashMap<Int, VideoData>()
    private val phoneObservable = phoneCtrlObservable()

    val observable: IObservable<IVideoCtrlObserver> get() = observers

    private val phoneObserver = object : PhoneObserverAdapter() {
        override fun onCallEnded(activeCalls: Int) {
            // Drop the video data of calls that are gone.
            val live = phoneCtrl().callListCopy.map { it.callId }.toSet()
            synchronized(videoData) { videoData.keys.retainAll(live) }
        }
    }

    init {
        phoneObservable.attachWeakObserver(phoneObserver)
        // The wearables are followed from the start, as this controller is.
        smartWatchDetector()
    }

    /** True when calls on [account] may use video (licence, camera and the account's setting). */
    fun isVideoEnabled(account: Account?): Boolean {
        if (account == null) return false
        if (!isVideoLicensed()) return false
        if (!hasCamera()) return false
        return account.getBool(EAccountSetting.VideoEnabled)
    }

    /** The licence alone; a licence controller that refuses or fails means no video. */
    fun isVideoLicensed(): Boolean = try {
        VideoControllerLicenseSupplier.get().checkFeature(EFeature.Video)
    } catch (e: Exception) {
        Log.w(TAG, "Licence check failed: $e")
        false
    }

    /** The video state of call [callId], or null when the call has no video. */
    fun getVideoData(callId: Int): VideoData? = synchronized(videoData) { videoData[callId] }

    /** Starts or updates the video of call [callId] and tells the observers. */
    fun updateVideo(callId: Int, state: VideoData.EVideoState, send: Boolean, receive: Boolean): VideoData {
        val data = synchronized(videoData) { videoData.getOrPut(callId) { VideoData(callId) } }
        data.state = state
        data.sendLocalVideo = send && state != VideoData.EVideoState.Stopped
        data.receiveRemoteVideo = receive && state != VideoData.EVideoState.Stopped
        observers.notifyObservers { it.onVideoStateChanged(state, data) }
        return data
    }

    /** Switches the camera of call [callId] between front and back, if it has two. */
    fun swapCamera(callId: Int): Boolean {
        val data = getVideoData(callId) ?: return false
        if (!isSwapCapturingDeviceSupported()) return false
        data.cameraFacing = if (data.cameraFacing == VideoData.ECameraFacing.Front) VideoData.ECameraFacing.Back
                            else VideoData.ECameraFacing.Front
        observers.notifyObservers { it.onVideoStateChanged(data.state, data) }
        return true
    }

    fun onDeviceRotated(degrees: Int) {
        val orientation = VideoData.EOrientation.fromDegrees(degrees)
        synchronized(videoData) { videoData.values.forEach { it.orientation = orientation } }
        observers.notifyObservers { it.onDeviceOrientationChanged(orientation) }
    }

    /** True when the device has both a front and a back camera. */
    fun isSwapCapturingDeviceSupported(): Boolean {
        val manager = application.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
        return try {
            val facings = manager.cameraIdList.mapNotNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)
            }.toSet()
            facings.contains(CameraCharacteristics.LENS_FACING_FRONT) && facings.contains(CameraCharacteristics.LENS_FACING_BACK)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot list cameras: $e")
            false
        }
    }

    /** The far end's picture is no longer shown: it stops counting as received. */
    fun destroyRemoteVideoSurface() {
        synchronized(videoData) { videoData.values.forEach { it.receiveRemoteVideo = false } }
        remoteSurface = null
    }

    private var captureSurface: SurfaceView? = null
    private var remoteSurface: SurfaceView? = null

    /** The surface the camera picture of this side is drawn on, made on first use. */
    fun getCapturingSurface(): SurfaceView =
        captureSurface ?: VideoRenderGLES20(application).also {
            // The local preview sits over the far end's picture.
            it.setZOrderMediaOverlay(true)
            captureSurface = it
        }

    /** The surface the far end's picture is drawn on, made on first use (again after destroyRemoteVideoSurface). */
    fun getRemoteVideoSurface(): SurfaceView =
        remoteSurface ?: VideoRenderGLES20(application).also { remoteSurface = it }

    /** Whether the camera may be used, as the user last answered (true until asked). */
    @Volatile
    var isCameraPermissionGranted: Boolean = true
        private set

    /**
     * The answer to the camera permission request. Without the camera no call sends video any
     * more, and the observers hear of each call that stopped sending.
     */
    fun cameraPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val index = permissions.indexOf(Manifest.permission.CAMERA)
        if (index < 0 || index >= grantResults.size) return
        isCameraPermissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED
        Log.i(TAG, "Camera permission (request $requestCode) granted: $isCameraPermissionGranted")
        if (isCameraPermissionGranted) return
        val stopped = synchronized(videoData) {
            videoData.values.filter { it.sendLocalVideo }.onEach { it.sendLocalVideo = false }
        }
        stopped.forEach { data -> observers.notifyObservers { it.onVideoStateChanged(data.state, data) } }
    }

    /** Takes the display's present rotation as the orientation of the video (see [onDeviceRotated]). */
    fun setupDeviceOrientation() {
        val windowManager = application.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
        @Suppress("DEPRECATION")
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        onDeviceRotated(degrees)
    }

    fun destroy() {
        phoneObservable.detachObserver(phoneObserver)
        synchronized(videoData) { videoData.clear() }
        captureSurface = null
        remoteSurface = null
    }

    private fun hasCamera(): Boolean =
        application.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    companion object {
        private const val TAG = "VideoController"
    }
}
