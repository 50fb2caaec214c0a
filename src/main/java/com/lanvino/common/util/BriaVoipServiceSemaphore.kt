/*
 * Process-wide Boolean flag stream that starts at false and replays its latest value to new
 * subscribers.
 */
package com.lanvino.common.util

import io.reactivex.processors.BehaviorProcessor

object BriaVoipServiceSemaphore {
    private val serviceExists:BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault<Boolean>(false)

    fun getServiceExists() = serviceExists

}
