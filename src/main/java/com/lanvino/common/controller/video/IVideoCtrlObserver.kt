package com.lanvino.common.controller.video

/** Told by [VideoController] of video changes. */
interface IVideoCtrlObserver {
    fun onVideoStateChanged(newState: VideoData.EVideoState, videoData: VideoData)

    fun onDeviceOrientationChanged(orientation: VideoData.EOrientation)

    /** Cameras were added or removed. */
    fun onCaptureDevicesListUpdated()
}
