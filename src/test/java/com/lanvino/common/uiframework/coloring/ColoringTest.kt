/*
 * Tests Coloring's helpers. decodeColor reads six hex digits as opaque and eight as alpha first,
 * with or without a leading #, and gives TRANSPARENT for anything else. getContrastColor gives
 * black on a bright colour and white on a dark one. lightenColor and darkenColor move each channel
 * a fifth of the way and keep alpha.
 */
package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColoringTest {

    @Test
    fun brandingColourStringsDecodeWithOrWithoutAlpha() {
        assertEquals(0xFF1E88E5.toInt(), Coloring.decodeColor("1e88e5"))
        assertEquals(0xFF1E88E5.toInt(), Coloring.decodeColor("#1E88E5"))
        assertEquals(0x801E88E5.toInt(), Coloring.decodeColor("801e88e5"))
        assertEquals(Color.TRANSPARENT, Coloring.decodeColor("not a colour"))
    }

    @Test
    fun contrastIsBlackOnBrightAndWhiteOnDark() {
        assertEquals(Color.BLACK, Coloring.getContrastColor(Color.YELLOW))
        assertEquals(Color.WHITE, Coloring.getContrastColor(0xFF1E3A8A.toInt()))
    }

    @Test
    fun lightenAndDarkenMoveAFifthOfTheWayAndKeepAlpha() {
        // Lightening moves 0 by (255 − 0) / 5 = 51 toward white with alpha 0x80 unchanged;
        // darkening takes a fifth off, so 100 becomes 80 and 200 becomes 160.
        assertEquals(Color.argb(0x80, 51, 51, 51), Coloring.lightenColor(Color.argb(0x80, 0, 0, 0)))
        assertEquals(Color.argb(0xFF, 80, 160, 0), Coloring.darkenColor(Color.argb(0xFF, 100, 200, 0)))
    }
}
