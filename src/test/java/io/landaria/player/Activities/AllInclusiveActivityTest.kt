/*
 * Drives the all-inclusive purchase screen under Robolectric. The test builds the activity,
 * settles the store work, clicks buy and settles again. It then checks the toast, the analytics
 * log, the license, the premium state and the stored SKU.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.App
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The all-inclusive purchase; Play billing answers unpaid here. */
@RunWith(RobolectricTestRunner::class)
class AllInclusiveActivityTest {

    @Test
    fun purchaseWithUnpaidBillingFailsAndLeavesTheAppLocked() {
        val screen = Robolectric.buildActivity(AllInclusiveActivity::class.java).setup().get()
        // The purchase flow starts only after pending store work has run, so settling comes before
        // the click.
        StoreFixture.settle()
        screen.findViewById<View>(R.id.buy_button).performClick()
        StoreFixture.settle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("billing request"))
        // The activation event is logged for the attempt itself, even though billing answers
        // unpaid.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "event activated Bundle[{way=all_inclusive}]" })
        assertNull(App.instance.license)
        assertFalse(App.instance.hasPremium())
        // The purchase record for this SKU stays unset in secure preferences.
        assertNull(securePreferences().getString("gp_sku_landaria_all_inclusive"))
    }
}
