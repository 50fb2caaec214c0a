package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle

/** The side of the aggregator controllers send events through. */
interface ICoordinatedEventAggregatorPublishSide {
    fun sendCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?)
}
