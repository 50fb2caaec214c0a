/*
 * Receives the events controllers send, once registered on the aggregator's listener side.
 */
package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle

interface CoordinatedEventListener {
    fun onCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?)
}
