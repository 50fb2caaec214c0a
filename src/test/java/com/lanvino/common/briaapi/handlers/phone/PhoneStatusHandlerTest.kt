package com.lanvino.common.briaapi.handlers.phone

import android.content.Context
import android.os.Looper
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.RegistrationChannelFactory
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A request as a client sends it, parsed, routed and answered the way WebApiController does. */
@RunWith(RobolectricTestRunner::class)
class PhoneStatusHandlerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun statusRequestIsParsedRoutedAndAnsweredInXml() {
        val stack = SipStackManager(context)
        val accounts = Accounts(context, RegistrationChannelFactory(context, { stack }, BriaGraph.settings, BriaGraph.networkModule, BriaGraph.brandedStrings),
            BriaGraph.settings, BriaGraph.networkModule, { error("no provisioning") }, {})
        val events = ArrayList<String>()
        val handler = PhoneStatusHandler(object : EventHandler {
            override fun onNewEvent(event: ApiEvent) { events.add(event.format()) }
        }, accounts)
        accounts.createAccount(AccountTemplate("t", Settings.get(context).accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "carol")
            set(EAccountSetting.Domain, "sip.test")
            set(EAccountSetting.Enabled, true)
        })
        repeat(3) {
            AbstractRegistrationChannel.awaitQueued()
            shadowOf(Looper.getMainLooper()).idle()
        }

        val account = accounts.primaryAccount!!
        assertEquals(account.allErrors.toString(), ERegistrationState.Registered, account.state)

        val message = "GET /status/phone\nUser-Agent: tester\nTransaction-ID: 7\n\n" +
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<status><type>phone</type></status>"
        val lines = message.lines()
        val xmlLine = lines.indexOfFirst { it.contains("<?xml") }
        val header = Header.Parser.parse(lines.subList(0, xmlLine).joinToString("\n"))
        assertEquals("tester", header.userAgent)
        val route = handler.routes.first { it.name == header.route }
        val answer = route.handle(Request(header, Request.Body(lines.drop(xmlLine + 1).joinToString("\n")))).format()

        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\n"))
        assertTrue(answer, answer.contains("<state>ready</state>"))
        assertTrue(answer, answer.contains("<accountStatus>connected</accountStatus>"))
        assertTrue(events.last(), events.last().startsWith("POST /statusChange") && events.last().contains("type=\"phone\""))

        val noBody = route.handle(Request(header, null)).format()
        assertTrue(noBody, noBody.startsWith("HTTP/1.1 400 Bad Request"))
    }
}
