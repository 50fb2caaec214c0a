// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: camera capture control.
package com.counterpath.sdk.android;

public final class VideoCaptureAndroid {
    private static volatile boolean deviceInteractive = true;

    private VideoCaptureAndroid() {}

    /** While the device is not interactive the capturer sends no frames. */
    public static void setDeviceInteractive(boolean interactive) { deviceInteractive = interactive; }

    public static boolean isSendingFrames() { return deviceInteractive; }
}
