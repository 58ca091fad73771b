/*
 * Tests shake-to-skip with Robolectric's sensor shadow. Each test adds a fake accelerometer, sets
 * the "sensor_value" sensitivity preference and starts playback of three tracks through
 * OutsideControlsFixture. It then feeds accelerometer readings to whatever listeners are
 * registered. PlayingService.indexTrack shows whether a shake moved to the next track, and the
 * shadow's listener list shows whether the service still listens.
 */
package io.landaria.player.Services

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import io.landaria.player.App
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.stopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)

    /**
     * The shadow SensorManager starts with no sensors, so this runs before each test to let
     * getDefaultSensor in accelerate, and any listener asking for an accelerometer, find one.
     */
    @Before
    fun addAccelerometer() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

    @After
    fun stop() = stopService()

    /**
     * Only x changes between calls, with z held near gravity, so alternating 30 and 0 gives steps
     * of 30 m/s² in one axis.
     */
    private fun accelerate(x: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(x, 0f, 9.8f)).build())

    @Test
    fun aShakeSkipsToTheNextTrack() {
        App.preferences.edit().putInt("sensor_value", 10).commit()
        play(app, 3)
        accelerate(30f)
        accelerate(0f)
        accelerate(30f)
        settle()
        assertEquals("shakes closer than half a second count once", 1, PlayingService.indexTrack)
        // These extra settle calls come before the next shake, which, unlike the quick second
        // shake above, moves the track on to index 2.
        repeat(2) { settle() }
        accelerate(0f)
        accelerate(30f)
        settle()
        assertEquals(2, PlayingService.indexTrack)
    }

    @Test
    fun theSensitivitySetsTheThresholdAndZeroStopsListening() {
        App.preferences.edit().putInt("sensor_value", 1).commit()
        play(app, 3)
        // A step of 20 stays under the threshold that sensitivity 1 sets, so the track stays at 0.
        accelerate(20f)
        settle()
        assertEquals("sensitivity 1 needs more than 30 m/s² of change", 0, PlayingService.indexTrack)

        // Sensitivity 0 plus the settings-changed action, whose extra names the changed key, must
        // leave no registered sensor listener.
        App.preferences.edit().putInt("sensor_value", 0).commit()
        PlayingService.instance.sendIntentAction("io.landaria.player.action.SettingsChanged", false,
                Intent().putExtra("Landaria.Key", "sensor_value"))
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }
}
