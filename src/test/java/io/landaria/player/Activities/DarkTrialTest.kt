/*
 * Checks the dark theme's trial limit. The test installs the jblack skin file, sets the first use
 * of dark eight days back and launches the picker. The dark option should read as unavailable, and
 * tapping it should open BuyActivity with source pickTheme and fall back to light. The unpaid buy
 * link should unlock nothing, and Next should leave the default theme.
 */
package io.landaria.player.Activities

import android.os.Looper
import android.view.View
import io.landaria.player.App
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Seven days after the dark theme was first used, dark needs premium: unpaid, it leads to the purchase screen. */
@RunWith(RobolectricTestRunner::class)
class DarkTrialTest {

    @get:Rule
    val activities = LaunchedActivities()

    @Test
    fun afterTheTrialDarkLeadsToThePurchaseScreenAndStaysLocked() {
        SkinFixture.installJblackFile()
        // Eight days back is one day past the seven-day trial. commit() writes synchronously, so
        // the picker reads the value when it launches.
        App.preferences.edit().putLong("dark_theme_applied_first_time",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit()
        val picker = activities.launch(PickThemeActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(picker.getString(R.string.dark_theme_unavailable), picker.darkThemeSubtitle.text.toString())

        picker.darkTheme.performClick()

        val buy = shadowOf(picker).nextStartedActivity
        assertEquals(BuyActivity::class.java.name, buy.component!!.className)
        assertEquals("pickTheme", buy.getStringExtra("source"))
        // Idling 200 ms of looper time lets delayed posts made after the purchase screen starts
        // run before the light option is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(picker.lightTheme.isChecked)

        // The buy link goes to billing, which answers unpaid: nothing unlocks.
        picker.textBuy.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(App.instance.hasPremium())
        assertEquals(View.VISIBLE, picker.darkThemeSubtitle.visibility)

        picker.findViewById<View>(R.id.buttonNext)!!.performClick()
        // Going on after the refused dark choice stores no skin package, and App keeps Theme_Base.
        assertNull(App.preferences.getString("cur_theme_package_1", null))
        assertEquals(R.style.Theme_Base, App.instance.themeId)
    }
}
