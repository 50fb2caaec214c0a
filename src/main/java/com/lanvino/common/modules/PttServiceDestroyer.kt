/*
 * Teardown callback for registerForShutdown that calls destroy on the given PttService.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttService

internal object PttServiceDestroyer : (PttService) -> Unit {

    override fun invoke(it: PttService) {
        it.destroy()
    }
}
