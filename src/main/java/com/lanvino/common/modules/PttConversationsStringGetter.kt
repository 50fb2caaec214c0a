/*
 * Adapts graph.getString into an (Int) -> String, so callers can look up strings by integer id.
 */
package com.lanvino.common.modules

internal class PttConversationsStringGetter(private val graph: BriaGraph): (Int) -> String {

    override fun invoke(p1: Int): String {
        return graph.getString(p1)
    }
}
