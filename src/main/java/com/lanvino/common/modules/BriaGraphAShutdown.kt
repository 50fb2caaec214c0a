/*
 * Cleanup callback that calls shutdown on a BriaGraph.A.
 */
package com.lanvino.common.modules

val BriaGraphAShutdown: (BriaGraph.A) -> Unit = { it.shutdown() }
