/*
 * Robolectric tests that start the app through Launcher, once with its default launch and once
 * with a tel: VIEW intent, and check what the resulting MainActivity shows: the five tab labels,
 * or a text holding the dialed number.
 */
package com.lanvino.voip

import android.content.Intent
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun theLauncherIntentLeadsThroughSplashToMainActivityWithItsTabs() {
        val activity = Launcher.launch() as MainActivity
        assertNotNull(activity.newScreenManager.coordinator)
        val texts = Launcher.visibleTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Phone", "Contacts", "History", "Messages", "Settings")))
    }

    @Test
    fun aTelIntentOpensTheDialerHoldingItsNumber() {
        val activity = Launcher.launch(Intent.ACTION_VIEW, "tel:5551234") as MainActivity
        // Non-digits are filtered out, so any formatting of the shown number does not matter; the
        // coordinator's string is the failure message.
        assertTrue(activity.newScreenManager.coordinator.toString(), Launcher.visibleTexts(activity).any { it.filter(Char::isDigit) == "5551234" })
    }
}
