/*
 * Cleanup callback that calls shutdown on the given BackgroundOrForegroundObservable.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.BackgroundOrForegroundObservable

val BackgroundOrForegroundObservableShutdown: (BackgroundOrForegroundObservable) -> Unit = { it.shutdown() }
