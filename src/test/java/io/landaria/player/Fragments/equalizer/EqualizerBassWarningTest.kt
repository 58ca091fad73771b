/*
 * Checks the warning that appears when the bass knob goes high while the compressor knob is low,
 * on the effects page opened at index 1. The first pair of turns stays silent because the
 * compressor sits at 60. The second pair, with the compressor at 30, raises the dialog, which is
 * found by its tag. Confirming the dialog moves the compressor to 50, both in preferences and on
 * the knob.
 */
package io.landaria.player.Fragments.equalizer

import android.view.View
import io.landaria.player.App
import io.landaria.player.Dialogs.AlertDialog
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.openEqualizer
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.page
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.turn
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerBassWarningTest {

    @Before
    fun setUp() = EqualizerTestKit.resetPlayer()

    @Test
    fun bassPushedHighWarnsOnlyWhileTheCompressorIsBelowHalfAndTheWarningSetsItToHalf() {
        val activity = openEqualizer(1)
        val page = page<EqualizerBandsFragment>(activity)
        val bass = page.view!!.findViewById<View>(R.id.band1)
        // seeks[1] is the compressor knob, stored under "equalF17".
        val compressor = page.seeks[1]
        fun warning() = activity.supportFragmentManager.findFragmentByTag("AlertBassDialog") as AlertDialog?

        turn(compressor, 60.0)
        turn(bass, 80.0)
        assertNull(warning())

        turn(compressor, 30.0)
        turn(bass, 85.0)
        val dialog = warning()
        assertNotNull(dialog)

        dialog!!.view!!.findViewById<View>(R.id.buttonSure).performClick()
        // Idling the main looper after the click lets any posted work finish before the stored
        // value and the knob are read.
        EqualizerTestKit.idle()
        assertEquals(50f, App.preferences.getFloat("equalF17", 0f))
        assertEquals(50f, compressor.progress)
        assertTrue(compressor.isButtonSelected)
    }
}
