/*
 * Watches the accelerometer and invokes the callback when the device is shaken hard enough. The
 * shake sensitivity setting drives everything: reload() re-reads it and updateListening()
 * registers or unregisters the listener, since a value of 0 means not listening. Construction only
 * loads the setting, so updateListening() or reload() must be called before any readings arrive.
 * Each reading adds its change in acceleration magnitude to a decaying sum. A shake fires when
 * that sum passes a threshold derived from the setting, with at most one shake per 500 ms.
 */
package io.landaria.player.Services

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import kotlin.math.sqrt

class ShakeDetector(
    private val context: Context,
    private val onShakedCallback: () -> Unit
) : SensorEventListener {
    /**
     * Decaying sum of magnitude changes; each reading keeps 90% of the old sum and adds the new
     * change.
     */
    private var filteredMagnitude = 0.0

    // Time of the last detected shake, in milliseconds since boot
    private var lastShakeTime: Long = 0
    /**
     * Starts at gravity, so a first reading from a device at rest yields a change near zero.
     */
    private var previousMagnitude = SensorManager.GRAVITY_EARTH.toDouble()
    // Shake sensitivity from the preferences; 0 turns shake detection off
    private var stopListening = 0
    /**
     * Non-null exactly while the listener is registered, so it doubles as the registration flag.
     */
    private var sensorManager: SensorManager? = null

    init {
        loadSensitivity()
    }

    fun loadSensitivity() {
        stopListening = App.preferences.getInt("sensor_value", 0)
    }

    fun reload() {
        loadSensitivity()
        updateListening()
    }

    fun updateListening() {
        val needRegistering = stopListening != 0
        // Registers only when enabled and not yet registered, so repeated calls never add a second
        // listener.
        if (needRegistering && sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val accel = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensorManager!!.registerListener(
                this,
                accel,
                SensorManager.SENSOR_DELAY_UI
            )
        } else if (!needRegistering && sensorManager != null) {
            unregister()
        }
    }

    fun unregister() {
        sensorManager?.let {
            it.unregisterListener(this)
            // Clearing the field lets a later updateListening() register again.
            sensorManager = null
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(se: SensorEvent) {
        // While neither the activity is visible nor playback is running, readings are dropped and
        // the filter state stays unchanged.
        if (!MainActivity.isVisible && !PlayingService.isPlaying) return

        val axisX = se.values[0].toDouble()
        val axisY = se.values[1].toDouble()
        val axisZ = se.values[2].toDouble()

        // Euclidean length of the acceleration vector; about 9.81 for a device lying still.
        val magnitude = sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ)

        // Calculate the change in magnitude between this reading and the last
        val deltaMagnitude = magnitude - previousMagnitude
        previousMagnitude = magnitude

        // Low-pass filter over the magnitude changes
        filteredMagnitude = 0.9f * filteredMagnitude + deltaMagnitude

        // Threshold is 3 * (11 - setting), so a higher setting is more sensitive: setting 10 needs
        // a sum above 3, setting 1 needs one above 30.
        if (filteredMagnitude > 3 * (11 - stopListening)) {
            AppLogger.warn("sensor: threshold = $filteredMagnitude")

            // elapsedRealtime is monotonic, so wall-clock changes don't affect the 500 ms gap.
            val curTime = SystemClock.elapsedRealtime()
            // ignore shake events too close to each other (500ms)
            if (curTime - lastShakeTime > 500) {
                lastShakeTime = curTime
                onShakedCallback()
            }
        }
    }
}
