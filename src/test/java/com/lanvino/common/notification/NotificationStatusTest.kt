/*
 * Checks the text of the ControllersService foreground notification as SIP accounts are added and
 * removed. It goes from logged out with no accounts, to registration failed when the primary
 * account fails, to partial with one failing and one registered, to single and then multiple once
 * only registered accounts remain. Finally the foreground is stopped when the status setting is
 * turned off. settle runs after every account change so that each assertion sees the registration
 * result.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The foreground status of the started app's service, as its accounts register with the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationStatusTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Three rounds of draining queued registration work and idling the main looper let both the
     * registration outcome and the notification update it triggers land before the next assertion.
     */
    private fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun addAccount(user: String, domain: String): Account {
        val template = AccountTemplate(user, BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, domain)
            set(EAccountSetting.Enabled, true)
        }
        // settle runs before returning, so a caller's assertion sees this account's registration
        // outcome.
        return BriaGraph.accounts.createAccount(template).account!!.also { settle() }
    }

    @Test
    fun statusFollowsEachAccountsRegistrationUntilSwitchedOff() {
        Launcher.launch()
        // The !! fails the test at once if launching left no running service.
        val service = ControllersService.get()!!
        settle()
        // Rereads the last notification passed to startForeground on each call, so it follows
        // later updates.
        fun shown() = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals(app.getString(R.string.tLoggedOut), shown())

        // The stand-in's server refuses an account without a domain: the first (primary) one fails.
        val failing = addAccount("carol", "")
        assertEquals(app.getString(R.string.tAccountRegistrationFailed), shown())
        addAccount("alice", "status.test")
        assertEquals(app.getString(R.string.tPartialLoggedIn), shown())
        // Removing the failing account leaves only alice registered, so partial turns into single.
        BriaGraph.accounts.deleteAccount(failing)
        settle()
        assertEquals(app.getString(R.string.tSingleLoggedIn), shown())
        addAccount("bob", "status.test")
        assertEquals(app.getString(R.string.tMultipleLoggedIn), shown())

        BriaGraph.settings.set(ESetting.NotificationsStatusEnabled, false)
        settle()
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
