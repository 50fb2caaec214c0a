package com.lanvino.common.modules

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A BriaGraph member: made on first read, like a synchronized lazy, and forgotten when the graph
 * shuts down, so a graph initialized again (a new application in the same process) makes a new
 * one instead of handing out the member that shutdown destroyed (or one that work left over from the
 * old application made after the shutdown). A member that comes out null (its
 * feature is off) is made again on the next read.
 */
internal class GraphMember<T>(private val make: () -> T) : Lazy<T> {
    @Volatile
    private var made: T? = null

    /** The application the member was made for: one made for an earlier one is made again. */
    @Volatile
    private var madeFor: Any? = null

    override val value: T
        get() {
            val application = runCatching { BriaGraph.application }.getOrNull()
            return made?.takeIf { madeFor === application } ?: synchronized(this) {
                made?.takeIf { madeFor === application } ?: make().also { made = it; madeFor = application }
            }
        }

    override fun isInitialized(): Boolean = made != null

    init {
        all.add(this)
    }

    companion object {
        private val all = CopyOnWriteArrayList<GraphMember<*>>()

        /** Forgets every member made so far; the next read of each makes it again. */
        fun forgetAll() = all.forEach { synchronized(it) { it.made = null } }
    }
}
