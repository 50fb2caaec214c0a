package com.lanvino.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells whether the device lies face up or face down, from the accelerometer: gravity along the
 * screen's axis (z) is about +9.8 face up and -9.8 face down.
 */
class DeviceOrientationSensor(private val sensorManager: SensorManager) {

    enum class Orientation { FaceUp, FaceDown }

    private val listeners = CopyOnWriteArrayList<Pair<SensorEventListener, ObservableEmitter<Orientation>>>()

    /**
     * Emits the orientation when it is first known and then on each change. Between the two
     * thresholds (a device standing up or held at an angle) the last orientation is kept, so small
     * movements do not flip it. The sensor listener lives as long as the subscription, or until
     * destroy().
     */
    fun changes(): Observable<Orientation> = Observable.create<Orientation> { emitter ->
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sensor == null) {
            emitter.onError(IllegalStateException("No accelerometer"))
            return@create
        }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                orientationOf(event.values[2])?.let { emitter.onNext(it) }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        val entry = Pair<SensorEventListener, ObservableEmitter<Orientation>>(listener, emitter)
        listeners.add(entry)
        emitter.setCancellable {
            listeners.remove(entry)
            sensorManager.unregisterListener(listener)
        }
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }.distinctUntilChanged()

    /** Stops every listener and completes every stream got from changes(). */
    fun destroy() {
        for ((listener, emitter) in listeners) {
            sensorManager.unregisterListener(listener)
            emitter.onComplete()
        }
        listeners.clear()
    }

    companion object {
        /** Beyond about 60 degrees from flat the device counts as no longer lying on that side. */
        private const val FLAT_Z = 5.0f

        @JvmStatic
        fun isSupported(sensorManager: SensorManager): Boolean =
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

        internal fun orientationOf(z: Float): Orientation? = when {
            z >= FLAT_Z -> Orientation.FaceUp
            z <= -FLAT_Z -> Orientation.FaceDown
            else -> null
        }
    }
}
