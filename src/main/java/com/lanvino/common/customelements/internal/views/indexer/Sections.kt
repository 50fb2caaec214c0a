/*
 * Builds a fast-scroll index that stores each section label with the position of the first input
 * string mapping to it, in input order.
 */
package com.lanvino.common.customelements.internal.views.indexer

import android.widget.SectionIndexer

class Sections(raw: Sequence<String>) : ArrayList<Pair<String, Int>>(), SectionIndexer {
    init {
        // For Anna, Alex, Bob this keeps (A,0) and (B,2), and later strings with the same label
        // are dropped.
        addAll(
            raw.map { getSectionLetter(it) }
                .mapIndexed { i, s -> s to i }
                .distinctBy(Pair<String, Int>::first)
        )
    }

    constructor(raw: Iterable<String>) : this(raw.asSequence())

    override fun getSections(): Array<String> =
        map(Pair<String, Int>::first).toTypedArray()

    override fun getPositionForSection(sectionIndex: Int): Int =
        get(sectionIndex).second

    override fun getSectionForPosition(position: Int): Int =
        0
}
