/*
 * Checks SmartDialNameMatcher, which matches keys typed on a phone keypad against names, phone
 * numbers and SIP user parts. Each match is reported as a SmartDialMatchPosition whose start is
 * inclusive and whose end is exclusive. Names may give several positions, one per matched word.
 */
package com.lanvino.common.util.t9

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartDialNameMatcherTest {

    private fun pos(start: Int, end: Int) = SmartDialMatchPosition(start, end)

    @Test
    fun keysMatchWordStartsAcrossWords() {
        // 5 and 3 are the keypad keys of J and E, so after the first key the next one may start
        // the following word.
        val initials = SmartDialNameMatcher("53")
        assertTrue(initials.matchesName("John Eric"))
        // (0,1) covers the J of John and (5,6) the E of Eric.
        assertEquals(listOf(pos(0, 1), pos(5, 6)), initials.matchPositions)

        // 7-6-4-8-4 is S-M-I-T-H, so the match skips John and covers 5 to 10.
        val lastName = SmartDialNameMatcher("76484")
        assertTrue(lastName.matchesName("John Smith"))
        assertEquals(listOf(pos(5, 10)), lastName.matchPositions)

        // "Jo" then "Ma": the first word is left when it stops matching, here before "h" of John.
        val across = SmartDialNameMatcher("5662")
        assertTrue(across.matchesName("John Mary"))
        assertEquals(listOf(pos(0, 2), pos(5, 7)), across.matchPositions)
    }

    @Test
    fun noMatchInsideAWordAndPositionsAreReset() {
        val m = SmartDialNameMatcher("646") // "ohn"
        assertFalse(m.matchesName("John"))
        // A failed match leaves matchPositions empty.
        assertTrue(m.matchPositions.isEmpty())
        // An empty query matches nothing.
        assertFalse(SmartDialNameMatcher("").matchesName("Anna"))
    }

    @Test
    fun typedLettersMatchOnlyThemselvesAndAccentsAreIgnored() {
        // A typed letter matches only that letter, not the others on its key: k shares the key of
        // j yet fails.
        assertTrue(SmartDialNameMatcher("jo").matchesName("John"))
        assertFalse(SmartDialNameMatcher("ko").matchesName("John"))
        // 3-6-4 matches E-M-I, the accent on É being ignored.
        assertTrue(SmartDialNameMatcher("364").matchesName("Émile"))
    }

    @Test
    fun numbersMatchFromTheFirstDigitSkippingSeparators() {
        // Positions index the original string: 555 in (555) 123-4567 runs from 1 to 4, past the
        // parenthesis.
        assertEquals(pos(1, 4), SmartDialNameMatcher("555").matchesNumber("(555) 123-4567"))
        // 1555 skips the + and the space, ending at 6.
        assertEquals(pos(1, 6), SmartDialNameMatcher("1555").matchesNumber("+1 555-1234"))
        // A typed + matches the + itself from index 0.
        assertEquals(pos(0, 2), SmartDialNameMatcher("+1").matchesNumber("+1 555-1234"))
        // 234 occurs only inside the number, not from its first digit, so there is no match.
        assertNull(SmartDialNameMatcher("234").matchesNumber("555-1234"))
    }

    @Test
    fun softphonesMatchTheUserPartOnly() {
        // The sip: scheme is skipped, and john spans 4 to 8.
        assertEquals(pos(4, 8), SmartDialNameMatcher("5646").matchesSoftphone("sip:john@example.com"))
        // The dot between john and doe is passed over, giving 0 to 8.
        assertEquals(pos(0, 8), SmartDialNameMatcher("5646363").matchesSoftphone("john.doe@example.com"))
        // Matching stops at @, so the domain cannot complete it.
        assertNull(SmartDialNameMatcher("5646363").matchesSoftphone("john@doe.com"))
    }
}
