/*
 * Exercises the start-up update check against a LandariaServer that serves a temporary folder. A
 * newer player apk is offered in the "UpdateSureDialog"; once confirmed, the apk is handed to the
 * installer through a file provider. An apk already on disk is offered without fetching it again.
 * An applied skin whose server file has a higher build number is replaced by that file. Each test
 * starts MainActivity inside a `use` block, so the server is closed when the test ends, and
 * StoreFixture resets the event bus before each test and cleans up after it.
 */
package io.landaria.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.landaria.player.Activities.SkinFixture
import io.landaria.player.Activities.StoreFixture
import io.landaria.player.Activities.StoreFixture.waitFor
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.Apis.models.setThemeBuildNumber
import io.landaria.replacement.LandariaServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start-up check for a newer player and a newer build of the applied theme, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {

    /**
     * TemporaryFolder makes a new folder before each test and deletes it afterwards, so no test
     * sees another test's server files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun isolate() = StoreFixture.freshEventBus()

    @After
    fun cleanUp() = StoreFixture.cleanUp()

    /**
     * Lazy, so the folder is built on first use inside a test. The apk's text "new player" lets
     * the tests tell a fresh download apart from a file already on disk ("fetched before").
     */
    private val root by lazy {
        tmp.newFolder("server").also { File(it, "player").mkdirs(); File(it, "player/landaria-b900.apk").writeText("new player") }
    }

    /**
     * The check runs asynchronously, so this waits until a fragment with the tag is attached. The
     * cast fails if that tag names a fragment that is not a DialogFragment.
     */
    private fun updateDialog(main: MainActivity): DialogFragment {
        waitFor { main.supportFragmentManager.findFragmentByTag("UpdateSureDialog") != null }
        return main.supportFragmentManager.findFragmentByTag("UpdateSureDialog") as DialogFragment
    }

    @Test
    fun newerPlayerIsOfferedAndItsApkGoesToTheInstaller() {
        LandariaServer(root).use {
            val main = StoreFixture.start(MainActivity::class.java)
            val dialog = updateDialog(main)
            dialog.view!!.findViewById<View>(R.id.buttonSure).performClick()
            // peekNextStartedActivity leaves the intent in place, so nextStartedActivity on the
            // next line still returns it.
            waitFor { shadowOf(App.instance).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(App.instance).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("io.landaria.player.Helpers.GenericFileProvider.all", install.data!!.authority)
            // The download is expected in the external files folder, or in the internal one when
            // external storage gives null.
            val apk = File(App.instance.getExternalFilesDir(null) ?: App.instance.filesDir, "update.apk")
            assertEquals("new player", apk.readText())
        }
    }

    @Test
    fun apkAlreadyDownloadedIsOfferedAtOnceAndInstalledWithoutFetchingAgain() {
        val apk = File(App.instance.getExternalFilesDir(null) ?: App.instance.filesDir, "update.apk")
        apk.writeText("fetched before")
        // The stored url matches the server's path to the apk, which marks update.apk as the
        // download of the offered player.
        App.preferences.edit().putString("downloaded_update_url", "${BuildConfig.API_BASE_URL}files/player/landaria-b900.apk")
                .putLong("check_player_version_and_themes", System.currentTimeMillis()).commit()
        LandariaServer(root).use {
            val main = StoreFixture.start(MainActivity::class.java)
            val dialog = updateDialog(main)
            assertEquals(main.getString(R.string.update_downloaded_install), dialog.view!!.findViewById<TextView>(R.id.tvSubtitle).text.toString())
            dialog.view!!.findViewById<View>(R.id.buttonSure).performClick()
            // No waitFor here, unlike the first test: the installer intent must start at once
            // because nothing has to be fetched.
            assertEquals(Intent.ACTION_VIEW, shadowOf(App.instance).nextStartedActivity.action)
            // The unchanged content shows the server's "new player" was not downloaded over the
            // existing file.
            assertEquals("fetched before", apk.readText())
        }
    }

    /** (The skin is applied after the main screen starts: under Robolectric a skin's Resources cannot inflate it.) */
    @Test
    fun appliedSkinGetsItsNewerBuildAndThePlayerIsStillOffered() {
        StoreFixture.themeFile(root, "jblack-0-b7.landaria")
        // Appending makes the server file's bytes distinct, so the byte comparison at the end
        // shows that this exact file was fetched.
        File(root, "themes/jblack-0-b7.landaria").appendText("b7")
        App.preferences.edit().putLong("check_player_version_and_themes", System.currentTimeMillis()).commit()
        LandariaServer(root).use {
            val main = StoreFixture.start(MainActivity::class.java)
            App.instance.loadSkin(SkinFixture.installJblackFile(), SkinFixture.JBLACK, true)
            // A recorded build of 5 is below the server's 7, so the server file counts as newer.
            setThemeBuildNumber("jblack", 5)
            // The start-up check ran before the skin was applied, so the check is run again here.
            main.checkUpdates(false)
            updateDialog(main)
            // The stored build number reaches 7 only once the new theme file has been taken over.
            waitFor { App.preferences.getInt("build_number_theme_jblack", 0) == 7 }
            assertArrayEquals(File(root, "themes/jblack-0-b7.landaria").readBytes(), getThemeFile("jblack").readBytes())
        }
    }
}
