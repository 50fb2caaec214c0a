/*
 * Cleanup callback that calls shutdown on the BriaGraph.BDependsOnA passed to it.
 */
package com.lanvino.common.modules

val BDependsOnAShutdown: (BriaGraph.BDependsOnA) -> Unit = { it.shutdown() }
