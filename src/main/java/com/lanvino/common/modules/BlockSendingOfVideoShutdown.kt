/*
 * Cleanup callback that calls shutdown on the given BlockSendingOfVideoWhenScreenIsOff.
 */
package com.lanvino.common.modules

import com.lanvino.common.videocall.BlockSendingOfVideoWhenScreenIsOff

val BlockSendingOfVideoShutdown: (BlockSendingOfVideoWhenScreenIsOff) -> Unit = { it.shutdown() }
