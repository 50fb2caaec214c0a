/*
 * Shutdown callback that clears ImData through its static destroyInstance and ignores the passed
 * object.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImData

object ImDataDestroyer : (ImData) -> Unit {
    override fun invoke(it: ImData) {
        ImData.destroyInstance()
    }
}
