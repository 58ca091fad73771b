/*
 * Exercises saving, refusing, applying and deleting equalizer presets through the screen's own
 * dialogs. Results are read back from the preset store, the preferences, the toolbar title and,
 * when a track plays, the channel's effects. saveAs and pick wrap the two dialog flows: saveAs
 * waits out the name check on the io thread, and pick clicks a preset by its index in readPresets.
 * Each test starts from a reset player and stops any started service afterwards.
 */
package io.landaria.player.Fragments.equalizer

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.PresetsDialog
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.drag
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.effects
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.host
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.idle
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.openEqualizer
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.page
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.peakEqGain
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.startPlaying
import io.landaria.player.Fragments.equalizer.EqualizerTestKit.turn
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.R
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
class EqualizerPresetTest {

    @Before
    fun setUp() = EqualizerTestKit.resetPlayer()

    @After
    fun tearDown() = EqualizerTestKit.stopService()

    /**
     * The seek views are listed in band order, so bandIds[i] pairs with preference "equal$i" and
     * with peak equalizer band i.
     */
    private val bandIds = intArrayOf(R.id.seek1, R.id.seek2, R.id.seek3, R.id.seek4, R.id.seek5, R.id.seek6,
            R.id.seek7, R.id.seek8, R.id.seek9, R.id.seek10, R.id.seek11, R.id.seek12)

    /**
     * Returns null when no preset has that name, which is how a deletion is proven.
     */
    private fun preset(name: String) = AppHolder.getInstance().readPresets().firstOrNull { it.name == name }

