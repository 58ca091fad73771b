/*
 * Checks the broadcasts the service sends for scrobbling apps as OutsideControlsFixture's queue
 * plays. One is the MUSIC_STATUS intent with track, artist, album, length and play state, and the
 * other is the playstatechanged intent with a state per change. Both are read from the application
 * shadow's list of sent broadcasts. The second test shows none are sent before the scrobble
 * setting is switched on, here by a settings command to the running service.
 */
package io.landaria.player.Services

import android.content.Intent
import android.os.Looper
import io.landaria.player.App
import io.landaria.player.Services.OutsideControlsFixture.command
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.stopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScrobbleReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun statuses() = shadowOf(app).broadcastIntents.filter { it.action == "net.jjc1138.android.scrobbler.action.MUSIC_STATUS" }

    @After
    fun stop() = stopService()

    @Test
    fun theScrobbleBroadcastsCarryTheTrackAndItsPlayState() {
        // Set before play so the first track already broadcasts.
        App.preferences.edit().putBoolean("scrobble", true).commit()
        val service = play(app, 2)
        val playing = statuses().last()
        assertEquals("Tune 1", playing.getStringExtra("track"))
        assertEquals("Band 1", playing.getStringExtra("artist"))
        assertEquals("Disc 1", playing.getStringExtra("album"))
        // The fixture's tracks last 120 seconds.
        assertEquals(120, playing.getIntExtra("secs", 0))
        assertTrue(playing.getBooleanExtra("playing", false))
        val simple = shadowOf(app).broadcastIntents.last { it.action == "com.adam.aslfms.notify.playstatechanged" }
        assertEquals("Tune 1", simple.getStringExtra("track"))
        assertEquals(app.packageName, simple.getStringExtra("app-package"))

        command(service, Intent("io.landaria.player.action.pause"))
        assertFalse(statuses().last().getBooleanExtra("playing", true))
        assertEquals("Tune 1", statuses().last().getStringExtra("track"))

        // The Simple Last.fm Scrobbler hears start, pause, resume, and the track's end before the next start.
        command(service, Intent("io.landaria.player.action.play"))
        // Runs the clock through the whole of Tune 1 so it ends and Tune 2 starts; settle then
        // lets the last reports arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        settle()
        val states = shadowOf(app).broadcastIntents.filter { it.action == "com.adam.aslfms.notify.playstatechanged" }
                .map { it.getStringExtra("track") + " " + it.getIntExtra("state", -1) }.distinct()
        assertEquals(listOf("Tune 1 0", "Tune 1 2", "Tune 1 1", "Tune 1 3", "Tune 2 0"), states)
    }

    @Test
    fun nothingIsBroadcastUntilTheSettingIsSwitchedOn() {
        val service = play(app, 2)
        assertTrue(statuses().isEmpty())

        // The running service takes the setting from this command, with no restart.
        command(service, Intent("io.landaria.player.action.SettingsChanged")
                .putExtra("Landaria.Key", "scrobble").putExtra("Landaria.SettingsValue", true))
        command(service, Intent("io.landaria.player.action.next"))
        assertEquals("Tune 2", statuses().last().getStringExtra("track"))
    }
}
