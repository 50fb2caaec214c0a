/*
 * Shutdown callback for the general-purpose executor that calls shutdownNow on the given executor
 * instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor

object GeneralPurposeExecutorShutdown : (SingleThreadScheduledAndLoggedExecutor) -> Unit {
    override fun invoke(it: SingleThreadScheduledAndLoggedExecutor) {
        it.shutdownNow()
    }
}
