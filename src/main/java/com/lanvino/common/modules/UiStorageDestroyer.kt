/*
 * Function value that calls destroy on the given UiStorage.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.UiStorage

object UiStorageDestroyer : (UiStorage) -> Unit {
    override fun invoke(uiStorage: UiStorage) {
        uiStorage.destroy()
    }
}
