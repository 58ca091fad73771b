/*
 * Tests the lock screen player against the playback service that OutsideControlsFixture starts. A
 * screen-off broadcast is sent and the looper settled; the next started activity then shows
 * whether the service asked for the lock screen. Buttons and keys on the lock screen become
 * service intents, which commands() collects. The test feeds them back with command() so the
 * service actually moves on. The service is stopped after each test.
 */
package io.landaria.player.Activities

import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Services.OutsideControlsFixture.assertBecomes
import io.landaria.player.Services.OutsideControlsFixture.command
import io.landaria.player.Services.OutsideControlsFixture.idleUntil
import io.landaria.player.Services.OutsideControlsFixture.commands
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.stopService
import io.landaria.player.Views.SeekableView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopService()

    /**
     * Returns null when nothing was started for the screen-off broadcast. settle() lets the
     * receiver and the service react before the started activity is read.
     */
    private fun screenOff(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Both times are 0, with no meta state, device or scancode. repeat and flags carry the
     * long-press case.
     */
    private fun key(action: Int, code: Int, repeat: Int = 0, flags: Int = 0) =
            KeyEvent(0, 0, action, code, repeat, 0, 0, 0, flags)

    @Test
    fun theScreenGoingOffWhilePlayingShowsTheLockScreenPlayerWhichControlsTheService() {
        // lockscreen lets screen-off start the lock screen, and onlongvolume enables track
        // switching on a long volume press.
        App.preferences.edit().putBoolean("lockscreen", true).putBoolean("onlongvolume", true).commit()
        val service = play(app, 2)
        val started = screenOff()!!
        assertEquals(LockScreenActivity::class.java.name, started.component!!.className)

        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, started).setup()
        val screen = lock.get()
        assertEquals("Tune 1", screen.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertEquals("Band 1", screen.findViewById<TextView>(R.id.textArtist).text.toString())
        // The result is dropped, which clears whatever was sent while the screen set up, so the
        // next assert sees only the click's command.
        commands(app)

        screen.findViewById<View>(R.id.imageNext).performClick()
        assertEquals(listOf("io.landaria.player.action.next"), commands(app))
        // The lock screen only sends the intent. The test delivers it to the service so the
        // service switches tracks and the screen's title follows.
        command(service, Intent("io.landaria.player.action.next"))
        assertBecomes("Tune 2") { screen.findViewById<TextView>(R.id.toolbarTitle).text.toString() }

        // A long press of volume down plays the previous track.
        screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // A second down with repeat 1 and FLAG_LONG_PRESS is what a held key produces, so this
        // pair followed by the up forms one long press.
        screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1, KeyEvent.FLAG_LONG_PRESS))
        screen.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(commands(app).contains("io.landaria.player.action.previous"))
        lock.pause().stop().destroy()
    }

    @Test
    fun noLockScreenWhenTheSettingIsOffOrNothingPlaysUntilTheSettingIsSwitchedOn() {
        // The lockscreen setting is still off here, so screen-off starts nothing even while a
        // track plays.
        val service = play(app, 2)
        assertNull(screenOff())

        App.preferences.edit().putBoolean("lockscreen", true).commit()
        // The preference is committed and then announced to the service with its key in the
        // Landaria.Key extra.
        command(service, Intent("io.landaria.player.action.SettingsChanged").putExtra("Landaria.Key", "lockscreen"))
        command(service, Intent("io.landaria.player.action.pause"))
        // With the setting on but playback paused, screen-off still starts nothing. Only after
        // play does it bring up the lock screen.
        assertNull(screenOff())
        command(service, Intent("io.landaria.player.action.play"))
        assertEquals(LockScreenActivity::class.java.name, screenOff()!!.component!!.className)
    }

    @Test
    fun theVolumeControlsChangeTheMusicVolume() {
        App.preferences.edit().putBoolean("lockscreen", true).commit()
        val audio = app.getSystemService(AudioManager::class.java)
        // The volume starts at 5, so one step up gives 6 and one volume-down press brings it back
        // to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        play(app, 2)
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java, screenOff()).setup()
        val screen = lock.get()
        val seek = screen.findViewById<View>(R.id.seekVolume) as SeekableView
        // The seek bar's progress is volume*1000/max in integer division; with a maximum of 15,
        // for example, 5 gives 333.
        assertEquals(5 * 1000 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.progress)

        val louder = screen.findViewById<View>(R.id.increase_volume_button)
        // A down followed by an up 10 ms later makes one tap, which raises the music volume by one
        // step.
        louder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        louder.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Without the long-press setting a volume key changes the volume and sends nothing.
        screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        screen.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Only the volume changed: no track command was sent.
        assertTrue(commands(app).none { it.endsWith(".next") || it.endsWith(".previous") })
        lock.pause().stop().destroy()
    }
}
