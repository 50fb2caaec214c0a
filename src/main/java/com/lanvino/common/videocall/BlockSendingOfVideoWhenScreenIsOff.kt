package com.lanvino.common.videocall

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.lanvino.common.util.Log
import com.counterpath.sdk.android.VideoCaptureAndroid

/**
 * Tells the SDK whether the device is interactive, so that the resumption/starting of video
 * is blocked in the SDK while the screen is off.
 */
class BlockSendingOfVideoWhenScreenIsOff(private val application: Application) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val isInteractive = when {
                intent?.action == Intent.ACTION_SCREEN_OFF -> false
                intent?.action == Intent.ACTION_SCREEN_ON -> true
                else -> null
            }
            Log.d("BlockSendingOfVideoWhenScreenIsOff", "Screen state changed, is device interactive: $isInteractive")
            // Actions other than screen on/off give null and leave the SDK state unchanged.
            isInteractive?.let { handleChange(it) }
        }
    }

    init {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        // Registration happens on construction, so the receiver is already live before start().
        // shutdown() must then be called exactly once, because Android throws if an unregistered
        // receiver is removed again.
        application.registerReceiver(receiver, filter)
    }

    fun shutdown() {
        application.unregisterReceiver(receiver)
    }

    private fun handleChange(isInteractive: Boolean) {
        VideoCaptureAndroid.setDeviceInteractive(isInteractive)
    }

    fun start() {
        // NOP - all work done in the constructor.
    }

}