    /** Opens "Save as", types the name and presses save; the name check runs on the io thread. */
    private fun saveAs(activity: EqualizerActivity, name: String): NewPlaylistDialog {
        shadowOf(activity).clickMenuItem(R.id.menu_save_as)
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog
        dialog.view!!.findViewById<EditText>(R.id.edittext).setText(name)
        dialog.view!!.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        val error = dialog.view!!.findViewById<View>(R.id.error_label)
        // Polls for up to five seconds, sleeping 20 ms and idling the main looper on each turn. It
        // stops early once the dialog is removed (the name was accepted) or its error label shows
        // (the name was refused); the caller's assertions tell which happened.
        val end = System.currentTimeMillis() + 5000
        while (dialog.isAdded && error.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        return dialog
    }

    /** Opens the preset list from the toolbar title and picks the named preset. */
    private fun pick(activity: EqualizerActivity, name: String): PresetsDialog {
        host(activity).presetTitle.performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PresetsDialog") as PresetsDialog
        val list = dialog.view!!.findViewById<ListView>(R.id.listView)
        // The row position is taken as the index in readPresets, so this relies on the dialog
        // listing presets in that order; a missing name gives -1.
        val pos = AppHolder.getInstance().readPresets().indexOfFirst { it.name == name }
        // A row view built by the adapter is passed, so the item click listener gets the same
        // arguments as a real tap.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        idle()
        return dialog
    }

    @Test
    fun savingStoresTheCurrentBandsUnderTheNewName() {
        val activity = openEqualizer()
        drag(page<BassEqualizerFragment>(activity).view!!.findViewById(R.id.seek3), 80)

        val dialog = saveAs(activity, "Saved bands")

        // A removed dialog means the name check accepted the name and the save went through.
        assertFalse(dialog.isAdded)
        val saved = preset("Saved bands")!!
        assertEquals(80, saved.band2)
        // Only the dragged band changed; band3, behind seek4, keeps the default 50.
        assertEquals(50, saved.band3)
        assertFalse(saved.isStandart)
        assertEquals("Saved bands", host(activity).presetTitle.text.toString())
        // The stored position is the new preset's index in readPresets; the default -2 makes the
        // check fail if nothing was stored.
        assertEquals(AppHolder.getInstance().readPresets().indexOfFirst { it.name == "Saved bands" },
                App.preferences.getInt(EqualizerFragment2.presetPosKey, -2))
    }

    @Test
    fun savingUnderAnExistingNameIsRefused() {
        val activity = openEqualizer()
        val count = AppHolder.getInstance().countPresets()
        drag(page<BassEqualizerFragment>(activity).view!!.findViewById(R.id.seek3), 80)

        val dialog = saveAs(activity, "Rock")

        // The dialog stays open, so saveAs returned because the error label became visible.
        assertTrue(dialog.isAdded)
        assertEquals(activity.getString(R.string.name_is_taken),
                dialog.view!!.findViewById<TextView>(R.id.error_label).text.toString())
        assertEquals(count, AppHolder.getInstance().countPresets())
        val rock = preset("Rock")!!
        assertTrue(rock.isStandart)
        // Rock is a standard preset and keeps its own band2 of 48 rather than the dragged 80.
        assertEquals(48, rock.band2)
    }

    @Test
    fun applyingAPresetSetsAllBands() {
        startPlaying()
        val activity = openEqualizer()
        val view = page<BassEqualizerFragment>(activity).view!!
        val data: PresetData = preset("Vocal&Bass")!!
        // The levels are read before picking, so the expectations come from the preset itself
        // rather than from the screen after the change.
        val levels = intArrayOf(data.band0, data.band1, data.band2, data.band3, data.band4, data.band5,
                data.band6, data.band7, data.band8, data.band9, data.band10, data.band11)

        pick(activity, "Vocal&Bass")

        assertEquals("Vocal&Bass", host(activity).presetTitle.text.toString())
        for (i in 0 until 12) {
            assertEquals(levels[i], view.findViewById<SeekBar>(bandIds[i]).progress)
            assertEquals(levels[i], App.preferences.getInt("equal$i", 50))
            // The channel gain must match the level run through the screen's own progress-to-dB
            // conversion.
            assertEquals(BassEqualizerFragment.progressToDb(levels[i].toFloat()), peakEqGain(i), 0.01f)
        }
        // Its mid boost (effect 18) is switched on and attached to the playing channel too.
        assertTrue(App.preferences.getBoolean("btn18", false))
        assertEquals(60f, App.preferences.getFloat("equalF18", 0f))
        val mid = BASS_FX.BASS_BFX_BQF()
        assertTrue(BASS.BASS_FXGetParameters(effects(BASS_FX.BASS_FX_BFX_BQF).single(), mid))
        assertEquals(BASS_FX.BASS_BFX_BQF_PEAKINGEQ, mid.lFilter)
        // The mid boost is a peaking filter whose gain uses the same conversion as the bands,
        // applied here to 60.
        assertEquals(BassEqualizerFragment.progressToDb(60f), mid.fGain, 0.01f)
    }

    @Test
    fun deletingTheChosenPresetRemovesItAndMarksTheBandsUnsaved() {
        val activity = openEqualizer()
        saveAs(activity, "To delete")
        host(activity).presetTitle.performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PresetsDialog") as PresetsDialog
        val list = dialog.view!!.findViewById<ListView>(R.id.listView)
        val pos = AppHolder.getInstance().readPresets().indexOfFirst { it.name == "To delete" }

        // The close icon sits on a row view built by the adapter, so clicking it reaches the same
        // handler a real row would.
        list.adapter.getView(pos, null, list).findViewById<View>(R.id.imageClose).performClick()

        assertEquals(null, preset("To delete"))
        assertEquals(activity.getString(R.string.unsaved), host(activity).presetTitle.text.toString())
        // With the chosen preset gone, the stored position falls back to defaultPresetPos.
        assertEquals(EqualizerFragment2.defaultPresetPos, App.preferences.getInt(EqualizerFragment2.presetPosKey, 0))
    }

    @Test
    fun aPresetKeepsTheEffectLevelsItWasSavedWith() {
        val activity = openEqualizer(1)
        val bass = page<EqualizerBandsFragment>(activity).seeks[0]
        // The dial angle 101 is 22.3 percent.
        turn(bass, 22.38)
        // Checked to within 0.001, so the preset must carry this exact stored level.
        assertEquals(22.3f, App.preferences.getFloat("equalF16", 0f), 0.001f)
        saveAs(activity, "Bass at 22.3")
        // Moving the knob to 60 after saving proves that the later 22.3 comes from the preset.
        turn(bass, 60.0)

        pick(activity, "Bass at 22.3")

        assertEquals(22.3f, App.preferences.getFloat("equalF16", 0f), 0.001f)
        assertEquals(22.3f, bass.progress, 0.001f)
        // Picking the preset also leaves the knob's button selected.
        assertTrue(bass.isButtonSelected)
    }
}
