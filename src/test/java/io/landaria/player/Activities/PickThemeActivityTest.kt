/*
 * Tests the theme picker through to the next screen. pickAndGoOn launches the picker and taps a
 * theme and then Next. It checks that the first-run flag is cleared and MainActivity is started.
 * themedScreenIsDark opens the settings screen and reads the isDarkTheme attribute from its theme.
 * The last test holds the dark download on a socket that never answers, to check that recreating
 * the picker mid-download saves and opens nothing.
 */
package io.landaria.player.Activities

import android.os.Looper
import android.view.View
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

/** The theme picker stores light or dark, and the next screen takes that theme. */
@RunWith(RobolectricTestRunner::class)
class PickThemeActivityTest {

    @get:Rule
    val activities = LaunchedActivities()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pickAndGoOn(button: Int) {
        val picker = activities.launch(PickThemeActivity::class.java).get()
        idle()
        picker.findViewById<View>(button)!!.performClick()
        picker.findViewById<View>(R.id.buttonNext)!!.performClick()
        idle()
        // The read defaults to true, so false shows the picker wrote the flag.
        assertFalse(App.preferences.getBoolean("need_to_show_pick_theme", true))
        assertEquals(MainActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
    }

    /**
     * Opens a themed screen. (The settings screen rather than the main one: under Robolectric a skin's
     * Resources load framework drawable classes through the system class loader, which the main
     * screen's progress bars need.)
     */
    private fun themedScreenIsDark(): Boolean {
        val screen = activities.launch(PrefActivity::class.java).get()
        // The screen must take App's current theme id; otherwise the attribute read below would
        // say nothing about the choice.
        assertEquals(App.instance.themeId, screen.themeResId)
        return ResourceUtils.resolveBooleanAttr(R.attr.isDarkTheme, screen)
    }

    @Test
    fun darkChoiceLoadsTheSkinAndTheNextScreenIsDark() {
        // The installed file's path is what must end up stored as cur_theme_path_1.
        val file = SkinFixture.installJblackFile()

        pickAndGoOn(R.id.darkTheme)

        assertEquals(SkinFixture.JBLACK, App.preferences.getString("cur_theme_package_1", null))
        assertEquals(file.absolutePath, App.preferences.getString("cur_theme_path_1", null))
        // The default is 0, so any other value shows the first use of dark was recorded; that time
        // is what starts the trial.
        assertNotEquals(0L, App.preferences.getLong("dark_theme_applied_first_time", 0L))
        assertTrue(themedScreenIsDark())
    }

    @Test
    fun lightChoiceAfterDarkBringsTheDefaultThemeBack() {
        // Starting from a loaded dark skin gives the light choice something to undo.
        App.instance.loadSkin(SkinFixture.installJblackFile(), SkinFixture.JBLACK, true)

        pickAndGoOn(R.id.lightTheme)

        // The default here is 0, so the check needs the stored id to be Theme_Base, not merely
        // present.
        assertEquals(R.style.Theme_Base, App.preferences.getInt("cur_theme_id_1", 0))
        assertNull(App.preferences.getString("cur_theme_package_1", null))
        assertFalse(themedScreenIsDark())
    }

    @Test
    fun turningTheScreenWhileTheDarkThemeDownloadsSavesNothingAndOpensNothing() {
        val api = URI(BuildConfig.API_BASE_URL)
        // In place of the server: it takes the download's first request (the theme addresses) and never answers.
        ServerSocket(api.port, 50, InetAddress.getByName(api.host)).use { server ->
            server.soTimeout = 10_000
            // The picker is launched before accept(), which blocks until the picker's first
            // request arrives.
            val controller = activities.launch(PickThemeActivity::class.java)
            val picker = controller.get()
            server.accept().use {
                idle()
                picker.findViewById<View>(R.id.darkTheme)!!.performClick()
                picker.findViewById<View>(R.id.buttonNext)!!.performClick()
                idle()
                assertTrue(picker.progressDialog!!.isShowing)
                // Recreating destroys this picker while its request is still unanswered. The old
                // instance must then start nothing and save nothing.
                controller.recreate()
                idle()
            }
            // Checked on the old instance once the accepted connection has been closed.
            assertNull(shadowOf(picker).nextStartedActivity)
        }
        // The flag is still true, because the choice was never completed.
        assertTrue(App.preferences.getBoolean("need_to_show_pick_theme", true))
        assertNull(App.preferences.getString("cur_theme_package_1", null))
        assertEquals(0L, App.preferences.getLong("dark_theme_applied_first_time", 0L))
    }
}
