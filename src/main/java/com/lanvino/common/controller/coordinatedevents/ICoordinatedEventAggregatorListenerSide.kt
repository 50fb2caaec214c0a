package com.lanvino.common.controller.coordinatedevents

/** The side of the aggregator a coordinator registers its listener on. */
interface ICoordinatedEventAggregatorListenerSide {
    fun setCoordinatedEventListener(listener: CoordinatedEventListener?)

    fun removeCoordinatedEventListener(listener: CoordinatedEventListener?)
}
