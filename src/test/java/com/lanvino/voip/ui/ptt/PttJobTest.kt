/*
 * Robolectric tests of push-to-talk from the login screen on. loggedIn stores a PTT user on a
 * local provisioning server and logs in through the UI. It then waits until provisioning reports
 * LoggedIn and BriaGraph.pttService has started. Far builds a second PTT service through the SDK
 * API on the same unicast port and can place calls; it records each caller and accepts every
 * incoming call. holdToTalk presses the talk button and polls talking, read from the current PTT
 * conversation session, until the state flips each way. The tests then drive taps, menus and
 * system broadcasts and check the PTT screen, mute state, audio route, notification, call head and
 * login state.
 */
package com.lanvino.voip.ui.ptt

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.counterpath.sdk.CpPushToTalk
import com.counterpath.sdk.CpPushToTalkApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.CpPushToTalkHandler
import com.counterpath.sdk.pb.PushToTalk
import com.counterpath.sdk.pb.nano.Pushtotalk
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.notification.NotificationTag
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import standin.servers.ProvisioningServerStandIn

/**
 * Push-to-talk from the start: a user provisioned with PTT on logs in; channels and one-to-one
 * sessions go through the SDK stand-in's push-to-talk service, to other users' PTT services on
 * the same local network.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PttJobTest {
    /**
     * A new server per test instance; stop() shuts it down after each test.
     */
    private val server = ProvisioningServerStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The SIP domain for the provisioned account, also used in the far users' identities.
     */
    private val domain = GraphTestKit.freshDomain()
    /** A local network of this test's own (the SDK stand-in's server outlives each test's services). */
    private val port = 40000 + (System.nanoTime() % 20000).toInt()

    @After
    fun stop() = server.stop()

    /**
     * Replaces the active network with a connected one of the given type, such as TYPE_WIFI or
     * TYPE_MOBILE. Later calls replace it again.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    /** A user provisioned with PTT on (calls off when [pttOnly]) logged in: the app on its first screen. */
    private fun loggedIn(pttOnly: Boolean = true): Activity {
        // Provisioned values are all strings. AllowVoipCalls is the negation of pttOnly, so the
        // default gives "false". The channels are a JSON array with ops as the default. The
        // unicast port is this test's port, so the app and every Far share one network.
        server.keep("pat", "pw", mapOf("FeaturePushToTalk" to "true", "PushToTalkEnabled" to "true", "AllowVoipCalls" to "${!pttOnly}",
            "PttChannels" to "[\"ops\",\"sales\"]", "PttDefaultChannel" to "ops", "PttUnicastPort" to port.toString()),
            mapOf("Sip" to mapOf("UserName" to "pat", "Domain" to domain, "Enabled" to "true")))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        // Channels on the local network need Wi-Fi.
        network(ConnectivityManager.TYPE_WIFI)
        val front = Launcher.launch()
        front.findViewById<EditText>(R.id.login_screen_username).setText("pat")
        front.findViewById<EditText>(R.id.login_screen_password).setText("pw")
        front.findViewById<EditText>(R.id.login_screen_server).setText(server.url)
        front.findViewById<View>(R.id.login_screen_log_in).performClick()
        // Polls until provisioning reports LoggedIn; only then is the next activity followed.
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        // The first follow leaves the login screen. The second, after the PTT service has started
        // and 500 ms of settling, returns whatever screen the app shows with PTT up.
        val main = Launcher.follow(front)
        GraphTestKit.waitFor("PTT service") { BriaGraph.pttService.serviceStarted }
        return Launcher.follow(main, settleMs = 500)
    }

    /** Another user's PTT service on this test's network, listening on [channels]; it takes every call. */
    private class Far(user: String, port: Int, vararg channels: String) : CpPushToTalkHandler() {
        /**
         * Each Far has its own phone object and API and registers itself as the handler before its
         * service is created.
         */
        val api: CpPushToTalkApi = CpPushToTalkApi.get(SipPhoneAndroid(RuntimeEnvironment.getApplication())).also { it.addHandler(this) }
        val service = api.createPttService()
        /**
         * A copy-on-write list lets the test read callers while the handler appends to it.
         */
        val callers = CopyOnWriteArrayList<String>()

        init {
            // The service gets this test's port and one identity. The display name is the part
            // before @ with its first letter upper-cased, e.g. "kim@d" gives "Kim".
            api.configureService(service, PushToTalk.PushToTalkServiceSettings().apply {
                unicastPort = port
                addLocalIdentities(PushToTalk.PttIdentity().apply { userName = user; displayName = user.substringBefore('@').replaceFirstChar(Char::uppercase) })
            })
            api.setChannelSubscriptions(service, channels.toList())
            api.startService(service)
            // Idling the main looper runs work posted by startService before the constructor
            // returns.
            shadowOf(Looper.getMainLooper()).idle()
        }

        override fun onPttIncomingCall(session: CpPushToTalk, event: PushToTalk.PushToTalkEvents.PttIncomingCallEvent) {
            callers.add(event.callerIdentity.userName)
            session.accept()
        }

        /**
         * The channel defaults to "", so passing only who makes a one-to-one call to that
         * identity.
         */
        fun call(channel: String = "", who: String? = null): CpPushToTalk = api.createPttSession(service).apply {
            setChannel(channel)
            who?.let { addRecipient(Pushtotalk.PttIdentity().apply { userName = it }) }
            start()
        }
    }

    /**
     * A getter, read afresh each time: blockingFirst takes the session observable's first value
     * and asks whether the local user is talking.
     */
    private val talking get() = BriaGraph.pttConversations.sessionObservable.blockingFirst().isLocalUserTalking()

    /** Holds the PTT screen's talk button until talking, then lets it go. */
    private fun holdToTalk(screen: Activity, whileTalking: () -> Unit = {}) {
        val talk = screen.findViewById<View>(R.id.ptt_coordinator_mic_button)
        // Each touch event has zero times and coordinates; only the action differs between press
        // and release.
        fun press(action: Int) = talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        press(MotionEvent.ACTION_DOWN)
        GraphTestKit.waitFor("talking") { talking }
        // whileTalking runs while the button is still held, so its checks see the talking state.
        whileTalking()
        press(MotionEvent.ACTION_UP)
        GraphTestKit.waitFor("released") { !talking }
    }

    @Test
    fun provisionedPttOnlyUserSeesTheChannelsAndTalksOnOne() {
        var front = loggedIn()
        assertTrue(Launcher.visibleTexts(front).toString() + front, Launcher.visibleTexts(front).contains("ops"))
        // The default channel, tapped, opens the PTT screen; the talk button is held, then let go.
        Ui.tap(front, "ops")
        front = Launcher.follow(front, settleMs = 1000)
        assertTrue(front is PttActivity)
        // While held, the screen must show the speak-now text; after release, the press-and-hold
        // hint.
        holdToTalk(front) { assertTrue(Launcher.visibleTexts(front).contains(app.getString(R.string.tPttSpeakNow))) }
        assertTrue(Launcher.visibleTexts(front).contains(app.getString(R.string.tPttPressAndHoldToTalk)))
    }

    @Test
    fun anotherUsersTalkOnASubscribedChannelOpensThePttScreen() {
        val front = loggedIn()
        // A far user subscribed to ops talks on ops. The app's service, provisioned with ops, is
        // rung, and its PttActivity must come to the front.
        Far("kim", port, "ops").call("ops")
        val screen = Launcher.follow(front, settleMs = 1000)
        assertTrue(screen is PttActivity)
        assertTrue(Launcher.visibleTexts(screen).toString(), Launcher.visibleTexts(screen).contains("ops"))
    }

    @Test
    fun aPersonWhoTalkedToTheUserIsTalkedBackToFromTheCallLog() {
        // pttOnly = false provisions AllowVoipCalls as "true".
        val main = loggedIn(pttOnly = false)
        // kim talks to pat alone; the PTT screen opens for it and the call log keeps it.
        val kim = Far("kim@$domain", port)
        val session = kim.call(who = "pat@$domain")
        assertTrue(Launcher.follow(main, settleMs = 1000) is PttActivity)
        session.end()
        // The session is ended and the looper idled before History is opened.
        shadowOf(Looper.getMainLooper()).idle()

        Ui.described(main, "History").performClick()
        Ui.waitFor("kim's entry", main) { Ui.texts(main).any { "kim" in it } }
        // The row is the call-log group card holding a TextView whose text contains the far user's
        // name; first() throws if there is none.
        val row = Ui.views(main.window.decorView).first { it.id == R.id.calllog_list_item_group_card && Ui.views(it).any { v -> v is android.widget.TextView && "kim" in v.text } }
        // The row's call button must open the PTT screen for this entry.
        row.findViewById<View>(R.id.calllog_list_item_group_call_button).performClick()
        val screen = Launcher.follow(main, settleMs = 1000)
        assertTrue(screen is PttActivity)
        // Held, the talk reaches kim alone, from pat.
        // (The caller is named by the first of pat's PTT identities; an earlier test's account may come first.)
        holdToTalk(screen) { assertTrue(kim.callers.toString(), kim.callers.any { it.startsWith("pat@") }) }
    }

    @Test
    fun mutedForAnHourFromTheMenuAnotherUsersTalkIsSilencedUntilUnmuted() {
        val front = loggedIn()
        Ui.menu(front, R.id.mi_ptt_only_mute_ptt)
        Ui.tap(front, app.getString(R.string.tPttMuteFor1Hour))
        val left = BriaGraph.settings.getLong(ESetting.PttMuteUntil) - System.currentTimeMillis()
        // One hour is 3,600,000 ms ahead. The range allows up to 100 s to pass between the tap and
        // this read.
        assertTrue("$left ms", left in 3_500_000..3_600_000)
        // kim talks on "ops": the PTT screen opens, its sound muted.
        Far("kim", port, "ops").call("ops")
        val screen = Launcher.follow(front, settleMs = 1000)
        assertTrue(screen is PttActivity)
        val audio = app.getSystemService(AudioManager::class.java)
        // Muted talk shows as a muted voice-call stream.
        Ui.waitFor("silenced") { audio.isStreamMute(AudioManager.STREAM_VOICE_CALL) }
        // The PTT screen's mute button unmutes at once.
        screen.findViewById<View>(R.id.ptt_coordinator_mute).performClick()
        Ui.waitFor("sound back") { !audio.isStreamMute(AudioManager.STREAM_VOICE_CALL) }
        assertFalse(BriaGraph.pttMute.isMuted())
    }

    @Test
    fun holdingToTalkWhileMutedUnmutes() {
        val front = loggedIn()
        Ui.tap(front, "ops")
        val screen = Launcher.follow(front, settleMs = 1000)
        // The screen's mute button here offers durations; choosing 15 minutes must leave PTT
        // muted.
        screen.findViewById<View>(R.id.ptt_coordinator_mute).performClick()
        Ui.settle()
        Ui.tap(screen, app.getString(R.string.tPttMuteFor15Minutes))
        assertTrue(BriaGraph.pttMute.isMuted())
        holdToTalk(screen)
        // Pressing to talk must have cleared the mute.
        assertFalse(BriaGraph.pttMute.isMuted())
    }

    @Test
    fun theAudioDeviceChosenOnThePttScreenCarriesTheTalk() {
        // A wired headset is plugged in besides the speaker.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        // The headset list is set before login, so the PTT screen's audio settings must offer
        // Headset as well as Speaker.
        val front = loggedIn()
        Ui.tap(front, "ops")
        val screen = Launcher.follow(front, settleMs = 1000)
        screen.findViewById<View>(R.id.ptt_coordinator_settings).performClick()
        Ui.settle()
        assertTrue(Ui.texts(screen).toString(), Ui.texts(screen).containsAll(listOf("Headset", "Speaker")))
        Ui.tap(screen, "Headset")
        // The chosen device is resolved as soon as it is tapped. The phone's audio output is
        // awaited only while talking, inside holdToTalk.
        assertEquals(EPhoneAudioOutput.eWiredHeadset, BriaGraph.pttAudioDevice.resolvedAudioDevice)
        holdToTalk(screen) { Ui.waitFor("the headset") { BriaGraph.phoneCtrl.phoneAudioOutput == EPhoneAudioOutput.eWiredHeadset } }
    }

    @Test
    fun theHardwarePttKeyTalksOnTheDefaultChannel() {
        val front = loggedIn()
        val kim = Far("kim", port, "ops")
        // Sends the hardware PTT key broadcast: state 1 is press, 0 is release.
        fun key(state: Int) = app.sendBroadcast(Intent("com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE").putExtra("audioPTTState", state))
        key(1)
        GraphTestKit.waitFor("talking") { talking }
        assertTrue(Launcher.follow(front, settleMs = 1000) is PttActivity)
        // single() proves exactly one incoming call reached the far user, from the logged-in
        // user's identity.
        assertTrue(kim.callers.toString(), kim.callers.single().startsWith("pat@"))
        key(0)
        GraphTestKit.waitFor("released") { !talking }
    }

    @Test
    fun inTheBackgroundAnotherUsersTalkShowsThePttNotification() {
        loggedIn()
        // Screen off first, so the incoming talk must be shown as the PTT notification with tag
        // PTT and id 1.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Far("kim", port, "ops").call("ops")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        GraphTestKit.waitFor("the notification") { notifications.getNotification(NotificationTag.PTT, 1) != null }
        assertEquals(app.getString(R.string.tPushToTalk), shadowOf(notifications.getNotification(NotificationTag.PTT, 1)).contentTitle)
    }

    @Test
    fun thePttScreenMinimisedLeavesTheCallHeadOverOtherApps() {
        // Overlays are allowed before login; call heads are turned on after it.
        ShadowSettings.setCanDrawOverlays(true)
        val front = loggedIn()
        BriaGraph.settings.set(ESetting.UseCallHeads, true)
        Far("kim", port, "ops").call("ops")
        val screen = Launcher.follow(front, settleMs = 1000)
        // Tapping the call-head button must finish the PTT screen. Pause and stop are then called
        // by hand to play the system's part.
        Ui.shownId(screen, R.id.ptt_coordinator_call_head).performClick()
        assertTrue(screen.isFinishing)
        // The system stops the finished screen.
        ShadowInstrumentation.getInstrumentation().apply { callActivityOnPause(screen); callActivityOnStop(screen) }
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The call head must be a window-manager view whose avatar-or-mic child is shown.
        Ui.waitFor("the call head") { windows.views.any { it.findViewById<View>(R.id.ptt_call_head_avatar_or_mic)?.isShown == true } }
    }

    @Test
    fun withoutWiFiAChannelIsNotOpened() {
        val front = loggedIn()
        // The network becomes mobile only after login, so the failure comes from tapping the
        // channel.
        network(ConnectivityManager.TYPE_MOBILE)
        Ui.tap(front, "ops")
        assertEquals(app.getString(R.string.tPttLanNeedsWifi), ShadowToast.getTextOfLatestToast())
        assertFalse(Launcher.follow(front, settleMs = 500) is PttActivity)
    }

    @Test
    fun thePttOnlyMenuOpensAboutPreferencesAdvancedSettingsAndHelpDesk() {
        // The help desk is offered where remote debug has a server (nothing connects until asked).
        BriaGraph.settings.set(ESetting.FeatureRemoteDebug, true)
        BriaGraph.settings.set(ESetting.RemoteDebugUrl, "ws://localhost:9/")
        val front = loggedIn()
        // Each menu item is paired with a check on the shown texts. The wait also needs "ops"
        // gone, proving the page replaced the channel list.
        val pages = listOf(R.id.mi_ptt_only_about to { t: List<String> -> t.any { it.startsWith("Version") } },
            R.id.mi_ptt_settings to { t: List<String> -> app.getString(R.string.tSettingsPreferences) in t },
            R.id.mi_ptt_only_advance_settings to { t: List<String> -> app.getString(R.string.tSettingsAdvanced) in t },
            R.id.mi_ptt_only_hda to { t: List<String> -> app.getString(R.string.tRemoteDebug) in t })
        for ((item, shown) in pages) {
            Ui.menu(front, item)
            Ui.waitFor("page $item", front) { shown(Ui.texts(front)) && "ops" !in Ui.texts(front) }
            // Back returns to the channels (the PTT-only navigation keeps its stack for the whole process).
            front.onBackPressed()
            Ui.waitFor("the channels", front) { "ops" in Ui.texts(front) }
        }
    }

    @Test
    fun whileChargingThePttOnlyUserIsLoggedOutUnlessKeptLoggedIn() {
        val front = loggedIn()
        // All three settings are committed in one transaction. The interval of 5 is followed below
        // by waits of 6 s after each start of charging.
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureLogoutWhenCharging, true)
            set(ESetting.LogoutWhenCharging, true)
            set(ESetting.LogoutWhenChargingTimeInterval, 5)
        }.commitUpdates()
        fun charging(on: Boolean) = app.sendBroadcast(Intent(if (on) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
        fun wait(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        charging(true)
        Ui.settle()
        // The alert's one button keeps the log-in.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        wait(6)
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.provisioning.loginState)
        charging(false)
        // Disconnecting and reconnecting starts a new round without the keep. After 6 s the user
        // must be logged out and the login screen shown again.
        charging(true)
        wait(6)
        GraphTestKit.waitFor("logged out") { BriaGraph.provisioning.loginState != EProvisioningState.LoggedIn }
        assertTrue(Launcher.follow(front, settleMs = 1000).findViewById<View>(R.id.login_screen_username) != null)
    }
}
