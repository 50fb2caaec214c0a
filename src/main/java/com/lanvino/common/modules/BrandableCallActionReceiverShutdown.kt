/*
 * Cleanup callback that calls shutdown on the given BrandableCallActionReceiver.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.BrandableCallActionReceiver

val BrandableCallActionReceiverShutdown: (BrandableCallActionReceiver) -> Unit = { it.shutdown() }
