/*
 * Tests the premium purchase screen against a LandariaServer rooted in a temporary folder. Each
 * test builds the server, optionally with a getMonetization.json answer, and opens the screen
 * through BuyFixture, which first clears the cached monetization. It then checks which card shows,
 * what a click starts and what analytics logs. The cache is cleared again after each test, so one
 * test's server answer does not reach the next.
 */
package io.landaria.player.Activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Dialogs.FAQDialog
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import io.landaria.replacement.LandariaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.solovyev.android.checkout.confirmedPurchase
import java.io.File

/** The premium purchase screen against the replacement server; Play billing answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class BuyActivityTest {

    /**
     * Each test gets a fresh root, which JUnit deletes afterwards; server() creates its folders
     * inside it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun forget() = BuyFixture.forgetMonetization()

    /**
     * When monetization is null, no staticApi folder is written, so the server has no
     * getMonetization answer to give.
     */
    private fun server(monetization: String? = null): LandariaServer {
        val root = tmp.newFolder()
        // mkdirs creates staticApi first, because newFolder returns an empty directory; the answer
        // is written as root/staticApi/getMonetization.json.
        monetization?.let { File(root, "staticApi").apply { mkdirs() }.resolve("getMonetization.json").writeText(it) }
        return LandariaServer(root)
    }

    /**
     * ShadowLog captures what the analytics tag logs. The tests compare whole message strings, so
     * the event name and the Bundle's toString must match exactly.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun pricesFromTheServerShowOnTheCardThatLeadsToTheSite() {
        // show_buy_in_app false should leave only the site card. The prices 4.99 now, 9.99 before
        // and a 50 percent sale should appear as "4.99 USD", "9.99 USD" and "-50%", with the
        // currency upper-cased.
        server("""{"show_buy_in_app": false, "sale_in_app": [], "hightlight_store": 0, "prices_from_site":
            [{"lang": "en", "amount": 4.99, "currency": "usd", "old_price": 9.99, "sale": 50}]}""").use {
            val buy = BuyFixture.open()
            // The price comes in asynchronously from the server, so the test polls for the text
            // instead of settling once.
            StoreFixture.waitFor { buy.whiteCardPriceTextView.text.isNotEmpty() }
            assertEquals(View.GONE, buy.greenCard.visibility)
            assertEquals(View.VISIBLE, buy.whiteCard.visibility)
            assertEquals("4.99 USD", buy.whiteCardPriceTextView.text.toString())
            assertEquals("9.99 USD", buy.whiteCardOldPriceTextView.text.toString())
            assertEquals("-50%", buy.whiteCardSaleTextView.text.toString())
            buy.findViewById<View>(R.id.faq).performClick()
            // The FAQ dialog is shown through a fragment transaction, which runs only when the
            // main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            val faq = buy.supportFragmentManager.findFragmentByTag("FAQDialog") as FAQDialog
            // This counts the adapter's groups rather than visible rows, so collapsed entries
            // still count.
            assertEquals(3, faq.requireView().findViewById<ExpandableListView>(R.id.entriesList).expandableListAdapter.groupCount)

            buy.whiteCard.performClick()
            // The white card starts an ACTION_VIEW intent to the site rather than a billing flow.
            // Robolectric records the intent and opens nothing.
            val site = shadowOf(buy).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, site.action)
            assertTrue(site.dataString!!.startsWith("http://player.example/buy?"))
            // dialogShowSource=menu comes from the "source" extra that BuyFixture.open puts on the
            // intent.
            assertTrue(analytics().contains("event purchase_site_opened Bundle[{dialogShowSource=menu}]"))
            assertFalse(App.instance.hasPremium())
        }
    }

    @Test
    fun playPurchaseWithUnpaidBillingLeavesTheAppLocked() {
        server().use {
            val buy = BuyFixture.open()
            StoreFixture.settle()
            // Without the server's data the Play card is offered; Play gives it no price here
            assertEquals(View.VISIBLE, buy.greenCard.visibility)
            assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.greenCardOnceTextViewNoPrice).visibility)

            buy.greenCard.performClick()
            StoreFixture.settle()
            // After the flow answers unpaid, back must still finish the screen, and the license
            // must stay null.
            buy.onBackPressed()
            assertTrue(buy.isFinishing)
            assertNull(App.instance.license)
            assertFalse(App.instance.hasPremium())
            assertNull(securePreferences().getString("gp_sku_landaria_premium"))
            assertTrue(analytics().containsAll(listOf("event buy_screen_opened Bundle[{dialogShowSource=menu}]",
                    "event purchase_started Bundle[{dialogShowSource=menu}]")))
        }
    }

    @Test
    fun purchaseConfirmedByPlayUnlocksAndClosesTheScreen() {
        server().use {
            val buy = BuyFixture.open()
            StoreFixture.settle()
            // The finally block clears the paid SKU even if an assert fails, so the stored
            // purchase cannot carry over to later tests in the same process.
            try {
                // Set to paid by the tests alone: Play's answer to a completed purchase flow
                buy.PurchaseCallback().onSuccess(confirmedPurchase(GooglePlayPurchaseChecker.PREMIUM))
                // PurchaseCallback is an inner class built on this screen instance, so the
                // confirmed purchase reaches the screen directly, with no billing round trip.
                assertEquals(ResolvedLicense.Unlocked, App.instance.license)
                assertTrue(buy.isFinishing)
            } finally {
                buy.purchaseChecker!!.clearSku(GooglePlayPurchaseChecker.PREMIUM)
            }
        }
    }
}
