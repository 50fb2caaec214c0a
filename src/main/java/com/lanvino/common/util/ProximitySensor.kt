package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Readings of the proximity sensor: the distance in centimetres to whatever is in front of the
 * screen (many sensors only report 0 for near and their maximum range for far).
 */
class ProximitySensor(private val sensorManager: SensorManager) {

    /** A reading together with the reading before it; previous is null for the first one. */
    data class ProximityUpdate(val current: Float, val previous: Float?)

    private val listeners = CopyOnWriteArrayList<Pair<SensorEventListener, ObservableEmitter<ProximityUpdate>>>()

    /**
     * Emits every reading paired with the previous one of the same subscription. The sensor
     * listener lives as long as the subscription, or until destroy().
     */
    fun changesWithPrevious(): Observable<ProximityUpdate> = Observable.create { emitter ->
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (sensor == null) {
            emitter.onError(IllegalStateException("No proximity sensor"))
            return@create
        }
        val listener = object : SensorEventListener {
            private var previous: Float? = null

            override fun onSensorChanged(event: SensorEvent) {
                val current = event.values[0]
                emitter.onNext(ProximityUpdate(current, previous))
                previous = current
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        val entry = Pair<SensorEventListener, ObservableEmitter<ProximityUpdate>>(listener, emitter)
        listeners.add(entry)
        emitter.setCancellable {
            listeners.remove(entry)
            sensorManager.unregisterListener(listener)
        }
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /** Stops every listener and completes every stream got from changesWithPrevious(). */
    fun destroy() {
        for ((listener, emitter) in listeners) {
            sensorManager.unregisterListener(listener)
            emitter.onComplete()
        }
        listeners.clear()
    }

    companion object {
        @JvmStatic
        fun isSupported(sensorManager: SensorManager): Boolean =
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
    }
}
