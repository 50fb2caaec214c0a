package com.lanvino.voip.ui.main.settings.bw

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.settings.gui.IGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter.DynamicElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.servers.XsiServerStandIn
import java.time.Duration

/** BroadWorks services, set on the BroadWorks screen of the settings, kept by the XSI server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class BroadWorksJobTest {
    private val xsi = XsiServerStandIn()

    @After
    fun stop() = xsi.stop()

    private fun view(a: Activity, element: IGuiElement): View = Ui.views(a.window.decorView).first { it.tag == element }

    /** Whether the screen holds the row of [element] (scrolled into sight or not). */
    private fun shows(a: Activity, element: IGuiElement) = Ui.views(a.window.decorView).any { it.tag == element }

    /** Types into a field and presses the keyboard's action, then lets the screen's delayed push go. */
    private fun type(a: Activity, element: IGuiElement, text: String) {
        (view(a, element) as EditText).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        push()
    }

    private fun push() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /** The BroadWorks screen, reached from the Settings tab, for the XSI user [user] of the primary account. */
    private fun broadWorksScreen(user: String, paid: Boolean): Activity {
        BriaGraph.settings.set(ESetting.FeatureBroadWorks, true)
        BriaGraph.settings.set(ESetting.BroadWorksEnabled, true)
        // BroadWorks is bought; only a test buys it (the brand's auto-buy). The store stays unpaid.
        BriaGraph.settings.set(ESetting.FeatureAutoBuyBW, paid)
        val a = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, user.substringBefore('@'), user.substringAfter('@'))
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        Ui.tap(a, "BroadWorks")
        type(a, EGuiElement.BWXspServer, xsi.url)
        type(a, EGuiElement.BWUsername, user)
        type(a, EGuiElement.BWPassword, "xsi-secret")
        return a
    }

    @Test
    fun userSetsDoNotDisturbForwardingAndAnAnywhereNumberOnTheServer() {
        val user = "bob@" + GraphTestKit.freshDomain()
        xsi.keep(user, "xsi-secret")
        val a = broadWorksScreen(user, paid = true)
        Ui.waitFor("the services", a) { shows(a, EGuiElement.BWDndEnabled) }

        // Until the services have loaded, a switch shows the server's value again: the user tries again.
        Ui.waitFor("do not disturb on the server") {
            if (!(view(a, EGuiElement.BWDndEnabled) as Switch).isChecked) view(a, EGuiElement.BWDndEnabled).performClick().also { push() }
            xsi.value(user, "DoNotDisturb", "active") == "true"
        }

        // Forwarding without a number to forward to is refused.
        view(a, EGuiElement.BWCFAlwaysEnabled).performClick()
        assertEquals("Enter the phone number", ShadowToast.getTextOfLatestToast())
        assertFalse((view(a, EGuiElement.BWCFAlwaysEnabled) as Switch).isChecked)
        type(a, EGuiElement.BWCFAlwaysNumber, "5551234")
        view(a, EGuiElement.BWCFAlwaysEnabled).performClick()
        push()
        Ui.waitFor("forwarding on the server") { xsi.value(user, "CallForwardingAlways", "active") == "true" }
        assertEquals("5551234", xsi.value(user, "CallForwardingAlways", "forwardToPhoneNumber"))

        view(a, EGuiElement.BWAnywhereNumbers).performClick()
        type(a, DynamicElement(EGuiElement.BWAnywhereNumbers, 0), "5559876")
        Ui.waitFor("the Anywhere location on the server") { xsi.locations(user) == listOf("5559876") }
    }

    /** Simultaneous ring keeps at least one number: removing the last one is refused with the reason. */
    @Test
    fun theLastSimultaneousRingNumberCannotBeRemoved() {
        val user = "cy@" + GraphTestKit.freshDomain()
        xsi.keep(user, "xsi-secret")
        val a = broadWorksScreen(user, paid = true)
        Ui.waitFor("the services", a) { shows(a, EGuiElement.BWSimultaneousRingNumbers) }
        // Services that load after the tap build the screen again without the added field: the user adds it again.
        Ui.waitFor("the number field", a) {
            if (!shows(a, DynamicElement(EGuiElement.BWSimultaneousRingNumbers, 0))) view(a, EGuiElement.BWSimultaneousRingNumbers).performClick()
            shows(a, DynamicElement(EGuiElement.BWSimultaneousRingNumbers, 0))
        }
        type(a, DynamicElement(EGuiElement.BWSimultaneousRingNumbers, 0), "5552468")
        Ui.waitFor("the number on the server") { "5552468" in xsi.value(user, "SimultaneousRingPersonal", "simRingLocations").orEmpty() }

        Ui.views(a.window.decorView).filterIsInstance<Button>().single { it.text == "Remove" }.performClick()
        push()
        assertEquals(a.getString(R.string.tSimultaneousRingNumberRemoveError), ShadowToast.getTextOfLatestToast())
        assertTrue("5552468" in xsi.value(user, "SimultaneousRingPersonal", "simRingLocations").orEmpty())
    }

    /** A change the server refuses (here removing an Anywhere location it does not have) fails with the server's reason. */
    @Test
    fun aChangeTheServerRefusesFailsWithTheServersReason() {
        val user = "dan@" + GraphTestKit.freshDomain()
        xsi.keep(user, "xsi-secret")
        broadWorksScreen(user, paid = true)
        val refused = assertThrows(BroadWorksException::class.java) {
            BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(user, "xsi-secret", xsi.url, "5550000")
        }
        assertEquals("No location 5550000", refused.message)
    }

    /** Without the purchase the services are neither asked for nor shown. */
    @Test
    fun unpaidBroadWorksShowsNoService() {
        val user = "ann@" + GraphTestKit.freshDomain()
        xsi.keep(user, "xsi-secret")
        val a = broadWorksScreen(user, paid = false)
        Thread.sleep(300)
        Ui.settle()
        assertFalse(shows(a, EGuiElement.BWDndEnabled) || shows(a, EGuiElement.BWCFAlwaysEnabled))
    }
}
