/*
 * Checks that CoordinatedEventAggregator holds a single listener: setting a new one replaces the
 * old, and removing one only clears it when it is the current listener. Events are sent through
 * ICoordinatedEventAggregatorPublishSide, which the aggregator also implements. Recorder only
 * collects the event types it receives.
 */
package com.lanvino.common.controller.coordinatedevents

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordinatedEventAggregatorTest {

    private class Recorder : CoordinatedEventListener {
        val events = mutableListOf<CoordinatedEventType>()
        override fun onCoordinatedEvent(eventType: CoordinatedEventType, eventData: Bundle?) {
            events.add(eventType)
        }
    }

    @Test
    fun eventsReachOnlyTheCurrentListenerAndRemovingAReplacedOneKeepsIt() {
        val aggregator = CoordinatedEventAggregator()
        val publish: ICoordinatedEventAggregatorPublishSide = aggregator
        val first = Recorder()
        val second = Recorder()

        aggregator.setCoordinatedEventListener(first)
        aggregator.setCoordinatedEventListener(second)
        // first is no longer current, so this removal leaves second in place, and second still
        // gets the next event.
        aggregator.removeCoordinatedEventListener(first)
        publish.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null)
        aggregator.removeCoordinatedEventListener(second)
        // With second removed no listener is set, so this event reaches neither recorder.
        publish.sendCoordinatedEvent(CoordinatedEventType.GENBAND_REQUEST_DIALOG, null)

        assertEquals(emptyList<CoordinatedEventType>(), first.events)
        assertEquals(listOf(CoordinatedEventType.COLLAB_PIN_REQUIRED), second.events)
    }
}
