package com.lanvino.common.briaapi

import com.lanvino.common.briaapi.security.ApiAccessControl
import com.lanvino.common.briaapi.security.WebSocketApiUser
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

/**
 * Allows or denies access based on the users app preferences and shows notifications if required.
 */

class AccessController(
    private val notifications: NotificationBriaApi,
    private val settings: Settings
) : AccessListener {

    private val TAG: String = "SecurityController"

    private val pending = mutableListOf<String>()

    init {
        notifications.attachListener(this)
    }

    /**
     * Determines whether [userAgent] is allowed to open a web socket connection to the app or not.
     * When access permission is requested, an unknown agent is denied until the user
     * responds to the notification.
     * @param userAgent a string that identifies the connecting application
     */

    @Synchronized
    fun isAllowed(userAgent: String) : Boolean {
        if (settings.getBool(ESetting.AllowOnlyWhitelistedUsers)) {
            return getProvisionedUserList(settings).find {
                it.application == userAgent
            }?.allowed == true
        }

        return when (settings.getEnum(ESetting.ApiAccessControl, ApiAccessControl::class.java)) {
            ApiAccessControl.AllowAlways -> {
                Log.d(TAG, "Case AllowAlways allowing connection")
                true
            }
            ApiAccessControl.DenyAlways -> {
                Log.d(TAG, "Case DenyAlways denying connection")
                false
            }
            ApiAccessControl.RequestAccessPermission -> {

                //already in the list of pending request show no more notifications
                if (pending.contains(userAgent)) return false

                //check local and provisioned user lists
                val blackList = getMergedUserList(settings)
                val user = blackList.find {
                    it.application == userAgent
                }

                //user unknown so we must wait for a response
                if (user == null) {
                    pending.add(userAgent)
                    //show notification - and wait for response
                    notifications.showNotification(userAgent)
                    return false
                }

                return user.allowed
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    @Synchronized
    override fun onAllowed(userAgent: String) {
        if (!pending.contains(userAgent)) {
            CrashInDebug.with(TAG, "Access allowed but agent is not in pending list")
            return
        }
        pending.remove(userAgent)
        val localUserList = getLocalUserList(settings).toMutableList()
        localUserList.add(
            WebSocketApiUser(
                application = userAgent,
                allowed = true))

        settings.set(ESetting.LocalWebSocketApiUserList, localUserList)
    }

    @Synchronized
    override fun onDeclined(userAgent: String) {
        if (!pending.contains(userAgent)) {
            CrashInDebug.with(TAG, "Access allowed but agent is not in pending list")
            return
        }
        pending.remove(userAgent)
        val localUserList = getLocalUserList(settings).toMutableList()
        localUserList.add(
            WebSocketApiUser(
                application = userAgent,
                allowed = false))
        settings.set(ESetting.LocalWebSocketApiUserList, localUserList)
    }

    private fun getLocalUserList(settings: Settings): List<WebSocketApiUser> {
        return settings.getList(ESetting.LocalWebSocketApiUserList, WebSocketApiUser::class.java)
    }

    private fun getProvisionedUserList(settings: Settings): List<WebSocketApiUser> {
        return settings.getList(ESetting.ProvisionedWebSocketApiUserList, WebSocketApiUser::class.java)
    }

    private fun getMergedUserList(settings: Settings): List<WebSocketApiUser> {
        return listOf(getLocalUserList(settings), getProvisionedUserList(settings)).flatten()
    }
}
