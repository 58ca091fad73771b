/*
 * Drives the bass equalizer page against the real PlayingService and checks that a band's level
 * reaches both the stored preferences and the peak equalizer on the playing channel. Each test
 * resets the shared player first and stops the started service afterwards. Each test also starts
 * playback before it opens the screen, so a channel exists for the effect checks.
 */
package io.landaria.player.Fragments.equalizer

import android.widget.SeekBar
import com.un4seen.bass.BASS_FX
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.deliverStartedServices
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.drag
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.effects
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.openEqualizer
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.page
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.peakEqGain
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.startPlaying
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EqualizerBandTest {

    @Before
    fun setUp() = EqualizerTestKit.resetPlayer()

    @After
    fun tearDown() = EqualizerTestKit.stopService()

    @Test
    fun draggingABandStoresItAndSetsThatBandOnThePlayingChannel() {
        startPlaying()
        // Seek ids count from 1, while preference keys and band numbers count from 0, so seek3 is
        // stored as "equal2" and sets band 2.
        val seek = page<BassEqualizerFragment>(openEqualizer()).view!!.findViewById<SeekBar>(R.id.seek3)

        drag(seek, 80)

        // The default 50 is the flat level, so this passes only once the drag has actually written
        // 80.
        assertEquals(80, App.preferences.getInt("equal2", 50))
        // Progress 80 is +9 dB.
        assertEquals(9f, peakEqGain(2), 0.01f)
    }

    @Test
    fun turningTheEqualizerOffAndOnRestoresTheBands() {
        val service = startPlaying()
        val activity = openEqualizer()
        val seek = page<BassEqualizerFragment>(activity).view!!.findViewById<SeekBar>(R.id.seek3)
        drag(seek, 80)

        // Switching the equalizer sends its commands to the service as started intents. They take
        // effect only after deliverStartedServices hands them over, and the assertions after each
        // switch rely on that order.
        shadowOf(activity).clickMenuItem(948753) // disable
        deliverStartedServices(service)

        // The track is reopened without effects; the screen shows flat bands and keeps the stored one.
        assertFalse(App.preferences.getBoolean("equalizer", true))
        assertTrue(effects(BASS_FX.BASS_FX_BFX_PEAKEQ).isEmpty())
        assertEquals(50, seek.progress)
        assertFalse(seek.isEnabled)
        assertEquals(80, App.preferences.getInt("equal2", 50))

        shadowOf(activity).clickMenuItem(294034) // enable
        deliverStartedServices(service)

        // Re-enabling reads the kept 80 back into the bar and enables it again.
        assertEquals(80, seek.progress)
        assertTrue(seek.isEnabled)
        assertEquals(9f, peakEqGain(2), 0.01f)
    }
}
