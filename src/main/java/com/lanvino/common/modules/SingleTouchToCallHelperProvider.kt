/*
 * Builds a new SingleTouchToCallHelper on each call from BriaGraph's settings, read as an ESetting
 * reader, and its video controller; nothing is registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.phone.SingleTouchToCallHelper

object SingleTouchToCallHelperProvider : () -> SingleTouchToCallHelper {
    override fun invoke(): SingleTouchToCallHelper {
        return SingleTouchToCallHelper(BriaGraph.settings as ISettingsReader<ESetting>, BriaGraph.videoController)
    }
}
