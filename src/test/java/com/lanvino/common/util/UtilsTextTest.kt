/*
 * Checks two text helpers by example. One splits camel case into words, keeping acronyms and
 * digits apart; the other capitalizes each delimited word and lowers its other letters.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTextTest {
    @Test
    fun camelCaseSplitsAtWordsAcronymsAndDigits() {
        assertEquals("Feature Video HD", Utils.Text.splitCamelCase("FeatureVideoHD"))
        assertEquals("parse XML File 2", Utils.Text.splitCamelCase("parseXMLFile2"))
    }

    @Test
    fun capitalizeFullySplitsOnlyAtTheGivenDelimiters() {
        // Only the space delimits here, so the letters after the hyphen count as part of the word
        // and "I9000" becomes "i9000".
        assertEquals("Samsung Gt-i9000", Utils.Text.capitalizeFully("sAMSUNG GT-I9000", ' '))
        assertEquals("Samsung Gt-I9000", Utils.Text.capitalizeFully("sAMSUNG GT-I9000", ' ', '-'))
    }
}
