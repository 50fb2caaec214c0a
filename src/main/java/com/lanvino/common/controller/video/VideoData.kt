package com.lanvino.common.controller.video

/**
 * The video side of one call: whether video is sent and received, from which camera, and the
 * device orientation the picture is turned by.
 */
class VideoData(val callId: Int) {

    enum class ECameraFacing { Front, Back }

    /** The device orientation, with the turn the captured picture gets. */
    enum class EOrientation(val degrees: Int) {
        Portrait(0),
        Landscape(90),
        ReversePortrait(180),
        ReverseLandscape(270);

        /** The turn in degrees; [mirrored] (a front camera's picture) turns the other way. */
        fun getDegrees(mirrored: Boolean): Int = if (mirrored) (360 - degrees) % 360 else degrees

        companion object {
            /** The orientation nearest to a display rotation of [degrees]. */
            @JvmStatic
            fun fromDegrees(degrees: Int): EOrientation {
                val normalized = ((degrees % 360) + 360) % 360
                return values().minByOrNull { minOf(Math.abs(it.degrees - normalized), 360 - Math.abs(it.degrees - normalized)) }!!
            }
        }
    }

    enum class EVideoState {
        /** No video on the call. */
        Off,
        /** Video offered or being set up. */
        Starting,
        Active,
        /** Video taken down by either end. */
        Stopped
    }

    @Volatile var state: EVideoState = EVideoState.Off
    @Volatile var sendLocalVideo: Boolean = false
    @Volatile var receiveRemoteVideo: Boolean = false
    @Volatile var cameraFacing: ECameraFacing = ECameraFacing.Front
    @Volatile var orientation: EOrientation = EOrientation.Portrait

    override fun toString() = "VideoData[$callId $state send=$sendLocalVideo receive=$receiveRemoteVideo $cameraFacing]"
}
