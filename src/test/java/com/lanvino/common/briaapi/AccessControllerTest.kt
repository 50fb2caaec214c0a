/*
 * Checks AccessController's allow and deny decisions for API users, using real Settings and a
 * notification helper under Robolectric. The shadow NotificationManager lets the tests see the
 * permission request the controller posts and press its actions.
 */
package com.lanvino.common.briaapi

import android.app.NotificationManager
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.briaapi.security.ApiAccessControl
import com.lanvino.common.briaapi.security.WebSocketApiUser
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.notification.NotificationBriaApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)
    private val notifications = NotificationBriaApi(app, NotificationManagerCompat.from(app), settings)
    /**
     * The answers change after later settings.set calls, as the asserts below show, so the
     * settings are read on each call.
     */
    private val access = AccessController(notifications, settings)
    private val shown = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun provisionedWhitelistOverridesTheUsersChoice() {
        settings.set(ESetting.ProvisionedWebSocketApiUserList, listOf(WebSocketApiUser("corp", true)))
        settings.set(ESetting.ApiAccessControl, ApiAccessControl.AllowAlways)
        settings.set(ESetting.AllowOnlyWhitelistedUsers, true)
        // With AllowOnlyWhitelistedUsers on, the provisioned list decides even though
        // ApiAccessControl is AllowAlways: corp passes and other does not.
        assertTrue(access.isAllowed("corp"))
        assertFalse(access.isAllowed("other"))

        settings.set(ESetting.AllowOnlyWhitelistedUsers, false)
        // Once the whitelist restriction is off, AllowAlways admits anyone. DenyAlways then
        // refuses even the listed corp.
        assertTrue(access.isAllowed("other"))
        settings.set(ESetting.ApiAccessControl, ApiAccessControl.DenyAlways)
        assertFalse(access.isAllowed("corp"))
    }

    @Test
    fun agentDeclinedInTheNotificationStaysDeniedWithoutBeingAskedAgain() {
        assertFalse(access.isAllowed("app"))
        // The second request for the same agent posts no second notification, since single() below
        // fails on more than one.
        assertFalse(access.isAllowed("app"))
        val asking = shown.allNotifications.single()
        // Accept comes first, then Decline.
        notifications.handleAction(shadowOf(asking.actions[1].actionIntent).savedIntent)
        // Declining removes the request notification.
        assertEquals(0, shown.size())

        // A declined agent is refused straight away, and no new request is posted.
        assertFalse(access.isAllowed("app"))
        assertEquals(0, shown.size())
    }
}
