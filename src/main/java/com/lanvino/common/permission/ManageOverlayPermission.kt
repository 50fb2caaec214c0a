@file:JvmName("ManageOverlayPermission")

package com.lanvino.common.permission

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.lanvino.common.util.Log

/**
 * Opens the system page where the user lets this app draw over other apps; the result comes back
 * to onActivityResult with the request code.
 */
fun Activity.showManageOverlayPermissionActivity(requestCode: Int) {
    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
    try {
        startActivityForResult(intent, requestCode)
    } catch (e: ActivityNotFoundException) {
        Log.w("ManageOverlayPermission", "No overlay permission page on this device", e)
        startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), requestCode)
    }
}

@JvmName("showManageOverlayPermissionActivityFor")
fun showManageOverlayPermissionActivity(activity: Activity, requestCode: Int) =
        activity.showManageOverlayPermissionActivity(requestCode)
