package com.lanvino.common.controller.analytics.generic

import android.os.Looper
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.servers.ReportCollectorStandIn
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** The running app's analytics reports, posted to the collector's stand-in on the loopback, which asks for Basic credentials. */
@RunWith(RobolectricTestRunner::class)
class GenericAnalyticsControllerTest {
    private val collector = ReportCollectorStandIn("collector", "pw")
    private val reports = collector.reports
    /** The provisioning server the user logs in to: it provisions nothing. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/prov") { exchange ->
            val answer = "<settings/>".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    /** The controller's one-minute ticks, advanced by hand; every other io user keeps the real scheduler. */
    private val ticks = TestScheduler()

    @After
    fun tearDown() {
        server.stop(0)
        collector.stop()
        RxJavaPlugins.reset()
    }

    private fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun failedCall() {
        // A call to oneself ends at once as not found (404) on the stand-in's server.
        assertTrue(BriaGraph.phoneCtrl.call("sip:alice@analytics.test", null, null))
        settle()
    }

    @Test
    fun reportIsPostedAfterACallWhenEnabledElseOnItsSchedule() {
        RxJavaPlugins.setIoSchedulerHandler { io ->
            if (Thread.currentThread().stackTrace.any { it.className == GenericAnalyticsController::class.java.name && it.methodName == "<init>" }) ticks else io
        }
        val url = "http://127.0.0.1:${server.address.port}"
        BriaGraph.settings.apply {
            set(ESetting.FeatureAnalytics, true)
            set(ESetting.EnableAnalytics, true)
            set(ESetting.AnalyticsSendAfterCallEnabled, true)
            set(ESetting.ProvisioningUsername, "alice@analytics.test")
            set(ESetting.VQmonFeedbackPostUrl, collector.url)
            set(ESetting.VQmonFeedbackUsername, "collector")
            set(ESetting.VQmonFeedbackPassword, "pw")
        }
        Launcher.launch()
        BriaGraph.accounts.createAccount(AccountTemplate("alice", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "alice")
            set(EAccountSetting.Domain, "analytics.test")
            set(EAccountSetting.Enabled, true)
        })
        settle()

        failedCall()
        val afterCall = reports.poll(10, TimeUnit.SECONDS)!!
        assertTrue(afterCall, afterCall.contains("user=alice%40analytics.test"))
        assertTrue(afterCall, afterCall.contains("<user>alice@analytics.test</user>"))
        assertTrue(afterCall, afterCall.contains("<account id="))
        // A report the collector took starts a new period with no stored calls.
        val store = AnalyticsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
        waitUntil { store.getCallsBasicForUser("alice@analytics.test", null).isEmpty() }

        // Not sent after the call: the call waits in the store for the next report, which is due
        // once a reporting period has passed since the last one, for a provisioned user.
        BriaGraph.settings.set(ESetting.AnalyticsSendAfterCallEnabled, false)
        failedCall()
        assertEquals(1, store.getCallsBasicForUser("alice@analytics.test", null).size)
        ticks.advanceTimeBy(1, TimeUnit.MINUTES)
        assertNull(reports.poll(1, TimeUnit.SECONDS))

        BriaGraph.provisioning.logIn("alice@analytics.test", "pw", "$url/prov")
        waitUntil { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        store.setMiscDataValue("startTime", "1000")
        ticks.advanceTimeBy(1, TimeUnit.MINUTES)
        val scheduled = reports.poll(10, TimeUnit.SECONDS)!!
        assertTrue(scheduled, scheduled.contains("<period_start>1000</period_start>"))
        waitUntil { store.getMiscDataValue("startTime") != "1000" }
        assertEquals(0, store.getCallsBasicForUser("alice@analytics.test", null).size)
    }
}
