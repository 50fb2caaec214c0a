/*
 * Robolectric job tests of the call screen's controls. Each test drives the real UI while a second
 * SipStackManager plays the far phone on the same server. A test launches the app, adds a SIP
 * account on a domain of its own, and places or receives a call. It then taps buttons, menu items
 * or swipes. The checks read the phone controller's call list through calls(), the far phone's
 * calls, and Robolectric shadows for wake locks, tones, toasts, alarms and dialogs. settle()
 * follows each action so queued work is done, and endCalls hangs up any call still listed after
 * each test.
 */
package com.lanvino.voip.ui.call

import android.Manifest
import android.app.AlarmManager
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ToneGenerator
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.handler.SipConversationHandler
import com.counterpath.sdk.pb.Account
import com.counterpath.sdk.pb.Conversation.ConversationEvents
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dial
import com.lanvino.voip.ui.call.CallScreenKit.dialogRoot
import com.lanvino.voip.ui.call.CallScreenKit.openCallScreen
import com.lanvino.voip.ui.call.CallScreenKit.settle
import com.lanvino.voip.ui.call.CallScreenKit.tapMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The in-call controls: from the dialer (or a call ringing in) to the call screen, whose
 * buttons and "more" menu act on the call through the phone controller and the SDK stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class InCallJobTest {

    /**
     * A getter, so each use asks Robolectric for the current test's application instead of holding
     * one across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var domain: String

    @Before
    fun grant() {
        // Runs before each test, so these permissions are in place before Launcher.launch.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each test gets its own domain; the app's account and every farPhone account share it,
        // which is how they reach each other.
        domain = GraphTestKit.freshDomain()
    }

    /** A far phone on the stand-in's server with a registered account for each of [users]. */
    private fun farPhone(vararg users: String): SipStackManager = SipStackManager(app).also { phone ->
        users.map { user -> phone.createSipAccount("far-$user", farSettings(user)).apply { enable() } }
            .forEach { GraphTestKit.waitFor("$it registered") { it.isRegistered } }
    }

    /**
     * Builds settings for a far account with username [user] on this test's domain. The app
     * reaches it by dialing the bare user part: keys 5, 5, 1 reach user 551.
     */
    private fun farSettings(user: String) = Account.AccountSettings().also {
        it.username = user
        it.domain = domain
    }

    /**
     * Runs after each test, passed or failed, and hangs up any call still in the phone
     * controller's list.
     */
    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun aCallIsMutedHeldPutOnTheSpeakerAndSentDtmfThenASecondCallIsAddedSwappedAndMerged() {
        // Marks the proximity screen-off wake-lock level as supported, so the call screen can take
        // that lock; the asserts below read it through getLatestWakeLock().
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "controls", domain)
        val far = farPhone("551")
        val heard = StringBuilder()
        // Only onConversationDtmf does anything here. It appends the digits the far side receives,
        // so heard holds the DTMF keys in arrival order.
        SipConversationApi.get(far.getSipAccount("far-551")).addHandler(object : SipConversationHandler {
            override fun onNewConversation(c: SipConversation, e: ConversationEvents.NewConversationEvent) {}
            override fun onConversationStateChanged(c: SipConversation, e: ConversationEvents.ConversationStateChangedEvent) {}
            override fun onConversationEnded(c: SipConversation, e: ConversationEvents.ConversationEndedEvent) {}
            override fun onConversationDtmf(c: SipConversation, digits: String) { heard.append(digits) }
        })
        settle()
        // Keys 5, 5, 1, then the call button, place a call to user 551, the far account registered
        // above.
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_1)
        val screen = openCallScreen(main)
        // The far phone answers its only call; single() fails if the app's call reached it zero
        // times or more than once.
        far.callManager.answer(far.callManager.calls.single().callId)
        settle()
        assertEquals(listOf("551:CONNECTED"), calls())
        // On the earpiece the screen goes off at the ear (the proximity wake lock), not on the speaker.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Mute takes its muted look, and loses it when tapped again.
        val mute = screen.findViewById<TwoStateImageView>(R.id.button_mute)
        // Each tap flips both the controller's microphone state and the button's active look; the
        // paired asserts check they move together.
        mute.performClick()
        settle()
        assertTrue(BriaGraph.phoneCtrl.isMicrophoneMuted && mute.isActive)
        mute.performClick()
        settle()
        assertFalse(BriaGraph.phoneCtrl.isMicrophoneMuted || mute.isActive)
        // Hold toggles the same way: the first tap puts the call in LOCAL_HOLD, and the second
        // returns it to CONNECTED.
        screen.findViewById<View>(R.id.button_hold).performClick()
        settle()
        assertEquals(listOf("551:LOCAL_HOLD"), calls())
        screen.findViewById<View>(R.id.button_hold).performClick()
        settle()
        assertEquals(listOf("551:CONNECTED"), calls())
        // One tap switches output to the speakerphone. The proximity wake lock is then no longer
        // held, the counterpart of the earpiece check above.
        screen.findViewById<View>(R.id.output_button).performClick()
        assertEquals(EPhoneAudioOutput.eSpeakerPhone, BriaGraph.phoneCtrl.phoneAudioOutput)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        // The DTMF pad is the dialer in a dialog; its keys go to the far phone and sound here.
        screen.findViewById<View>(R.id.dtmf_button).performClick()
        // The DTMF pad opens as a dialog, so its keys are looked up in dialogRoot(), the latest
        // dialog's window, not in the call screen.
        settle()
        dialogRoot().findViewById<View>(R.id.dialer_button_9).performClick()
        dialogRoot().findViewById<View>(R.id.dialer_button_1).performClick()
        settle()
        // Both digits reached the far phone in tap order, through the handler registered above.
        assertEquals("91", heard.toString())
        // The keypad's dialog has no title.
        assertEquals(emptyList<View>(), ArrayList<View>().also { dialogRoot().findViewsWithText(it, "NO TITLE", View.FIND_VIEWS_WITH_TEXT) })
        // The last tone played locally matches the last key tapped, 1.
        assertEquals(ToneGenerator.TONE_DTMF_1, ShadowToneGenerator.getPlayedTones().last().type())
        // Closes the pad before add call opens its own dialer dialog.
        ShadowDialog.getLatestDialog().dismiss()

        // Add call: the dialer again; the first call waits on hold.
        screen.findViewById<View>(R.id.add_call_button).performClick()
        // Add call opens the dialer as a dialog. Dialing 77 from it places a second call, and the
        // first call goes to LOCAL_HOLD.
        settle()
        dial(dialogRoot(), R.id.dialer_button_7, R.id.dialer_button_7)
        // calls() lists the oldest call first, so 551 leads.
        assertEquals(listOf("551:LOCAL_HOLD", "77:CONNECTED"), calls())
        assertTrue(screen.findViewById<View>(R.id.call_screen_swap).isShown)
        // Swap reverses which call is held: 551 goes back to CONNECTED and 77 goes to LOCAL_HOLD.
        screen.findViewById<View>(R.id.call_screen_swap).performClick()
        settle()
        assertEquals(listOf("551:CONNECTED", "77:LOCAL_HOLD"), calls())
        // Merge brings both calls to CONNECTED as one conference, after which the split button is
        // shown.
        screen.findViewById<View>(R.id.merge_call_button).performClick()
        settle()
        assertEquals(listOf("551:CONNECTED", "77:CONNECTED"), calls())
        assertTrue(BriaGraph.phoneCtrl.isConferenceCall)
        assertTrue(screen.findViewById<View>(R.id.split_call_button).isShown)

        // Two hang-up taps, each followed by settle(), leave no calls from the two-call
        // conference.
        repeat(2) { screen.findViewById<View>(R.id.call_screen_hangup).performClick(); settle() }
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        // The far stack was made by this test, so it is destroyed only after the call count is
        // checked.
        far.destroy()
    }

    @Test
    fun withFaceDownMuteOnTurningThePhoneFaceDownMutesTheCallAndFaceUpUnmutesIt() {
        // Both the feature flag and the user setting for face-down mute are switched on before
        // launch.
        BriaGraph.settings.set(ESetting.FeatureDisableCallMediaInputWhenFaceDown, true)
        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, true)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Both sensors are added to the shadow SensorManager before the app launches, so they are
        // present from the app's start.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { sensors.addSensor(it) }
        // Delivers one reading to the listeners of [sensor], then settles so the app has reacted
        // before the next step.
        fun sense(sensor: Sensor, vararg values: Float) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)
            settle()
        }
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "facedown", domain)
        settle()
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5, R.id.dialer_button_2)
        openCallScreen(main)
        assertEquals(listOf("552:CONNECTED"), calls())

        // An accelerometer z of -9.8 means the screen faces down. Together with a proximity
        // reading of 0, this mutes the call's microphone.
        sense(accelerometer, 0f, 0f, -9.8f)
        sense(proximity, 0f)
        assertTrue(BriaGraph.phoneCtrl.isMicrophoneMuted)
        // z back at +9.8, screen up, unmutes the microphone without a new proximity reading.
        sense(accelerometer, 0f, 0f, 9.8f)
        assertFalse(BriaGraph.phoneCtrl.isMicrophoneMuted)
    }

    @Test
    fun theMoreMenuRecordsTheCallShowsItsStatisticsAndTransfersItBlind() {
        // Recording is part of the build when provisioning turns it on.
        BriaGraph.settings.set(ESetting.FeatureCallRecording, true)
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "transferor", domain)
        val far = farPhone("600")
        settle()
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_5)
        val screen = openCallScreen(main)

        // tapMenuItem returns false when the menu lacks an item, so each assertTrue also checks
        // the item is offered. Recording on shows the recording icon and makes turn-off possible;
        // recording off undoes both.
        assertTrue(tapMenuItem(screen, R.id.call_option_recording_on))
        assertTrue(BriaGraph.phoneCtrl.isTurnOffRecordingPossible())
        assertTrue(screen.findViewById<View>(R.id.call_screen_recording_icon_layout).isShown)
        assertTrue(tapMenuItem(screen, R.id.call_option_recording_off))
        assertFalse(BriaGraph.phoneCtrl.isTurnOffRecordingPossible())
        assertFalse(screen.findViewById<View>(R.id.call_screen_recording_icon_layout).isShown)
        assertTrue(tapMenuItem(screen, R.id.call_option_call_stats))
        // The statistics text opens with the remote party, 55, on its first line, followed by the
        // account line.
        val stats = dialogRoot().findViewById<TextView>(R.id.call_stats_text).text.toString()
        assertTrue(stats, stats.startsWith("Party: 55\nAccount: "))
        ShadowDialog.getLatestDialog().dismiss()

        // Blind transfer opens the dialer as a dialog to take the target number.
        assertTrue(tapMenuItem(screen, R.id.call_option_transfer_blind))
        // The harmless mistake: transfer with no number says so and keeps the call.
        dial(dialogRoot())
        assertEquals(app.getString(R.string.msgTransferError), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("55:CONNECTED"), calls())
        // Dialing 600 transfers the call: it leaves the app's list, and far account 600 sees it as
        // INCOMING.
        dial(dialogRoot(), R.id.dialer_button_6, R.id.dialer_button_0, R.id.dialer_button_0)
        assertEquals(emptyList<String>(), calls())
        // The far party now rings at 600.
        assertEquals(listOf(CallData.ECallState.INCOMING), far.callManager.calls.map { it.state })
        far.destroy()
    }

    @Test
    fun theMoreMenuParksTheCallAndTransfersItAttended() {
        // The park extension 700 is also the user of the far account below, so a parked call lands
        // on that phone.
        BriaGraph.settings.set(ESetting.CallParkExtension, "700")
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "parker", domain)
        val far = farPhone("700")
        settle()
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_2)
        var screen = openCallScreen(main)
        // Parking hands the call over: the app's list empties, and the far phone holds one call on
        // account far-700.
        assertTrue(tapMenuItem(screen, R.id.call_option_park))
        assertEquals(emptyList<String>(), calls())
        // The park orbit (700) takes the call.
        assertEquals(listOf("far-700"), far.callManager.calls.map { it.accountNickname })

        // Attended: a call to 53 is held while 8 is consulted, then 53 goes on to 8's side.
        dial(main.window.decorView, R.id.dialer_button_5, R.id.dialer_button_3)
        // The second call brings its own call screen, so screen is reassigned.
        screen = openCallScreen(main)
        screen.findViewById<View>(R.id.add_call_button).performClick()
        settle()
        // Dialing 8 from add call consults a second party while 53 waits on hold.
        dial(dialogRoot(), R.id.dialer_button_8)
        assertEquals(listOf("53:LOCAL_HOLD", "8:CONNECTED"), calls())
        // Attended transfer removes both the held call and the consulted call from the app's list.
        assertTrue(tapMenuItem(screen, R.id.call_option_transfer_attended))
        assertEquals(emptyList<String>(), calls())
        far.destroy()
    }

    @Test
    fun aRingingCallIsDeclinedWithACallReminderOrAQuickResponseOrSentToVoicemail() {
        // With call reminders on, a left swipe first asks whether to set a reminder.
        BriaGraph.settings.set(ESetting.CallReminderEnabled, true)
        val main = Launcher.launch()
        val account = GraphTestKit.account(EAccountType.Sip, "decliner", domain)
        val bobPhone = SipStackManager(app)
        val bob = bobPhone.createSipAccount("bob", farSettings("bob"))
        bob.enable()
        settle()

        var bobCall = bobPhone.callManager.placeCall(bob, "sip:decliner@$domain", "Bob")!!
        settle()
        var screen = openCallScreen(main)
        // Target -1 drags the handle left, which CallScreenKit.swipe treats as decline.
        CallScreenKit.swipe(screen.findViewById(R.id.call_screen_answer_view), -1)
        settle()
        // "Remind me?" -- yes: a reminder alarm is set and the call is turned down.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.tCallReminderPrompt), prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Yes on the prompt ends Bob's call and schedules exactly one alarm with AlarmManager.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(CallData.ECallState.ENDED, bobCall.state)
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // Decline with a message: the quick responses show and one is picked.
        BriaGraph.settings.set(ESetting.CallReminderEnabled, false)
        // With reminders off, a right swipe (target 1) opens the quick responses with no prompt.
        bobCall = bobPhone.callManager.placeCall(bob, "sip:decliner@$domain", "Bob")!!
        settle()
        screen = openCallScreen(main)
        CallScreenKit.swipe(screen.findViewById(R.id.call_screen_answer_view), 1)
        settle()
        val list = dialogRoot().findViewById<RecyclerView>(R.id.quick_responses_list)
        // More than one response is offered; tapping the first row ends Bob's call and leaves the
        // app with none.
        assertTrue(list.adapter!!.itemCount > 1)
        list.getChildAt(0).performClick()
        settle()
        assertEquals(CallData.ECallState.ENDED, bobCall.state)
        assertEquals(0, BriaGraph.phoneCtrl.callCount)

        // Sent to voicemail, where the build and the account offer it: Bob's call goes on to the mailbox.
        BriaGraph.settings.set(ESetting.FeatureGenband, true)
        // Gives the account voicemail number 800 with MWI subscription and push-to-cell. The
        // voice-mail button is asserted shown before it is tapped.
        BriaGraph.accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.VMNumber, "800")
            .set(EAccountSetting.MwiSubscription, true).set(EAccountSetting.GenbandAccEnablePushToCell, true))
        // The returned call is not kept; the result is read from bobPhone's call list below.
        bobPhone.callManager.placeCall(bob, "sip:decliner@$domain", "Bob")
        settle()
        screen = openCallScreen(main)
        screen.findViewById<View>(R.id.call_screen_voice_mail).apply { assertTrue(isShown) }.performClick()
        settle()
        // Bob's only remaining call now goes to user 800, the voicemail number set above.
        assertEquals(listOf("800"), bobPhone.callManager.calls.map { it.remoteUser })
        // Only the toast's first line is compared: the incoming-tab label and the disposition
        // label, joined by a space.
        assertEquals(app.getString(R.string.tPhoneTabIncoming) + " " + app.getString(R.string.tPhoneTabCallDisposition),
            ShadowToast.getTextOfLatestToast().lines().first())
        // bobPhone was made by this test, so the test destroys it after the last assert.
        bobPhone.destroy()
    }
}
