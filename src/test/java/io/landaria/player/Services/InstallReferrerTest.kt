/*
 * Sends the store's install-referrer broadcast, opens the settings screen and taps "rate app". It
 * then checks that the referrer's utm parameters ride on the market link.
 */
package io.landaria.player.Services

import android.content.Intent
import android.os.Looper
import android.view.View
import io.landaria.player.Activities.LaunchedActivities
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.App
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store's install-referrer broadcast: its utm parameters go on the links the player opens. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {

    @get:Rule
    val activities = LaunchedActivities()

    @Test
    fun theReferrersUtmParametersAppearOnTheRateLink() {
        // The referrer extra arrives percent-encoded, and it includes a gclid key that must not be
        // passed on.
        App.instance.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnews%26utm_campaign%3Dspring%26gclid%3Dx"))
        shadowOf(Looper.getMainLooper()).idle()

        val settings = activities.launch(PrefActivity::class.java).get()
        shadowOf(Looper.getMainLooper()).idle()
        settings.findViewById<View>(R.id.prefRateApp)!!.performClick()

        // Only the utm keys go on, with the default medium
        val link = shadowOf(settings).nextStartedActivity.data!!
        // Everything before the first "&" is the market link without the added referrer parameter.
        assertEquals("market://details?id=${App.instance.packageName}", link.toString().substringBefore("&"))
        // Compared as a set, so the order of the pairs does not matter. gclid is dropped, and
        // utm_medium=app is added because the referrer had no medium.
        assertEquals(setOf("utm_source=news", "utm_campaign=spring", "utm_medium=app"),
                link.getQueryParameter("referrer")!!.split("&").toSet())
    }
}
