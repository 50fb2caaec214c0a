/*
 * Drives the dialer under Robolectric to check voicemail handling for the primary account. One
 * test launches the main screen and makes a SIP account with no voicemail number primary,
 * expecting a dialog and no dial. It then makes primary an account with number 8000 and checks
 * that the voicemail button fills the dialer and long-press 1 places a call. Finally it pushes a
 * message-waiting event through the SDK's MWI object and reads the notification and the account
 * badge. After each UI step, idle() runs pending work before the next assertion reads state.
 */
package com.lanvino.voip.ui.main.dialer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.EditText
import com.counterpath.sdk.SipMwiApi
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The dialer's voicemail button and long-press 1, and the message-waiting count. */
@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
    /**
     * Robolectric's application, used to reach the shadow of the system NotificationManager.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Three rounds of waiting for queued registration work, running the main looper and sleeping
     * 100 ms, so that work posted by one round still runs before the caller asserts.
     */
    private fun idle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    /** [user]'s SIP account, with voicemail number [voicemail], made the primary one. */
    private fun primaryAccount(user: String, voicemail: String): Account {
        // Built from the generic SIP template; the domain is fixed, so accounts differ only by
        // user name. The !! fails the test at once if creation gives no account.
        val account = BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user); set(EAccountSetting.Domain, "vm.test"); set(EAccountSetting.Enabled, true)
            set(EAccountSetting.VMNumber, voicemail)
        }).account!!
        // The dialer's voicemail button and long-press 1 read the primary account; idle() lets
        // registration settle before the caller clicks.
        BriaGraph.accounts.setPrimaryAccount(account)
        idle()
        return account
    }

    /**
     * One flow (the graph lives once per test JVM): an account without a voicemail number is told
     * so; with one, the voicemail button puts it in the dialer; the message-waiting count shows as
     * a notification and as the account's badge.
     */
    @Test
    fun voicemailNumberIsDialledAndMessageWaitingShows() {
        val main = Launcher.launch()
        primaryAccount("nomail", "")
        val vmButton = main.findViewById<android.view.View>(R.id.dialer_button_vm)
        val box = main.findViewById<EditText>(R.id.dialer_edit)
        vmButton.performClick()
        idle()
        // The latest dialog is the one the voicemail button opened, and its standard message view
        // holds the text.
        val message = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message)
        assertEquals("No voicemail number is set for this account.", message.text.toString())
        // Dismissed so that the later lookup of a showing latest dialog does not find this one.
        ShadowDialog.getLatestDialog().dismiss()
        main.findViewById<android.view.View>(R.id.dialer_button_1).performLongClick()
        idle()
        assertEquals("", box.text.toString())
        assertEquals(0, BriaGraph.phoneCtrl.callCount)

        // The dialer is not relaunched, so the same button and box views are reused for the new
        // primary account.
        val vera = primaryAccount("vera", "8000")
        vmButton.performClick()
        idle()
        // Only digits are compared, so formatting characters in the box do not matter.
        assertEquals("8000", box.text.filter { it.isDigit() }.toString())
        // long-press 1 calls the voicemail number at once
        main.findViewById<android.view.View>(R.id.dialer_button_1).performLongClick()
        idle()
        assertEquals("8000", BriaGraph.phoneCtrl.callListCopy.single().remoteUser)
        BriaGraph.phoneCtrl.callsApi.hangup(BriaGraph.phoneCtrl.callListCopy.single().callId)
        idle()

        // The assertion message prints the SDK account, its state and the subscription flag, for
        // when the subscription has not happened.
        val mailbox = SipMwiApi.get(vera.sdkSipAccount)
        assertTrue("${vera.sdkSipAccount} ${vera.state} subscribed: ${mailbox.isSubscribed}", mailbox.isSubscribed)
        // 12 is the count that the notification title is then expected to show.
        mailbox.messageWaiting(true, 12, 1)
        idle()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // single() fails if the voicemail channel holds no notification or more than one.
        val vm = manager.allNotifications.single { it.channelId == "voicemail_channel_id" }
        assertEquals("12 new voicemail messages", vm.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        main.findViewById<android.view.View>(R.id.dialer_account_icon_container).performClick()
        idle()
        // the account chooser shows over the dialer, as a screen or a dialog
        val badges = ArrayList<android.view.View>()
        // Both the activity window and, if showing, the latest dialog's window are searched; a
        // count of 12 is expected to appear as "9+".
        listOfNotNull(main.window, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window).forEach {
            it.decorView.findViewsWithText(badges, "9+", android.view.View.FIND_VIEWS_WITH_TEXT)
        }
        assertTrue(Launcher.visibleTexts(main).toString(), badges.any { it.isShown })

        // Clearing the waiting flag must remove the notification; waitFor polls until it is gone.
        mailbox.messageWaiting(false, 0, 13)
        com.lanvino.common.modules.GraphTestKit.waitFor("the voicemail notification gone") {
            manager.allNotifications.none { it.channelId == "voicemail_channel_id" }
        }
    }
}
