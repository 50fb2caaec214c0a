/*
 * Teardown function object that calls shutdown on the given PresenterManager.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.presenters.PresenterManager

internal object PresenterManagerShutdown : (PresenterManager) -> Unit {

    override fun invoke(it: PresenterManager) {
        it.shutdown()
    }
}
