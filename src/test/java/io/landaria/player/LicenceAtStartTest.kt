/*
 * Checks start-up licence paths: a remembered Play purchase that is not confirmed again, a saved
 * activation, and a key app licence service that never answers. The first two start MainActivity
 * through start(), which advances the main looper one simulated second at a time and sleeps
 * briefly so work on other threads can post back, stopping once the test's condition holds or
 * after 20 s of real time. Each test then asserts the same condition, so a timeout shows as a
 * failed assertion rather than a hang.
 */
package io.landaria.player

import android.os.Looper
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.LicenseChecker
import io.landaria.player.Helpers.securePreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Start-up licence paths besides the plain locked one (AppStartTest). */
@RunWith(RobolectricTestRunner::class)
class LicenceAtStartTest {

    // The secure preferences live as long as the process, past each test's App
    @After
    fun forget() = listOf("promo", "gp_sku_landaria_premium").forEach { securePreferences().remove(it) }

    /** Starts the app and runs its clock (the purchase checks answer on other threads) until [done] or ~20 s passed. */
    private fun start(done: () -> Boolean) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Deadline in wall-clock time, because the loop also waits for real threads.
        val end = System.currentTimeMillis() + 20000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < end)
    }

    @Test
    fun rememberedPlayPurchaseThatPlayNoLongerConfirmsIsForgotten() {
        securePreferences().putString("gp_sku_landaria_premium", "ok")
        // Waits until the remembered purchase key is gone and the licence is Locked.
        start { securePreferences().getString("gp_sku_landaria_premium") == null && App.instance.license == ResolvedLicense.Locked }
        assertEquals(ResolvedLicense.Locked, App.instance.license)
        assertNull(securePreferences().getString("gp_sku_landaria_premium"))
        assertFalse(App.instance.hasPremium())
    }

    @Test
    fun savedActivationUnlocksWithoutAskingPlay() {
        // Set by the test alone: a code the server once accepted
        securePreferences().putString("promo", "ok")
        start { App.instance.license == ResolvedLicense.Unlocked }
        assertEquals(ResolvedLicense.Unlocked, App.instance.license)
    }

    @Test
    fun keyAppThatNeverAnswersTimesOutAfterTwelveSeconds() {
        val codes = mutableListOf<Int>()
        // A checker made directly, without an activity; both error callbacks record the code, so
        // either path is caught.
        LicenseChecker(MainActivity.MainPackageLicenseChecker.keyPackage, object : LicenseChecker.LicenseCallback {
            override fun onLicenseError(code: Int) {
                codes.add(code)
            }

            override fun onLicenseErrorMessage(code: Int, message: String?) {
                codes.add(code)
            }
        }).checkLicense()
        // The check starts the key app's service by explicit component name; nothing answers it in
        // the test.
        val asked = shadowOf(App.instance).nextStartedService
        assertEquals("ru.landaria.player.LService", asked.component!!.className)
        // At 11.9 s no error has arrived; 200 ms more, 12.1 s in all, must bring exactly one
        // CODE_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11900))
        assertTrue(codes.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(LicenseChecker.CODE_TIMEOUT), codes)
    }
}
