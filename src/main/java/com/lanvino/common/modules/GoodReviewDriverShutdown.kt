/*
 * Shutdown callback that stops a GoodReviewDriver by calling its shutdown method.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.store.GoodReviewDriver

object GoodReviewDriverShutdown : (GoodReviewDriver) -> Unit {
    override fun invoke(it: GoodReviewDriver) {
        it.shutdown()
    }
}
