package com.lanvino.voip.ui.ptt

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.counterpath.sdk.CpPushToTalkApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.PushToTalk
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import standin.servers.ProvisioningServerStandIn

/**
 * A PTT-only user (provisioned with PTT on and calls off) logs in; the app opens on the channels,
 * and talking on one goes through the SDK stand-in's push-to-talk service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PttOnlyJobTest {
    private val server = ProvisioningServerStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /** A local network of this test's own (the SDK stand-in's server outlives each test's services). */
    private val port = 40000 + (System.nanoTime() % 20000).toInt()

    @After
    fun stop() = server.stop()

    /** A PTT-only user logged in: the app on its channels. */
    private fun loggedIn(): Activity {
        server.keep("pat", "pw", mapOf("FeaturePushToTalk" to "true", "PushToTalkEnabled" to "true", "AllowVoipCalls" to "false",
            "PttChannels" to "[\"ops\",\"sales\"]", "PttDefaultChannel" to "ops", "PttUnicastPort" to port.toString()),
            mapOf("Sip" to mapOf("UserName" to "pat", "Domain" to GraphTestKit.freshDomain(), "Enabled" to "true")))
        BriaGraph.settings.set(ESetting.FeatureProvisioning, true)
        // Channels on the local network need Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val front = Launcher.launch()
        front.findViewById<EditText>(R.id.login_screen_username).setText("pat")
        front.findViewById<EditText>(R.id.login_screen_password).setText("pw")
        front.findViewById<EditText>(R.id.login_screen_server).setText(server.url)
        front.findViewById<View>(R.id.login_screen_log_in).performClick()
        GraphTestKit.waitFor("the log-in") { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        val main = Launcher.follow(front)
        GraphTestKit.waitFor("PTT service") { BriaGraph.pttService.serviceStarted }
        return Launcher.follow(main, settleMs = 500)
    }

    @Test
    fun provisionedPttOnlyUserSeesTheChannelsAndTalksOnOne() {
        var front = loggedIn()
        assertTrue(Launcher.visibleTexts(front).contains("ops"))
        // The default channel, tapped, opens the PTT screen; the talk button is held, then let go.
        Ui.tap(front, "ops")
        front = Launcher.follow(front, settleMs = 1000)
        assertTrue(front is PttActivity)
        val talk = front.findViewById<View>(R.id.ptt_coordinator_mic_button)
        fun press(action: Int) = talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        press(MotionEvent.ACTION_DOWN)
        GraphTestKit.waitFor("talking") { BriaGraph.pttConversations.sessionObservable.blockingFirst().isLocalUserTalking() }
        assertTrue(Launcher.visibleTexts(front).contains(app.getString(R.string.tPttSpeakNow)))
        press(MotionEvent.ACTION_UP)
        GraphTestKit.waitFor("released") { !BriaGraph.pttConversations.sessionObservable.blockingFirst().isLocalUserTalking() }
        assertTrue(Launcher.visibleTexts(front).contains(app.getString(R.string.tPttPressAndHoldToTalk)))
    }

    @Test
    fun anotherUsersTalkOnASubscribedChannelOpensThePttScreen() {
        val front = loggedIn()
        // Another PTT service on the same local network talks on "ops".
        val far = CpPushToTalkApi.get(SipPhoneAndroid(app))
        val service = far.createPttService()
        far.configureService(service, PushToTalk.PushToTalkServiceSettings().apply {
            unicastPort = port
            addLocalIdentities(PushToTalk.PttIdentity().apply { userName = "kim"; displayName = "Kim" })
        })
        far.setChannelSubscriptions(service, listOf("ops"))
        far.startService(service)
        shadowOf(Looper.getMainLooper()).idle()
        far.createPttSession(service).apply { setChannel("ops") }.start()
        val screen = Launcher.follow(front, settleMs = 1000)
        assertTrue(screen is PttActivity)
        assertTrue(Launcher.visibleTexts(screen).toString(), Launcher.visibleTexts(screen).contains("ops"))
    }
}
