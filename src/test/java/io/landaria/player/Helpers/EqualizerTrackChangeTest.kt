/*
 * Checks under Robolectric that the player keeps the stored equalizer bands and speed when it
 * opens the next track, and that a track gets no effects when the equalizer preference is off.
 * Each test starts from resetPlayer and ends with stopService. EqualizerTestKit opens the
 * equalizer pages and drags their seek bars, which write the preferences the player reads, and
 * BassProbe lists the effects on a stream handle.
 */
package io.landaria.player.Helpers

import android.content.Intent
import android.os.Looper
import android.widget.SeekBar
import com.un4seen.bass.BassProbe
import io.landaria.player.App
import io.landaria.player.Fragments.equalizer.BassEqualizerFragment
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.Fragments.equalizer.EqualizerTestKit
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.drag
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.openEqualizer
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.page
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.peakEqGain
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.startPlaying
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The player reattaches the stored effects to each track it opens (BassPlayer.applyPrefEffects). */
@RunWith(RobolectricTestRunner::class)
class EqualizerTrackChangeTest {

    @Before
    fun setUp() = EqualizerTestKit.resetPlayer()

    @After
    fun tearDown() = EqualizerTestKit.stopService()

    /** Seconds played after the given time of playing. */
    private fun playedAfter(seconds: Long): Int {
        // Advances the main looper's clock and reports how far the position moved. At speed x2,
        // four seconds give 8.
        val start = PlayingService.player.position
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return PlayingService.player.position - start
    }

    @Test
    fun bandsAndSpeedFollowTheNextTrack() {
        val service = startPlaying(2)
        // Sets one band on the BASS page; its gain is read back on the next track's stream.
        drag(page<BassEqualizerFragment>(openEqualizer(0)).view!!.findViewById<SeekBar>(R.id.seek3), 80)
        // Progress 150 is speed x2.00.
        drag(page<EqualizerFragment>(openEqualizer(2)).view!!.findViewById<SeekBar>(R.id.equal21), 150)
        assertEquals(150, App.preferences.getInt("equal21", 100))
        assertEquals(8, playedAfter(4))
        // Kept to prove that the next action opened a new stream rather than reusing this one.
        val first = PlayingService.player.getStreamHandle()

        // Delivers the next action straight to the running service; the following idle lets it
        // open the track.
        service.onStartCommand(Intent("io.landaria.player.action.next"), 0, 3)
        shadowOf(Looper.getMainLooper()).idle()

        assertNotEquals(first, PlayingService.player.getStreamHandle())
        assertEquals(9f, peakEqGain(2), 0.01f)
        assertEquals(8, playedAfter(4))
    }

    @Test
    fun withTheEqualizerSettingOffATrackPlaysWithoutEffects() {
        // The band and speed preferences are switched on while the master equalizer flag is off,
        // so an empty effect list shows that the master flag wins.
        App.preferences.edit().putBoolean("equalizer", false).putBoolean("btn16", true).putFloat("equalF16", 70f)
                .putBoolean("btn25", true).putInt("equal12", 80).commit()

        startPlaying()

        assertTrue(PlayingService.isPlaying)
        assertEquals(emptyList<Int>(), BassProbe.effects(PlayingService.player.getStreamHandle()))
    }
}
