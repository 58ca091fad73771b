/*
 * Robolectric tests of the settings screen. Each test opens PrefActivity, either directly or
 * through the main screen's drawer item, and clicks a row. Where the row opens a dialog, the test
 * drives it, then checks the value stored in App.preferences and the effect on the part that reads
 * it. Other parts learn of a change through started-service intents (SettingsChanged,
 * reload_track), which nextStarted finds. Where needed, the tests hand those intents to a
 * PlayingService built for the test. Other results are read from BASS config, the theme colour,
 * registered receivers or started services.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.un4seen.bass.BASS
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.LaunchedActivities
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.ColorPickerDialog
import io.landaria.player.Dialogs.InputDialog
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Dialogs.PrefSeekDialog
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Services.PlayingService
import io.landaria.player.Views.Compound.CompoundMenuItem
import io.landaria.player.vk.offline.VkOfflineKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** Settings rows store their values under the keys their readers use, and the readers hear of it. */
@RunWith(RobolectricTestRunner::class)
class PrefFragmentTest {

    @get:Rule
    val activities = LaunchedActivities()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling after launch lets the rows finish setting up before a test clicks them.
     */
    private fun openSettings() = activities.launch(PrefActivity::class.java).get().also { idle() }

    /** Opens the settings the way the program does: the drawer's Settings item on the main screen. */
    private fun openSettingsFromTheMenu(): PrefActivity {
        val main = activities.launch(MainActivity::class.java).get()
        idle()
        // Depth first, returning the first CompoundMenuItem whose label text equals the settings
        // string, or null when none matches.
        fun find(v: View): View? = when {
            v is CompoundMenuItem && v.findViewById<TextView>(R.id.textItemMenu)?.text == main.getString(R.string.settings) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(main.menuFragment.requireView())!!.performClick()
        // The click only records the intent; launching PrefActivity with it gives the settings the
        // same extras the drawer passes.
        val intent = shadowOf(main).nextStartedActivity
        return activities.launch(PrefActivity::class.java, intent).get().also { idle() }
    }

    /** The next service intent with this action (the main screen also binds billing and others). */
    private fun nextStarted(activity: PrefActivity, action: String): Intent =
            generateSequence { shadowOf(activity).nextStartedService }.first { it.action == action }

    /**
     * True when any receiver on the application listens for ACTION_SCREEN_OFF; the service
     * registers one once the lock screen setting is on.
     */
    private fun screenOffReceiverRegistered() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) }

    @Test
    fun lockScreenSwitchReachesThePlayingService() {
        // Starting from false, so the service created next registers no receiver and the click has
        // something to turn on.
        App.preferences.edit().putBoolean("lockscreen", false).commit()
        val service = Robolectric.buildService(PlayingService::class.java).create()
        assertFalse(screenOffReceiverRegistered())
        val activity = openSettingsFromTheMenu()

        activity.findViewById<View>(R.id.prefLockScreen)!!.performClick()

        assertTrue(App.preferences.getBoolean("lockscreen", false))
        val intent = nextStarted(activity, "io.landaria.player.action.SettingsChanged")
        // Landaria.Key names the changed preference, so the service knows which setting to reread.
        assertEquals("lockscreen", intent.getStringExtra("Landaria.Key"))
        // The receiver appears only after the service handles the intent; storing the preference
        // alone is not enough.
        service.withIntent(intent).startCommand(0, 1)
        assertTrue(screenOffReceiverRegistered())
        service.destroy()
    }

    @Test
    fun audioOutputChoiceIsStoredForBassAndReloadsTheTrack() {
        val activity = openSettings()
        // Resets the option the check below reads, so a 1 there can only come from the new choice.
        BASS.BASS_SetConfig(67, 0)

        activity.findViewById<View>(R.id.prefCompression)!!.performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PrefDialog") as PrefDialog
        val list = dialog.requireView().findViewById<ListView>(R.id.listView)!!
        // Clicks the third entry; its position 2 and the array's third string are what the
        // assertions expect to be stored.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        idle()

        assertEquals(2, App.preferences.getInt("audiooutput2_pos", 1))
        assertEquals(activity.resources.getStringArray(R.array.pref_audio_outputs)[2], App.preferences.getString("audiooutput2", null))
        // App.initBass read the new position: AAudio output is switched on.
        assertEquals(1, BASS.BASS_GetConfig(67))
        // Needs the reload_track intent to exist; no return value is checked.
        nextStarted(activity, "io.landaria.player.action.reload_track")
    }

    @Test
    fun languageAndTagEncodingRowsShowTheirValueAndAChosenEncodingAtOnce() {
        val activity = openSettingsFromTheMenu()
        // A hidden second title gives null from takeIf, and null.toString() is "null", which fails
        // against any real value.
        fun shownValue(row: Int) = activity.findViewById<View>(row)!!.findViewById<TextView>(R.id.text_second_title)!!
                .takeIf { it.isShown }?.text.toString()
        assertEquals(Locale.getDefault().language, shownValue(R.id.prefLanguage))
        assertEquals(activity.getString(R.string.pref_encoding_default), shownValue(R.id.prefEncoding))

        activity.findViewById<View>(R.id.prefEncoding)!!.performClick()
        idle()
        val list = (activity.supportFragmentManager.findFragmentByTag("PrefDialog") as PrefDialog).requireView().findViewById<ListView>(R.id.listView)!!
        // Entry 1 is expected to store "Russian - Cp1251" under encoding.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()

        // Read without reopening the screen: the row updates as soon as the dialog's choice is
        // stored.
        assertEquals("Russian - Cp1251", shownValue(R.id.prefEncoding))
        assertEquals("Russian - Cp1251", App.preferences.getString("encoding", null))
    }

    @Test
    fun crossfadeLengthReachesThePlayerFade() {
        val service = Robolectric.buildService(PlayingService::class.java).create()
        val activity = openSettings()

        activity.findViewById<View>(R.id.prefCrossFadeLength)!!.performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PrefSeekDialog") as PrefSeekDialog
        // Progress 6 is expected to store 3000 under crossfadelength once OK is pressed.
        dialog.requireView().findViewById<SeekBar>(R.id.seekBar)!!.progress = 6
        dialog.requireView().findViewById<View>(R.id.buttonOk)!!.performClick()
        idle()

        assertEquals(3000, App.preferences.getInt("crossfadelength", 0))
        // The player's fade changes only after the service handles the SettingsChanged intent.
        service.withIntent(nextStarted(activity, "io.landaria.player.action.SettingsChanged")).startCommand(0, 1)
        assertEquals(3000, PlayingService.player.getFadeDuration())
        service.destroy()
    }

    @Test
    fun colourTypedInThePickerBecomesTheThemeColour() {
        val activity = openSettings()

        activity.findViewById<View>(R.id.prefElementsColor)!!.performClick()
        idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("ColorPickerDialog") as ColorPickerDialog
        picker.requireView().findViewById<View>(R.id.colorHex)!!.performClick()
        idle()
        val input = (activity.supportFragmentManager.findFragmentByTag("InputDialog") as InputDialog).requireView()
        input.findViewById<EditText>(R.id.input_box)!!.setText("#FF2196F3")
        input.findViewById<View>(R.id.buttonSaveNewDialog)!!.performClick()
        picker.requireView().findViewById<View>(R.id.buttonOk)!!.performClick()
        idle()

        // 0xFF2196F3 is a Long literal in Kotlin; toInt keeps its 32 bits, giving the negative Int
        // that Android colours use.
        assertEquals(0xFF2196F3.toInt(), App.preferences.getInt("intColor", 0))
        assertEquals("#FF2196F3", App.preferences.getString("stringColor", null))
        // Choosing a colour turns off the average-colour preference, whose default here is true.
        assertFalse(App.preferences.getBoolean("averagecolor", true))
        assertEquals(0xFF2196F3.toInt(), AbsMainActivity.themeColor)
    }

    @Test
    fun withVkRegisteredItsRowsAreInTheSettingsAndTheBroadcastSwitchIsStored() {
        // Enabled before the screen opens, so the VK rows are built with it.
        VkOfflineKit.enableVkPlugin()
        val activity = openSettingsFromTheMenu()

        listOf(R.id.prefVkLogout, R.id.prefVkFolder, R.id.deleteCachePref).forEach { assertTrue(activity.findViewById<View>(it)!!.isShown) }
        activity.findViewById<View>(R.id.prefBroadcast)!!.performClick()
        assertTrue(App.preferences.getBoolean("isBroadcast", false))
        VkOfflineKit.reset()
    }

    @Test
    fun aboutNamesTheVersion() {
        val about = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains " v.1.0", ignoring case, so
        // exactly one view inside the About row may hold it.
        openSettingsFromTheMenu().findViewById<View>(R.id.prefAbout)!!.findViewsWithText(about, " v.1.0", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, about.size)
    }

    @Test
    fun turningHeadsetAutoPlayOnStartsTheHeadsetServiceAndSoDoesTheMainScreenThen() {
        // Off at first, so opening the main screen starts no headset service and the first check
        // is meaningful.
        App.preferences.edit().putBoolean(HeadsetMiniService.pluggedPlayKey, false).commit()
        // Drains every started service intent, so each call only sees services started since the
        // previous call.
        fun headsetServiceStarted() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
                .any { it.component?.className == HeadsetMiniService::class.java.name }
        val activity = openSettingsFromTheMenu()
        assertFalse(headsetServiceStarted())

        activity.findViewById<View>(R.id.prefHeadsetPlay)!!.performClick()
        assertTrue(headsetServiceStarted())
        activities.launch(MainActivity::class.java)
        // Launching the main screen again, with the preference now on, starts the headset service
        // anew.
        assertTrue(headsetServiceStarted())
    }
}
