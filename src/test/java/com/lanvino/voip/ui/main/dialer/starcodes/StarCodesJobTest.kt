/*
 * Checks star codes end to end under Robolectric on a 360×640 dp screen. Codes are put in settings
 * before launch, one hidden and one marked DTMF. The test dials the visible code from the dialer's
 * quick-start menu, then opens the call screen's menu and picks the DTMF code. That code is
 * expected to play tones on the existing call rather than start another. CallScreenKit supplies
 * the dialog lookup, settling and call listing, and its endCalls runs after each test.
 */
package com.lanvino.voip.ui.main.dialer.starcodes

import android.Manifest
import android.media.ToneGenerator
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.util.StarCodes
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dialogRoot
import com.lanvino.voip.ui.call.CallScreenKit.openCallScreen
import com.lanvino.voip.ui.call.CallScreenKit.settle
import com.lanvino.voip.ui.call.CallScreenKit.tapMenuItem
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The quick-start menu and star codes: a code is dialled from the dialer's quick-start
 * menu; during a call the call screen's menu offers the tone codes too, which go out as DTMF.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class StarCodesJobTest {

    /**
     * A getter, so the application is read when used rather than when the test instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The texts of the star codes the star codes screen shows. */
    private fun shownCodes(): List<TextView> {
        // Reads the codes from whichever dialog is on top; layout children that are not TextViews
        // are skipped.
        val layout = dialogRoot().findViewById<android.view.ViewGroup>(R.id.star_codes_linear_layout)
        return (0 until layout.childCount).mapNotNull { layout.getChildAt(it) as? TextView }
    }

    /**
     * Runs even when an assertion fails, so a call from this test does not carry into the next.
     */
    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun aStarCodeIsDialledFromTheQuickStartMenuAndAToneCodeIsSentDuringTheCall() {
        // Call audio and phone-state permissions are granted up front so placing a call does not
        // stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        // The codes come with provisioning.
        BriaGraph.settings.set(ESetting.StarCodes, listOf(StarCodes("Forward all calls", "*72"),
            StarCodes("Hidden code", "*99", visible = false), StarCodes("Page the floor", "#8", isDtmf = true)))
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "coder", GraphTestKit.freshDomain())
        settle()

        // With this account the voicemail button is expected to open the quick-start menu dialog.
        main.findViewById<View>(R.id.dialer_button_vm).performClick()
        settle()
        val menu = dialogRoot().findViewById<RecyclerView>(R.id.quick_start_list)
        // The list is measured and laid out by hand in a 1000 px square so the RecyclerView
        // creates item views; unlaid, it has no children to tap.
        menu.measure(0, 0)
        menu.layout(0, 0, 1000, 1000)
        val items = (0 until menu.childCount).map { menu.getChildAt(it) }
        // Exactly one item must carry the star codes label.
        items.single { it.findViewById<TextView>(R.id.quick_start_item_text).text == app.getString(R.string.tStarCodes) }.performClick()
        settle()
        // No call yet: the tone code is not offered, nor the hidden one.
        assertEquals(listOf("Forward all calls"), shownCodes().map { it.text.toString() })
        shownCodes().single().performClick()
        settle()
        // calls() reports each call as number:state; one connected call to *72 is expected.
        assertEquals(listOf("*72:CONNECTED"), calls())

        val screen = openCallScreen(main)
        tapMenuItem(screen, R.id.call_option_star_codes)
        assertEquals(listOf("Forward all calls", "Page the floor"), shownCodes().map { it.text.toString() })
        // The last entry shown is the DTMF code "#8".
        shownCodes().last().performClick()
        settle()
        // Each digit's tone starts once the one before has played.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        // For "#8", pound maps to TONE_DTMF_P and 8 to TONE_DTMF_8, in that order, as the last two
        // tones played.
        assertEquals(listOf(ToneGenerator.TONE_DTMF_P, ToneGenerator.TONE_DTMF_8),
            ShadowToneGenerator.getPlayedTones().takeLast(2).map { it.type() })
        // The DTMF code adds no call; the first call is unchanged.
        assertEquals(listOf("*72:CONNECTED"), calls())

        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }
}
