/*
 * Checks that long presses of the volume keys send next or previous to the playing service only
 * when the onlongvolume preference is on. press() calls commands(app) before the press and ignores
 * that result, sends a key down, optionally a repeated down flagged as a long press, and an up,
 * then settles several times and filters the commands read afterwards for a skip.
 * OutsideControlsFixture supplies both commands and settle.
 */
package io.landaria.player

import android.view.KeyEvent
import io.landaria.player.Services.OutsideControlsFixture.commands
import io.landaria.player.Services.OutsideControlsFixture.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityVolumeKeysTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A KeyEvent with zero times and the given action, key code, repeat count and flags.
     */
    private fun key(action: Int, code: Int, repeat: Int = 0, flags: Int = 0) =
            KeyEvent(0, 0, action, code, repeat, 0, 0, 0, flags)

    /**
     * The skip command a press sends (the service may be asked for other things meanwhile).
     */
    private fun MainActivity.press(code: Int, long: Boolean): String? {
        commands(app)
        dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code))
        // A long press is modelled as a second down with repeat count 1 and FLAG_LONG_PRESS, as
        // the platform sends for a held key.
        if (long) dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, 1, KeyEvent.FLAG_LONG_PRESS))
        dispatchKeyEvent(key(KeyEvent.ACTION_UP, code))
        // When the app does not count as foreground, the command goes out 1.5 s later (StartServiceTask).
        repeat(8) { settle() }
        // singleOrNull gives null when no skip or more than one skip was sent, so a doubled skip
        // also fails the check.
        return commands(app).singleOrNull { it.endsWith(".next") || it.endsWith(".previous") }
    }

    @Test
    fun longPressesOfTheVolumeKeysSkipTracksWhenTheSettingIsOn() {
        // The long-press skip setting is turned on before the activity is made.
        App.preferences.edit().putBoolean("onlongvolume", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("io.landaria.player.action.next", activity.press(KeyEvent.KEYCODE_VOLUME_UP, long = true))
        assertEquals("io.landaria.player.action.previous", activity.press(KeyEvent.KEYCODE_VOLUME_DOWN, long = true))
        assertNull("a short press only changes the volume", activity.press(KeyEvent.KEYCODE_VOLUME_UP, long = false))
    }

    @Test
    fun withoutTheSettingALongPressOnlyChangesTheVolume() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without the preference set, even a long press must send no skip command.
        assertNull(activity.press(KeyEvent.KEYCODE_VOLUME_UP, long = true))
    }
}
