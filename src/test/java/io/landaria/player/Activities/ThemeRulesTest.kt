/*
 * Exercises app-wide theme state through PickThemeActivity and App itself: the dark theme's free
 * trial, following the system's night mode, falling back when a skin file is gone, and retrying
 * the dark download when connectivity returns. The LaunchedActivities rule launches the picker;
 * SkinFixture puts the jblack skin where a downloaded theme goes, so picking dark can apply it.
 * Results are read from App.instance and the "cur_theme_*_1" preferences.
 */
package io.landaria.player.Activities

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** The rules the theme engine and the picker rest on. */
@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {

    @get:Rule
    val activities = LaunchedActivities()

    /**
     * Runs only the main-looper tasks due now; unlike StoreFixture.waitFor it neither sleeps nor
     * waits for background work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores a first dark-use time the given days back and returns it, so a test can check the
     * value is kept unchanged.
     */
    private fun darkFirstUsedDaysAgo(days: Long) = System.currentTimeMillis().minus(TimeUnit.DAYS.toMillis(days)).also {
        App.preferences.edit().putLong("dark_theme_applied_first_time", it).commit()
    }

    /** Picks dark and goes on; returns whether the purchase screen was asked for instead. */
    private fun pickDark(): Boolean {
        val picker = activities.launch(PickThemeActivity::class.java).get()
        idle()
        picker.darkTheme.performClick()
        // Picking dark starts BuyActivity when dark is not free; the started intent is read before
        // Next is tapped.
        val askedToBuy = shadowOf(picker).nextStartedActivity?.component?.className == BuyActivity::class.java.name
        picker.findViewById<View>(R.id.buttonNext)!!.performClick()
        idle()
        return askedToBuy
    }

    @Test
    fun withinTheTrialOrWithPremiumDarkStaysFreeAndTheTrialStartIsKept() {
        SkinFixture.installJblackFile()
        // Six days back is inside the trial: dark is applied without a purchase request and the
        // first-use time stays as stored.
        val firstUse = darkFirstUsedDaysAgo(6)
        assertFalse(pickDark())
        assertEquals(SkinFixture.JBLACK, App.preferences.getString("cur_theme_package_1", null))
        assertEquals(firstUse, App.preferences.getLong("dark_theme_applied_first_time", 0))

        // Back to the base theme, then eight days back, past the trial; only the Unlocked licence
        // keeps dark free here.
        App.instance.loadDefaultTheme(R.style.Theme_Base)
        darkFirstUsedDaysAgo(8)
        App.instance.license = ResolvedLicense.Unlocked
        assertFalse(pickDark())
        assertEquals(SkinFixture.JBLACK, App.preferences.getString("cur_theme_package_1", null))
    }

    @Test
    fun followingTheSystemPickedByDayTurnsDarkAtNightAndBackByDay() {
        SkinFixture.installJblackFile()
        val uiMode = App.instance.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Night mode off while picking, so "automatically" starts in the day theme.
        uiMode.nightMode = UiModeManager.MODE_NIGHT_NO
        val picker = activities.launch(PickThemeActivity::class.java).get()
        idle()
        picker.automatically.performClick()
        picker.findViewById<View>(R.id.buttonNext)!!.performClick()

        // What a themed screen checks a second after it resumes.
        uiMode.nightMode = UiModeManager.MODE_NIGHT_YES
        // checkNightModeTheme returns true when it switched themes; with night on it applies
        // jblack.
        assertTrue(App.instance.checkNightModeTheme())
        assertEquals(SkinFixture.JBLACK, App.preferences.getString("cur_theme_package_1", null))

        uiMode.nightMode = UiModeManager.MODE_NIGHT_NO
        // Back to day it switches again, to Theme.Base, and the stored skin package is cleared.
        assertTrue(App.instance.checkNightModeTheme())
        assertEquals(R.style.Theme_Base, App.instance.themeId)
        assertNull(App.preferences.getString("cur_theme_package_1", null))
    }

    @Test
    fun aSkinThatCannotBeFoundResetsToTheDefaultTheme() {
        // Applies jblack first so there is a stored skin for the reset to clear.
        App.instance.loadSkin(SkinFixture.installJblackFile(), SkinFixture.JBLACK, true)

        // A missing file makes loadSkin return 0 and go back to Theme.Base, stored in the
        // preferences with no skin path.
        assertEquals(0, App.instance.loadSkin(File(App.instance.filesDir, "gone.landaria"), SkinFixture.JBLACK, true))

        assertEquals(R.style.Theme_Base, App.instance.themeId)
        assertEquals(R.style.Theme_Base, App.preferences.getInt("cur_theme_id_1", 0))
        assertNull(App.preferences.getString("cur_theme_path_1", null))
    }

    @Test
    fun connectivityComingBackRetriesTheDarkThemeDownload() {
        val connectivity = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network the picker notes it couldn't download and starts no download.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val picker = activities.launch(PickThemeActivity::class.java).get()
        idle()
        assertTrue(picker.couldntDownloadBecauseNoInternet)
        assertNull(picker.updateSubscription)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The app's receiver is found by its CONNECTIVITY_ACTION filter and called directly with
        // that broadcast.
        val receiver = shadowOf(App.instance).registeredReceivers
                .first { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) }.broadcastReceiver
        receiver.onReceive(App.instance, Intent(ConnectivityManager.CONNECTIVITY_ACTION))

        // The flag is cleared and a download subscription is now held.
        assertFalse(picker.couldntDownloadBecauseNoInternet)
        assertNotNull(picker.updateSubscription)
    }
}
