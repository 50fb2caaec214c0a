package com.lanvino.common.customelements.internal.views.indexer

/**
 * The letters of a sorted list and the position of the first row under each. Letters are
 * upper-cased; a row whose letter is not a letter (digit, sign, blank) goes under '#'.
 */
class LetterIndex(rowLetters: List<Char>) {

    /** Each letter once, in list order, with the position of its first row. */
    val entries: List<Pair<Char, Int>> = rowLetters
        .mapIndexed { position, c -> bucketOf(c) to position }
        .distinctBy { it.first }

    val letters: List<Char> get() = entries.map { it.first }

    /**
     * The first row of the letter found at [fraction] (0 = top, 1 = bottom) of a bar on which the
     * letters are evenly spread; 0 when there are none. Fractions outside 0..1 are clamped.
     */
    fun positionForFraction(fraction: Float): Int {
        if (entries.isEmpty()) return 0
        val index = (fraction.coerceIn(0f, 1f) * entries.size).toInt().coerceAtMost(entries.size - 1)
        return entries[index].second
    }

    companion object {
        const val OTHER = '#'

        fun bucketOf(c: Char): Char = if (c.isLetter()) c.uppercaseChar() else OTHER
    }
}
