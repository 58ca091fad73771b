/*
 * Exercises HeadsetMiniService, which turns a headset plug or a Bluetooth connection into a play
 * command for PlayingService, and the boot broadcast that starts it. Preferences are written
 * before the service is built, and a sticky plug broadcast gives its receiver the current state on
 * registration. settle runs pending work before each check. nextCommand returns the next service
 * start the app asked for, or null when there is none. PlayingService is stopped after every test.
 */
package io.landaria.player.Services

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import io.landaria.player.App
import io.landaria.player.Services.OutsideControlsFixture.nextCommand
import io.landaria.player.Services.OutsideControlsFixture.setQueue
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.startService
import io.landaria.player.Services.OutsideControlsFixture.stopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HeadsetMiniServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopService()

    /**
     * 1 means plugged in and 0 unplugged, in the "state" extra of ACTION_HEADSET_PLUG.
     */
    private fun plug(state: Int) {
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))
        settle()
    }

    /**
     * The headset service as boot starts it, the headset plugged in or not; the system hands the
     * sticky plug state to its receiver at once.
     */
    private fun startHeadsetService(plugPlay: Boolean, bluetoothPlay: Boolean = false, plugged: Boolean = false) = run {
        App.preferences.edit().putBoolean(HeadsetMiniService.pluggedPlayKey, plugPlay)
                .putBoolean(HeadsetMiniService.bluetoothConnKey, bluetoothPlay).commit()
        // Sent sticky, so the receiver registered in create gets this state at once. The second
        // test shows that this initial state alone does not start playback.
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", if (plugged) 1 else 0))
        // The controller is returned so a test can destroy the service before building another
        // one.
        val controller = Robolectric.buildService(HeadsetMiniService::class.java).create().startCommand(0, 1)
        settle()
        controller
    }

    @Test
    fun aHeadsetPlugWithThePreferenceOnStartsPlayback() {
        setQueue(app, 2)
        val headset = startHeadsetService(plugPlay = true)
        plug(1)
        // The play command is only requested here; it has no effect until startService hands it to
        // PlayingService.
        val command = nextCommand(app)!!
        assertEquals("io.landaria.player.action.play", command.action)

        startService(command)
        assertTrue(PlayingService.isPlaying)
        // setQueue(app, 2) queues two tracks, and playback begins at the first, "Tune 1".
        assertEquals("Tune 1", PlayingService.currentAudio!!.artistName)
        headset.destroy()
    }

    @Test
    fun aHeadsetPluggedInBeforeAnUnplugAndAPlugWithThePreferenceOffStartNothing() {
        val headset = startHeadsetService(plugPlay = true, plugged = true)
        // Plugged in at start, then unplugged: neither event is a new plug, so nothing starts.
        assertNull("the state of a headset plugged in before is no plug", nextCommand(app))
        plug(0)
        assertNull(nextCommand(app))
        headset.destroy()

        // The plug preference is off and only the Bluetooth one is on, so a wired plug must start
        // nothing.
        startHeadsetService(plugPlay = false, bluetoothPlay = true).also { plug(1) }.destroy()
        assertNull(nextCommand(app))
    }

    @Test
    fun bluetoothConnectionsPlayOnlyWithTheirOwnPreference() {
        val bluetooth = Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
        // The reverse case: only the plug preference is on, so a Bluetooth connection must start
        // nothing.
        startHeadsetService(plugPlay = true).also { app.sendBroadcast(bluetooth); settle() }.destroy()
        assertNull(nextCommand(app))

        startHeadsetService(plugPlay = false, bluetoothPlay = true).also { app.sendBroadcast(bluetooth); settle() }.destroy()
        assertEquals("io.landaria.player.action.play", nextCommand(app)!!.action)
    }

    @Test
    fun nothingStartsDuringACallOrWhileTheServiceRuns() {
        val headset = startHeadsetService(plugPlay = true)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        plug(1)
        assertNull(nextCommand(app))

        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        setQueue(app, 1)
        // PlayingService is now running, paused, so a new plug must not start it again.
        startService(Intent("io.landaria.player.action.pause"))
        plug(0)
        plug(1)
        assertNull("a running service is not restarted", nextCommand(app))
        headset.destroy()
    }

    /**
     * Whether the boot broadcast, on a system of that version, starts the headset service.
     */
    private fun bootStartsHeadsetService(sdk: Int, plugPlay: Boolean, bluetoothPlay: Boolean): Boolean {
        App.preferences.edit().putBoolean(HeadsetMiniService.pluggedPlayKey, plugPlay)
                .putBoolean(HeadsetMiniService.bluetoothConnKey, bluetoothPlay).commit()
        val real = Build.VERSION.SDK_INT
        // SDK_INT is overwritten through reflection. The finally block restores the real level
        // even if the broadcast throws, so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, CommonReceiver::class.java))
            settle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
        }
        // Drains every started service and is true if any of them targets HeadsetMiniService.
        // Draining also empties the list, so the next call in the same test starts from nothing.
        return generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == HeadsetMiniService::class.java.name }
    }

    @Test
    fun bootStartsTheHeadsetServiceBeforeOreoWhenEitherAutoPlaySettingIsOn() {
        assertTrue(bootStartsHeadsetService(Build.VERSION_CODES.N_MR1, plugPlay = true, bluetoothPlay = false))
        assertTrue(bootStartsHeadsetService(Build.VERSION_CODES.N_MR1, plugPlay = false, bluetoothPlay = true))
        assertFalse(bootStartsHeadsetService(Build.VERSION_CODES.N_MR1, plugPlay = false, bluetoothPlay = false))
        assertFalse("from O no service may start in the background at boot",
                bootStartsHeadsetService(Build.VERSION_CODES.O, plugPlay = true, bluetoothPlay = true))
    }
}
