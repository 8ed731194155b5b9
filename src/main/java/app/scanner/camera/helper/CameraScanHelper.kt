/*
 * Watches the accelerometer and reports how far the device is tilted from lying flat. Held flat
 * over a code (camera facing down, within TILT_LIMIT degrees) counts as tilted: the device then
 * shades the code, and the torch may help. Reports go to the listener while a flashlight view is
 * bound.
 */
package app.scanner.camera.helper

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.sqrt

class CameraScanHelper(context: Context) : SensorEventListener {
    /** Receives each tilt report. */
    interface ScanCallback {
        fun updateTorchButton(tiltStatus: Boolean, tiltAngle: Float)
    }

    val sensorManager: SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    var listener: ScanCallback? = null
    var flashlightBound = false

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // Angle between the screen's normal and gravity: 0 lying flat, 90 held upright.
        val tiltAngle = Math.toDegrees(atan2(sqrt(x * x + y * y), z).toDouble()).toFloat()
        if (flashlightBound) listener?.updateTorchButton(tiltAngle < TILT_LIMIT, tiltAngle)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun destroy() {
        sensorManager?.unregisterListener(this)
        listener = null
    }

    companion object {
        const val TILT_LIMIT = 30f
    }
}
