package com.lanvino.common.controller.remotesync

/**
 * Packs a call history item's state word: the call history type (outgoing, incoming, missed...)
 * in the low byte, the features the call used (video, conference...) in the byte above it.
 */
class HistoryBitsHelper {

    fun setCallHistoryTypeBitsHelper(type: Int, state: Int): Int =
            (state and TYPE_MASK.inv()) or (type and TYPE_MASK)

    fun setCallFeatureUtilizationBitsHelper(utilization: Int, state: Int): Int =
            (state and FEATURE_MASK.inv()) or ((utilization shl FEATURE_SHIFT) and FEATURE_MASK)

    fun getCallHistoryType(state: Int): Int = state and TYPE_MASK

    fun getCallFeatureUtilization(state: Int): Int = (state and FEATURE_MASK) ushr FEATURE_SHIFT

    private companion object {
        const val TYPE_MASK = 0xFF
        const val FEATURE_SHIFT = 8
        const val FEATURE_MASK = 0xFF shl FEATURE_SHIFT
    }
}
