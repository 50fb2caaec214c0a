package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartCustomItemsProvider

/**
 * Decisions of the call presenter that depend on the dialer's branded quick start items.
 */
object AbstractCallPresenterHelper {

    /**
     * Separators between the number of a quick start code and the DTMF digits dialled after it
     * connects (pause and wait).
     */
    private val DTMF_SEPARATORS = charArrayOf(',', ';')

    /**
     * True when [callInfo] goes to the number of a custom quick start item whose code carries
     * DTMF digits after it (e.g. "5551234,1#"): the call screen then shows the keypad, as the
     * service at that number expects tones.
     */
    fun isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo: CallInfo): Boolean {
        val remoteUser = callInfo.remoteUser ?: return false
        return QuickStartCustomItemsProvider(BriaGraph.settings).getCustomQuickStartItems().any { item ->
            val code = item.code ?: return@any false
            val separator = code.indexOfAny(DTMF_SEPARATORS)
            separator > 0 && separator < code.length - 1 && code.substring(0, separator).trim() == remoteUser
        }
    }
}
