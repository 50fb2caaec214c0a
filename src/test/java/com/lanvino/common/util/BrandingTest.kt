/*
 * Checks the branding helpers against the build's resources. LocalString replaces known ${...}
 * placeholders and URL-encodes them inside a URL. BriaSipError turns a SIP code into branded text
 * or a raw key. Utils.Brands compares the brand name without regard to case.
 */
package com.lanvino.common.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrandingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun placeholdersTakeTheBuildsNamesAndUnknownOnesStay() {
        val text = LocalString.getBrandedString(context, "\${app_name} by \${vendor} for \${username}")
        // ${username} is not a branding name, so it is left as written.
        assertEquals("Softphone by Lanvino Communications for \${username}", text)
    }

    @Test
    fun valuesInAUrlAreEncoded() {
        val url = LocalString.getBrandedString(context, "https://help.example/?app=\${app_name_long}")
        assertEquals("https://help.example/?app=Lanvino%20Softphone", url)
    }

    @Test
    fun sipErrorTextIsBrandedOrTheRawKeyOrCodeWithReason() {
        assertEquals("The line is busy", BriaSipError.getUserMsg(context, true, 486, "Busy Here"))
        // No text exists for 499, so the key name comes back instead.
        assertEquals("tSipErr_499", BriaSipError.getUserMsg(context, true, 499, "Odd"))
        // With the first flag false, the result is the code followed by the reason, or the code
        // alone when the reason is null.
        assertEquals("486 Busy Here", BriaSipError.getUserMsg(context, false, 486, "Busy Here"))
        assertEquals("486", BriaSipError.getUserMsg(context, false, 486, null))
    }

    @Test
    fun brandIsReadFromResourcesWithoutRegardToCase() {
        assertEquals(true, Utils.Brands.isBrand(context, "lanvino"))
        assertEquals(false, Utils.Brands.isLuckyMobileBrand(context))
    }
}
