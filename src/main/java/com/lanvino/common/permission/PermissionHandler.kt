package com.lanvino.common.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * Runtime permission checks, and the memory of which permissions the user refused for good
 * ("never ask again").
 */
object PermissionHandler {
    private const val PREFS = "permission_handler"

    /** Permissions that Android grants and revokes together. */
    private val groups: List<Set<String>> = listOf(
            setOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
            setOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            setOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE),
            setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))

    @JvmStatic
    fun checkPermission(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The permissions of the set that are not granted yet. */
    @JvmStatic
    fun checkMultiplePermissions(context: Context, permissions: Set<String>): Set<String> =
            permissions.filterTo(LinkedHashSet()) { !checkPermission(context, it) }

    /** Whether every permission of the permission's group (or the permission alone) is granted. */
    @JvmStatic
    fun checkPermissionForGroup(context: Context, permission: String): Boolean =
            groupOf(permission).all { checkPermission(context, it) }

    /**
     * Records whether the user refused the permission for good. The microphone keeps its answer
     * in the MicrophonePermissionNeverShow setting the wizard reads; other permissions in the
     * app's own preferences.
     */
    @JvmStatic
    fun savePermissionSetting(context: Context, permission: String, neverAsk: Boolean, settings: Settings) {
        if (permission == Manifest.permission.RECORD_AUDIO) {
            settings.set(ESetting.MicrophonePermissionNeverShow, neverAsk)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(permission, neverAsk).apply()
    }

    /**
     * True when the permission is refused and Android will not show its prompt again: it is not
     * granted, the app asked before (recorded by [markRequested]) and no rationale is offered
     * any more. A permission never asked for is not "never ask".
     */
    @JvmStatic
    fun isPermissionNeverAskChecked(activity: Activity, permission: String): Boolean {
        if (checkPermission(activity, permission)) return false
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(permission, false)) return true
        return prefs.getBoolean(requestedKey(permission), false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /** Notes that the app asked for the permissions, so a later silent refusal means "never ask". */
    @JvmStatic
    fun markRequested(context: Context, permissions: Array<out String>) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        permissions.forEach { editor.putBoolean(requestedKey(it), true) }
        editor.apply()
    }

    private fun requestedKey(permission: String) = "requested:$permission"

    private fun groupOf(permission: String): Set<String> =
            groups.firstOrNull { permission in it } ?: setOf(permission)
}
