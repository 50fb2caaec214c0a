/*
 * Relays coordinated events from a publisher to at most one listener. Setting a listener replaces
 * any earlier one. Each sent event is logged, then passed on synchronously, or dropped when no
 * listener is set.
 */
package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle

import com.lanvino.common.util.Log

class CoordinatedEventAggregator :
    ICoordinatedEventAggregatorPublishSide,
    ICoordinatedEventAggregatorListenerSide {
    private val TAG = CoordinatedEventAggregator::class.java.simpleName

    private var mListener: CoordinatedEventListener? = null
    override fun setCoordinatedEventListener(listener: CoordinatedEventListener?) {
        mListener = listener
    }

    override fun removeCoordinatedEventListener(listener: CoordinatedEventListener?) {
        // Clears only when the given listener is the one held, compared by identity, so a stale
        // listener removing itself cannot detach its replacement.
        if (mListener === listener) {
            mListener = null
        }
    }

    override fun sendCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?) {
        Log.d(TAG, "Sending $eventType, data: $eventData")
        mListener?.onCoordinatedEvent(eventType, eventData)
    }
}
