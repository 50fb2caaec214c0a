/*
 * Turns a resource id into text through the graph's getString.
 */
package com.lanvino.common.modules

class SipBuddyPresenceStringResolver(private val graph: BriaGraph) : (Int) -> String {
    override fun invoke(resourceId: Int): String {
        return graph.getString(resourceId)
    }
}
