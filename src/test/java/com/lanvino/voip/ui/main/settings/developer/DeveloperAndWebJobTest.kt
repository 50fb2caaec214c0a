/*
 * Robolectric tests that launch the app on a 360x640dp screen and drive it through the Ui and
 * Launcher helpers. Each test writes the settings store BriaGraph.settings before Launcher.launch.
 * The first test opens Announcements, Help and About from the Settings tab. It checks the URL the
 * WebView last loaded and the About page's version and build date. The second test marks the
 * application debuggable and reinitialises ClientConfig. It then types a key code on the dialer to
 * open the setting switcher, filters it and flips one boolean setting.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.content.pm.ApplicationInfo
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.DateFormat

/** The announcements, help and About pages of the settings, and the developer's setting switcher of a debug build. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DeveloperAndWebJobTest {

    @Test
    fun announcementsAndHelpOpenInTheWebViewAndAboutGivesTheBuild() {
        // The announcements page is expected at this URL plus a user query parameter: the
        // account's user name and domain joined by @, which is percent-encoded as %40.
        BriaGraph.settings.set(ESetting.SsmServerUrl, "http://localhost:8080/announcements")
        BriaGraph.settings.set(ESetting.FeatureWebHelp, true)
        // %lang% is expected to become the language code, "en" under the test's default locale.
        BriaGraph.settings.set(ESetting.WebHelpUrl, "http://localhost:8080/help/%lang%")
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "erin", domain)
        val a = Launcher.launch()
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        Ui.tap(a, "Announcements")
        // page is a lambda, so each call searches the current window again. single() fails unless
        // exactly one WebView is shown.
        val page = { shadowOf(Ui.views(a.window.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl }
        assertEquals("http://localhost:8080/announcements?user=erin%40$domain", page())
        a.onBackPressed()
        Ui.settle()
        Ui.tap(a, "Help")
        assertEquals("http://localhost:8080/help/en", page())

        // About gives the version and the build date the build wrote.
        a.onBackPressed()
        Ui.settle()
        Ui.tap(a, "About")
        val texts = Ui.texts(a)
        // The version line must be "Version", digits and dots, "build", then a number that does
        // not start with 0, with optional text after a space. "Version 6.2.1 build 3047" matches;
        // "build 0" does not.
        assertTrue(texts.toString(), texts.any { Regex("Version [0-9.]+ build [1-9][0-9]*( .*)?").matches(it) })
        // The build date is the part before " (SDK " in the first text that contains it.
        val built = texts.first { " (SDK " in it }.substringBefore(" (SDK ")
        // Parsed with the default locale's medium date and short time format; parse throws if the
        // text does not fit that format.
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).parse(built)!!
        // 7 * 24 * 3600_000 ms is one week, so the build must be less than seven days old when the
        // test runs.
        assertTrue(built, date.time > System.currentTimeMillis() - 7 * 24 * 3600_000L)
    }

    /** In a debug build the dialer's developer code opens the setting switcher: a tap switches a setting. */
    @Test
    fun theSettingSwitcherOfADebugBuildSwitchesASetting() {
        val app = RuntimeEnvironment.getApplication()
        // FLAG_DEBUGGABLE is OR-ed in before ClientConfig.init, so the config is initialised with
        // the debug flag already set.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ClientConfig.init(app)
        BriaGraph.settings.set(ESetting.WebHelpUrl, "http://localhost:8080/help?a=1&lang=%lang%")
        val a = Launcher.launch()
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        assertTrue("Developer" in Ui.texts(a))
        Ui.described(a, "Phone").performClick()
        Ui.settle()
        // The code * 5 * 3 # is clicked key by key, with the UI settled only after the last key.
        for (key in listOf(R.id.dialer_button_asterisk, R.id.dialer_button_5, R.id.dialer_button_asterisk, R.id.dialer_button_3, R.id.dialer_button_hash)) {
            a.findViewById<View>(key).performClick()
        }
        Ui.settle()
        Ui.shownId(a, R.id.developer_settings_search).let { (it as EditText).setText("webhelp") }
        Ui.settle()
        // The WebHelpUrl entry shows its value exactly as written above, with %lang% unreplaced.
        assertTrue(Ui.texts(a).toString(), "Value: http://localhost:8080/help?a=1&lang=%lang%" in Ui.texts(a))
        // This test never sets FeatureWebHelp, so it starts false, and a single tap on its entry
        // must turn it true.
        assertFalse(BriaGraph.settings.getBool(ESetting.FeatureWebHelp))
        Ui.tap(a, "FeatureWebHelp")
        assertTrue(BriaGraph.settings.getBool(ESetting.FeatureWebHelp))
    }
}
