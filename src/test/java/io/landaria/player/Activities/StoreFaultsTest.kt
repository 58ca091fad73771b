/*
 * Covers the store's failure paths: the server down on first open, a download that fails and is
 * retried, codes and purchases the server or Play refuses, and an installed theme whose build is
 * below its minimum. Tests seed state before opening the store, by writing secure preferences,
 * saving a Play SKU, or adding an entry and a theme file to the server folder through
 * StoreFixture. Like the other store tests, each starts with a fresh EventBus and ends with
 * cleanUp, which destroys started activities and removes the secure keys for the ids classic,
 * jblack, neon and material.
 */
package io.landaria.player.Activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.StoreFixture.row
import io.landaria.player.Activities.StoreFixture.waitFor
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.Apis.models.setThemeBuildNumber
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Dialogs.ActivationCodeDialog
import io.landaria.player.Dialogs.StoreDialog
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.securePreferences
import io.landaria.replacement.LandariaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The store's error paths and the rules its buttons rest on. */
@RunWith(RobolectricTestRunner::class)
class StoreFaultsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun isolate() = StoreFixture.freshEventBus()

    @After
    fun cleanUp() = StoreFixture.cleanUp()

    private val root by lazy { StoreFixture.storeFolder(tmp.newFolder("server")) }

    @Test
    fun firstOpenWithTheServerDownShowsTheErrorAndTryAgainLoads() {
        // No LandariaServer runs yet and nothing is cached, so the catalogue request fails and no
        // adapter is set.
        val store = StoreFixture.start(StoreActivity::class.java)
        waitFor { store.textTryAgain.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, store.textError.visibility)
        assertNull(store.adapter)
        LandariaServer(root).use {
            // Try again is tapped only once the server is up, so the list can load only through a
            // new request.
            store.textTryAgain.performClick()
            waitFor { store.adapter != null }
            assertEquals("Black", row(store, 1).title.text.toString())
            assertEquals(View.GONE, store.textError.visibility)
        }
    }

    @Test
    fun failedDownloadOffersARetryThatInstallsTheTheme() {
        // Opening once with the server up caches the catalogue; the store below then starts with
        // no server running.
        LandariaServer(root).use { StoreFixture.openStore() }
        val store = StoreFixture.start(StoreActivity::class.java)
        row(store, 1).textInstall.performClick()
        // Without a server the download fails, and the row's button turns into "Try again".
        waitFor { row(store, 1).textInstall.text == "Try again" }
        LandariaServer(root).use {
            // With a server back, the same button retries the download and applies the theme,
            // finishing the store as a direct download does.
            row(store, 1).textInstall.performClick()
            waitFor { store.isFinishing }
            assertEquals(SkinFixture.JBLACK, App.preferences.getString("cur_theme_package_1", null))
        }
    }

    @Test
    fun themeMarkedActivatedByCodeIsRefusedByTheServerAndStaysToBuy() {
        // Seeds neon as activated by code, with a stored code, before the store checks it with the
        // server.
        securePreferences().putString("neon" + AbsMainActivity.keySuffix, "ok")
        securePreferences().putString("neon" + StoreEntryData.codeSuffix, "AAAA-BBBB-CCCC-DDDD")
        LandariaServer(root).use {
            val store = StoreFixture.start(StoreActivity::class.java)
            waitFor { store.purchaseStates["neon"] != null }
            assertEquals("Buy for 1.99 USD", row(store, 2).textInstall.text.toString())
            // After the server refuses the code, the stored flag reads "no" and the row offers the
            // purchase again.
            assertEquals("no", securePreferences().getString("neon" + AbsMainActivity.keySuffix))
        }
    }

    @Test
    fun linkWithACodeOpensThePaidThemeWhoseCodeTheServerRefuses() {
        // Granted beforehand so the code check can go ahead without a permission request.
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        LandariaServer(root).use {
            // The last path segment is the code; the store passes it on to the entry screen as the
            // "code" extra.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("landaria://player/store/item/neon/AAAA-BBBB-CCCC-DDDD"))
            val store = StoreFixture.openStore(link)
            val opened = shadowOf(store).nextStartedActivity
            assertEquals("AAAA-BBBB-CCCC-DDDD", opened.getStringExtra("code"))
            val entry = StoreFixture.start(StoreEntryActivity::class.java, opened)
            assertNotNull(entry.supportFragmentManager.findFragmentByTag(ActivationCodeDialog::class.java.simpleName))
            val refused = entry.getString(R.string.code_already_used)
            // The toast may have text before the refusal message, so only its end is matched.
            waitFor { ShadowToast.getTextOfLatestToast()?.endsWith(refused) == true }
            assertFalse(entry.item.isPurchased)
        }
    }

    @Test
    fun appliedThemeWhosePurchasePlayNoLongerFindsAsksToBuyItAgain() {
        // Records theme_neon as the theme SKU bought through Play, so the entry screen has a
        // purchase to look for.
        GooglePlayPurchaseChecker.saveThemeSku("theme_neon")
        LandariaServer(root).use {
            val store = StoreFixture.openStore()
            row(store, 2).entryContainer.performClick()
            val entry = StoreFixture.start(StoreEntryActivity::class.java, shadowOf(store).nextStartedActivity)
            // The StoreDialog showing on the entry screen is the offer to buy neon again.
            waitFor { entry.supportFragmentManager.findFragmentByTag(StoreDialog::class.java.simpleName) != null }
            assertFalse(entry.item.isPurchased)
        }
    }

    @Test
    fun installedThemeBelowItsMinimumBuildOffersTheUpdate() {
        // Adds a fourth, free entry with one screenshot; with it present, row 2 is the one the
        // test expects to offer Update.
        StoreFixture.entry(root, "material", """{"name": "Material", "type": "free", "category_id": "themes",
            "package_names": ["io.landaria.player.skin.material"], "prices_from_site": [], "sale_in_app": []}""", 1)
        // Serves material's build 40, taken from the "-b40" in the name.
        StoreFixture.themeFile(root, "material-0-b40.landaria")
        // The installed file is the 9-byte text "old build"; the wait below uses that length to
        // tell when the download has replaced it.
        getThemeFile("material").writeText("old build")
        // Records build 30 as installed, below the minimum the server's build needs, so the row
        // offers Update.
        setThemeBuildNumber("material", 30)
        LandariaServer(root).use {
            val store = StoreFixture.start(StoreActivity::class.java)
            waitFor { store.adapter != null }
            waitFor { row(store, 2).textInstall.text == "Update" }
            row(store, 2).textInstall.performClick()
            // The build number is stored just before the downloaded file takes the old one's place.
            waitFor { App.preferences.getInt("build_number_theme_material", 0) == 40 && getThemeFile("material").length() != 9L }
            // The installed file now has the served file's length.
            assertEquals(File(root, "themes/material-0-b40.landaria").length(), getThemeFile("material").length())
        }
    }
}
