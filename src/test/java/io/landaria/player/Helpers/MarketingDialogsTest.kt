/*
 * Each test writes marketing dialog JSON files under a temporary root and serves them through
 * LandariaServer. It then starts the main screen and inspects the MarketingDialogActivity intent
 * it launches. The server appends view and click reports to marketing/stats.log, which stats()
 * reads as lines. idleUntil alternates virtual main-looper time with real sleeps, because the
 * requests run on their own threads.
 */
package io.landaria.player.Helpers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.LaunchedActivities
import io.landaria.player.Activities.MarketingDialogActivity
import io.landaria.player.App
import io.landaria.player.Datas.MarketingDialogData
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.replacement.LandariaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The start-up marketing dialogs: fetched from the app's server (its replacement here), picked by their conditions. */
@RunWith(RobolectricTestRunner::class)
class MarketingDialogsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val activities = LaunchedActivities()

    /**
     * The depends text is inserted as raw JSON, so callers must pass a valid JSON object. The
     * button URL ends with the dialog id.
     */
    private fun dialog(root: File, id: Int, depends: String, events: String = "") =
            File(root, "marketing/$id.json").apply { parentFile.mkdirs() }.writeText("""{"id": $id, "button_events": "$events",
                "en": {"title": "Title $id", "img": "", "text": "Text $id", "button_text": "Open", "button_url": "https://player.example/$id"},
                "depends": $depends}""")

    /** Runs the main looper while the requests run on their own threads, until [done] (at most 15 s). */
    private fun idleUntil(done: () -> Boolean) {
        // The limit is real time: 15 s of wall clock, not of looper time.
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Fails the test when the limit passes without done holding.
        assertTrue(done())
    }

    /**
     * Returns an empty list until the first report is written.
     */
    private fun stats(root: File) = File(root, "marketing/stats.log").takeIf { it.exists() }?.readLines().orEmpty()

    /** Starts the main screen and returns it with the dialog it started. */
    private fun shownDialog(): Pair<MainActivity, Intent> {
        val main = activities.launch(MainActivity::class.java).get()
        idleUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        return main to shadowOf(main).nextStartedActivityForResult.intent
    }

    @Test
    fun aDialogWhoseConditionsHoldIsShownOnceAndOneWhoseConditionsFailIsNot() {
        val root = tmp.newFolder()
        // This dialog is never shown in this test, while dialog 2 is.
        dialog(root, 1, """{"day_from_install": 30}""")
        // For players without a licence
        dialog(root, 2, """{"trial": true}""")
        // The server closes once the first start has fetched the list; the second start runs
        // without it.
        val shown = LandariaServer(root).use { shownDialog().second }
        assertEquals(MarketingDialogActivity::class.java.name, shown.component!!.className)
        // The dialog's data travels in the "icon" extra, and its id tells which file was chosen.
        assertEquals(2, shown.getParcelableExtra<MarketingDialogData>("icon")!!.id)

        // The next start reads the same list; with nothing left to show, the start-up hints run instead
        val next = activities.launch(MainActivity::class.java).get()
        idleUntil { App.preferences.getBoolean(MainActivity.showCaseKey, false) }
        assertNull(shadowOf(next).nextStartedActivityForResult)
    }

    @Test
    fun theDialogReportsItsShowAndItsButtonOpensTheLinkAndReportsTheClick() {
        val root = tmp.newFolder()
        dialog(root, 4, "{}")
        LandariaServer(root).use {
            // Opens the dialog activity with the intent the main screen built.
            val dialog = activities.launch(MarketingDialogActivity::class.java, shownDialog().second).get()
            assertEquals("Title 4", dialog.findViewById<TextView>(R.id.textTitle).text.toString())
            idleUntil { stats(root) == listOf("4 en views") }

            dialog.findViewById<TextView>(R.id.textNext).performClick()
            // The button opens the dialog's URL and finishes the dialog.
            assertEquals("https://player.example/4", shadowOf(dialog).nextStartedActivity.dataString)
            assertTrue(dialog.isFinishing)
            idleUntil { stats(root) == listOf("4 en views", "4 en clicks") }
        }
    }

    @Test
    fun thePurchaseButtonOpensTheBuyScreen() {
        val root = tmp.newFolder()
        // The button events value marks the button as the purchase action.
        dialog(root, 5, "{}", MarketingDialogData.actionPurchase)
        val (main, shown) = LandariaServer(root).use { shownDialog() }
        val dialog = activities.launch(MarketingDialogActivity::class.java, shown).get()

        dialog.findViewById<TextView>(R.id.textNext).performClick()
        // The dialog only returns OK. The result is then handed to the main screen by hand, and
        // the started list is cleared first, so the next started activity comes from that result.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        shadowOf(main).clearNextStartedActivities()
        shadowOf(main).receiveResult(shown, Activity.RESULT_OK, shadowOf(dialog).resultIntent)
        assertEquals(BuyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
