package com.lanvino.common.modules

import com.lanvino.common.util.phone.PhoneNumberUtils

/**
 * Supplies PhoneNumberUtils built from the graph settings, registered with
 * PhoneNumberUtilsDestroyer.
 */
internal object PhoneNumberUtilsProvider: () -> PhoneNumberUtils {

    override fun invoke(): PhoneNumberUtils {
        // Callers receive what registerForShutdown returns for this instance.
        return BriaGraph.registerForShutdown(
            PhoneNumberUtils.get(BriaGraph.settings),
            PhoneNumberUtilsDestroyer
        )
    }
}
