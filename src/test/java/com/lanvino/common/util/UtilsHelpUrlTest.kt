/*
 * Checks that Utils.getHelpUrl returns an empty string while FeatureWebHelp is off. Otherwise it
 * returns WebHelpUrl with %lang% replaced by the device language, French here through the fr
 * qualifier.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UtilsHelpUrlTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(context)

    @Test
    @Config(qualifiers = "fr")
    fun helpUrlNeedsTheFeatureAndTakesTheLanguage() {
        // %lang% marks where the language code goes, giving fr under this test's configuration.
        settings.set(ESetting.WebHelpUrl, "https://help.test/%lang%/index.html")
        settings.set(ESetting.FeatureWebHelp, false)
        assertEquals("", Utils.getHelpUrl(context, settings))

        settings.set(ESetting.FeatureWebHelp, true)
        assertEquals("https://help.test/fr/index.html", Utils.getHelpUrl(context, settings))
    }
}
