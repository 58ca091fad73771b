/*
 * Turns the reverb knob on the effects page at index 2 while a track plays, then reads the stored
 * switch, the level and the reverb's parameters back from the channel. Turning the knob to 0 must
 * both clear the stored switch and detach the effect.
 */
package io.landaria.player.Fragments.equalizer

import android.view.View
import com.un4seen.bass.BASS
import io.landaria.player.App
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.effects
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.openEqualizer
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.startPlaying
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.turn
import io.landaria.player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.ln

@RunWith(RobolectricTestRunner::class)
class EqualizerEffectsTest {

    @Before
    fun setUp() = EqualizerTestKit.resetPlayer()

    @After
    fun tearDown() = EqualizerTestKit.stopService()

    @Test
    fun anEffectKnobAttachesItsEffectToThePlayingChannelAndZeroRemovesIt() {
        startPlaying()
        val reverb = EqualizerTestKit.page<EqualizerFragment>(openEqualizer(2)).view!!.findViewById<View>(R.id.band_24)

        turn(reverb, 50.0)

        assertTrue(App.preferences.getBoolean("btn24", false))
        assertEquals(50f, App.preferences.getFloat("equalF24", 0f))
        val params = BASS.BASS_DX8_REVERB()
        // single() also fails the test if turning the knob attached more than one reverb.
        assertTrue(BASS.BASS_FXGetParameters(effects(BASS.BASS_FX_DX8_REVERB).single(), params))
        // At 50 percent the expected mix is 20·ln(0.5), about -13.86.
        assertEquals(20 * ln(0.5f), params.fReverbMix, 0.01f)

        turn(reverb, 0.0)

        // The default true means only a stored false passes.
        assertFalse(App.preferences.getBoolean("btn24", true))
        assertTrue(effects(BASS.BASS_FX_DX8_REVERB).isEmpty())
    }
}
