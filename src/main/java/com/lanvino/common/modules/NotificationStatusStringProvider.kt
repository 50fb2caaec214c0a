/*
 * Adapts the graph's string lookup to an (Int) -> String function passed to NotificationStatus.
 */
package com.lanvino.common.modules

class NotificationStatusStringProvider(
    private val graph: BriaGraph,
) : (Int) -> String {
    override fun invoke(stringId: Int): String {
        return graph.getString(stringId)
    }
}
