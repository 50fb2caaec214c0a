/*
 * Reports whether a runtime permission is granted via PermissionHandler, and checks overlay
 * drawing through an inner class sharing the context.
 */
package com.lanvino.common.permission

import android.content.Context
import android.provider.Settings

class PermissionChecker(private val context: Context) {

    fun isPermissionGranted(permission: String): Boolean =
        PermissionHandler.checkPermission(context, permission)

    val specialPermissions = SpecialPermissions()

    inner class SpecialPermissions {

        fun canDrawOverlays() = Settings.canDrawOverlays(context)
    }
}
