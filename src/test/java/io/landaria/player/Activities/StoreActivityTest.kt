/*
 * Drives the theme store screen under Robolectric against a LandariaServer serving the folder
 * StoreFixture.storeFolder builds, and checks what its rows, banner, entry screen and preferences
 * show. Each test runs its steps inside LandariaServer(root).use, so the server answers only while
 * that block runs; the last test relies on this by opening the store once with the server up and
 * again after it has closed. freshEventBus runs before each test and cleanUp after it, so
 * activities and secure-preference records don't carry over. Rows are read through
 * StoreFixture.row, which scrolls to a position and waits until its install button has text.
 */
package io.landaria.player.Activities

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.landaria.player.App
import io.landaria.player.Activities.StoreFixture.openStore
import io.landaria.player.Activities.StoreFixture.row
import io.landaria.player.Activities.StoreFixture.texts
import io.landaria.player.Activities.StoreFixture.waitFor
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.BuildConfig
import io.landaria.player.R
import io.landaria.replacement.LandariaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The theme store against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class StoreActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun isolate() = StoreFixture.freshEventBus()

    @After
    fun cleanUp() = StoreFixture.cleanUp()

    /**
     * Lazy so the folder is made on first use inside a test, after the TemporaryFolder rule has
     * created its directory; calling tmp.newFolder while the test object is being constructed
     * would fail because the rule hasn't run yet.
     */
    private val root by lazy { StoreFixture.storeFolder(tmp.newFolder("server")) }

    /**
     * Full-size screenshot addresses for an entry, numbered 1 to 3 under the API base URL; for
     * example, shots("jblack") gives .../entries/jblack/screenshots/en/1.png through 3.png. This
     * matches jblack, whose entry the fixture writes with three screenshots.
     */
    private fun shots(id: String) = (1..3).map { "${BuildConfig.API_BASE_URL}files/store/entries/$id/screenshots/en/$it.png" }

    @Test
    fun storeListsTheServersThemesWithPricesAndStates() {
        LandariaServer(root).use {
            val store = openStore()
            val rows = (0..2).map { row(store, it) }
            // Black is the English part of jblack's "<en>Black</en><ru>…</ru>" name, so the store
            // shows the name in the current language.
            assertEquals(listOf("Classic", "Black", "Neon"), rows.map { it.title.text.toString() })
            assertEquals("Themes", rows[1].category.text.toString())
            // locked player: the theme for paid players is to get; the free one to download; the paid one to buy
            assertEquals(listOf("Get it", "Download", "Buy for 1.99 USD"), rows.map { it.textInstall.text.toString() })
            // a row's screenshots are the small ones; a tap on one shows the full-size ones
            val jblackShots = rows[1].recyclerHorizontal.adapter as ScreenshotsAdapter
            // The comparison includes order, so the three full-size addresses must arrive numbered
            // 1, 2, 3.
            assertEquals(shots("jblack"), jblackShots.screenshotsBig)

            // Classic is "for_paid_player" and the player is locked, so its "Get it" button opens
            // the purchase screen instead of downloading.
            rows[0].textInstall.performClick()
            assertEquals(BuyActivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)
            // the banner without a link opens its theme
            waitFor { store.viewPager.visibility == View.VISIBLE && store.viewPager.childCount > 0 }
            // banners.json lists only jblack and gives no link, so page 0 is jblack's banner and
            // its icon opens that entry.
            store.viewPager.getChildAt(0).findViewById<View>(R.id.imageIcon).performClick()
            val opened = shadowOf(store).nextStartedActivity
            assertEquals(StoreEntryActivity::class.java.name, opened.component!!.className)
            // The entry screen gets the chosen entry as a parcelable StoreEntryData under the
            // "icon" extra.
            assertEquals("jblack", opened.getParcelableExtra<StoreEntryData>("icon")!!.id)
        }
    }

    @Test
    fun openedEntryShowsItsScreenshotsAndInstallButton() {
        LandariaServer(root).use {
            val store = openStore()
            row(store, 1).entryContainer.performClick()
            // Robolectric only records the intent of a started activity, so StoreFixture.start
            // launches the entry screen from that intent.
            val entry = StoreFixture.start(StoreEntryActivity::class.java, shadowOf(store).nextStartedActivity)
            val screenshots = entry.findViewById<RecyclerView>(R.id.recyclerView).adapter as ScreenshotsAdapter
            assertEquals(shots("jblack"), screenshots.screenshotsBig)
            // jblack is free, so the white card with the download text shows.
            assertEquals(View.VISIBLE, entry.whiteCard.visibility)
            assertTrue(texts(entry.whiteCard).contains(entry.getString(R.string.theme_download)))
        }
    }

    @Test
    fun downloadedFreeThemeIsAppliedAndTheAppsThemeIdFollows() {
        LandariaServer(root).use {
            val store = openStore()
            row(store, 1).textInstall.performClick()
            // Download on the free row fetches jblack-0-b5.landaria, applies it and finishes the
            // store; isFinishing is the sign the apply is done.
            waitFor { store.isFinishing }
            // getIdentifier with the skin's package returns non-zero only if the skin's resources
            // were loaded into the app's resources.
            val skin = App.instance.resources.getIdentifier("Skin1", "style", SkinFixture.JBLACK)
            assertNotEquals(0, skin)
            assertEquals(skin, App.instance.themeId)
            assertEquals(skin, App.preferences.getInt("cur_theme_id_1", 0))
            assertEquals(SkinFixture.JBLACK, App.preferences.getString("cur_theme_package_1", null))
            assertEquals(getThemeFile("jblack").absolutePath, App.preferences.getString("cur_theme_path_1", null))
            // 5 is the build number from the "-b5" in the file name the fixture serves.
            assertEquals(5, App.preferences.getInt("build_number_theme_jblack", 0))
        }
    }

    @Test
    fun paidThemeFromALinkAsksForItsPurchase() {
        LandariaServer(root).use {
            val store = openStore(Intent(Intent.ACTION_VIEW, Uri.parse("landaria://player/store/item/neon/x/apply")))
            // Waits for the store to start an activity; peek leaves the intent in place for
            // nextStartedActivity.
            waitFor { shadowOf(store).peekNextStartedActivity() != null }
            val intent = shadowOf(store).nextStartedActivity
            assertEquals(StoreEntryActivity::class.java.name, intent.component!!.className)
            val entry = StoreFixture.start(StoreEntryActivity::class.java, intent)
            waitFor { entry.greenCard.visibility == View.VISIBLE }
            // From neon's prices_from_site: the amount 1.99 followed by the currency "usd" in
            // upper case.
            assertEquals("1.99 USD", entry.greenCardPriceTextView.text.toString())
            // billing answers unpaid: the purchase leaves the theme locked and nothing is fetched
            entry.greenCard.performClick()
            // Gives billing's answer a second of looper time to arrive before the checks.
            StoreFixture.settle()
            assertFalse(entry.item.isPurchased)
            assertFalse(getThemeFile("neon").exists())
            assertNotEquals(StoreFixture.NEON, App.preferences.getString("cur_theme_package_1", null))
        }
    }

    @Test
    fun offlineServerLeavesTheCachedCatalogueShown() {
        // The first open, with the server up, caches the catalogue; the server closes when use
        // returns.
        LandariaServer(root).use { openStore() }
        val store = StoreFixture.start(StoreActivity::class.java)
        waitFor { store.adapter != null }
        assertEquals(listOf("Classic", "Black", "Neon"), (0..2).map { row(store, it).title.text.toString() })
        // With no server the refresh fails; settle gives that failure time to surface, and the
        // cached list must hide the error views.
        StoreFixture.settle()
        assertEquals(View.GONE, store.textError.visibility)
        assertEquals(View.GONE, store.textTryAgain.visibility)
    }
}
