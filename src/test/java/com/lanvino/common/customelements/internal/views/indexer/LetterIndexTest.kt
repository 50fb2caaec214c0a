package com.lanvino.common.customelements.internal.views.indexer

import org.junit.Assert.assertEquals
import org.junit.Test

class LetterIndexTest {

    @Test
    fun lettersMapToTheirFirstRowAndBarFractionsToThoseRows() {
        val index = LetterIndex(listOf('a', 'A', 'b', '3', '!', 'c'))

        // Case folds together, digits and signs share '#'.
        assertEquals(listOf('A' to 0, 'B' to 2, '#' to 3, 'C' to 5), index.entries)
        // Four letters split the bar in quarters; out-of-range fractions are clamped.
        assertEquals(2, index.positionForFraction(0.3f))
        assertEquals(5, index.positionForFraction(1.5f))
        assertEquals(0, index.positionForFraction(-1f))
        assertEquals(0, LetterIndex(emptyList()).positionForFraction(0.5f))
    }
}
