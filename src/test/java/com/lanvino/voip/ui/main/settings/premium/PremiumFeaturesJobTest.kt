/*
 * A Robolectric test enables two purchasable features and one feature the brand buys
 * automatically, then opens Premium features from the Settings tab. It checks that the auto-bought
 * feature is not listed. Tapping each listed feature must show a toast saying purchases are
 * unsupported. Afterwards the license controller must still report both features as not granted.
 */
package com.lanvino.voip.ui.main.settings.premium

import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The premium features, from the settings: what can be bought; buying reports nothing bought. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PremiumFeaturesJobTest {

    @Test
    fun buyingAFeatureReportsThatNothingCanBeBoughtAndItsGateStaysClosed() {
        BriaGraph.settings.set(ESetting.FeatureG729, true)
        BriaGraph.settings.set(ESetting.FeatureVideo, true)
        // A feature the brand buys for the user is not offered.
        BriaGraph.settings.set(ESetting.FeatureAmrwb, true)
        // With auto-buy on as well, the AMR-WB codec is expected to be absent from the list.
        BriaGraph.settings.set(ESetting.FeatureAutoBuyAmrwb, true)
        val a = Launcher.launch()
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        Ui.tap(a, "Premium features")
        val shown = Ui.texts(a)
        assertTrue(shown.toString(), "G.729 codec" in shown && "Video" in shown && "AMR-WB codec" !in shown)

        for (feature in listOf("G.729 codec", "Video")) {
            // Resetting the toasts before each tap ensures the latest toast comes from this tap,
            // not from the previous feature's.
            ShadowToast.reset()
            Ui.tap(a, feature)
            assertEquals("In-app purchases are not supported on this device.", ShadowToast.getTextOfLatestToast())
        }
        // The failed purchases must leave checkFeature false for both features.
        assertFalse(BriaGraph.licenseController.checkFeature(EFeature.G729))
        assertFalse(BriaGraph.licenseController.checkFeature(EFeature.Video))
    }
}
