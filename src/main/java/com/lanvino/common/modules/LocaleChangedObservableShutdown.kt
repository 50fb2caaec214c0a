/*
 * Function object that stops a LocaleChangedObservable through its shutdown method rather than
 * destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.localization.LocaleChangedObservable

object LocaleChangedObservableShutdown : (LocaleChangedObservable) -> Unit {
    override fun invoke(it: LocaleChangedObservable) {
        it.shutdown()
    }
}
