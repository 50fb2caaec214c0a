package com.lanvino.common.util

import android.content.Context
import android.content.res.Configuration

/**
 * What the device's screen allows, for features that adapt to it.
 */
class DeviceFeatures(context: Context) {

    /**
     * On phone-sized screens (smallest width under 600 dp) a mention in a chat shows only the
     * person's display name instead of the full address, to keep messages short.
     */
    val cropMentionsToDisplayName: Boolean =
            context.resources.configuration.smallestScreenWidthDp.let {
                it == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED || it < 600
            }
}
