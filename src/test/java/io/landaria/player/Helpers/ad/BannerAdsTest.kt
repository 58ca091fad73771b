/*
 * Starts the program's screens under Robolectric while AdNetworkSpy records each ad unit a banner
 * asks for, and checks when banners are requested and what fills their place when no ad arrives.
 * Each test begins from the state the @Before method sets: offline, no saved activation, session
 * count 3, and the marketing fetch and hints marked done; tests then change connectivity, licence
 * or preferences before starting a screen. Started controllers are kept in started and torn down
 * afterwards. Assertions read the spy's list, each activity's adController and FirebaseAnalytics
 * log lines.
 */
package io.landaria.player.Helpers.ad

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.LibraryFixture
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

/**
 * Ad banners of the main screen's list, the tag editor and the equalizer. AdMob is the network the remote-config
 * defaults pick; its stand-in never has an ad. The device is offline, so no retry after a failure goes on to a
 * served network's SDK (Audience Network), which would call out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdNetworkSpy::class], instrumentedPackages = ["com.google.android.gms.ads"])
class BannerAdsTest {

    /**
     * A fresh folder per test for the audio file the tag editor test writes.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The unit id each request in these tests is expected to carry; tests assert how many times it
     * appears in AdNetworkSpy.asked.
     */
    private val unit = "ca-app-pub-0000000000000000~0000000000"
    private val started = ArrayList<ActivityController<out Activity>>()

    @Before
    fun thirdSessionOffline() {
        // The spy's list lives in a companion object, so it would keep the previous test's
        // requests without this clear.
        AdNetworkSpy.asked.clear()
        // The secure preferences outlive a test
        securePreferences().putString("promo", null)
        // With no active network the device counts as offline.
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Past the remote-config "show_ads_on_session" (3); no marketing fetch, hints seen
        App.preferences.edit().putInt("session_num", 3).putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
    }

    // A live activity stays registered on the process-wide EventBus
    @After
    fun stop() = started.forEach { it.pause().stop().destroy() }

    /**
     * Runs the full create-to-resume setup, then advances the main looper by 15 s so delayed posts
     * such as ad loads and retries have run before the caller asserts.
     */
    private fun <T : Activity> start(cls: Class<T>): T {
        val controller = Robolectric.buildActivity(cls).setup().also { started.add(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        return controller.get()
    }

    private fun start() = start(MainActivity::class.java)

    /** The view right after the list in the list's container: where the banner goes. */
    private fun bannerPlace(main: MainActivity): View? =
            main.listContainerBanner.getChildAt(main.listContainerBanner.indexOfChild(main.contentContainer) + 1)

    /**
     * Messages logged under the FirebaseAnalytics tag; the event assertions match their exact
     * text, Bundle formatting included.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun lockedPastTheSessionCountAsksAdMobAndWithNoAdShowsTheHouseBannerThatOpensTheStore() {
        // With the @Before defaults there is one request and no ad, so the banner is the house
        // one, placed right after the list, and its show event names StoreActivity.
        val main = start()
        assertEquals(ResolvedLicense.Locked, App.instance.license)
        assertEquals(listOf(unit), AdNetworkSpy.asked)
        val banner = main.adController!!.bannerView!!
        assertFalse(banner is AdView)
        assertTrue(bannerPlace(main) === banner)
        assertTrue(analytics().contains("event default_banner_show Bundle[{banner_name=${StoreActivity::class.java.name}}]"))

        // Earlier starts are cleared so that nextStartedActivity below is the one the tap caused.
        shadowOf(main).clearNextStartedActivities()
        banner.performClick()
        assertEquals(StoreActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(analytics().contains("event banner_tap Bundle[{banner_name=${StoreActivity::class.java.name}}]"))
    }

    @Test
    fun onlineAFailedAdIsAskedForAgainUpToTheRetryLimitAndTheHouseBannerStays() {
        // A store install reads the Audience Network as AdMob, so the retries stay on the stand-in
        App.instance.packageManager.setInstallerPackageName(App.instance.packageName, "com.android.vending")
        // Online over Wi-Fi, a failed request is asked for again; three entries mean the first
        // request plus two more, after which the house banner stays in place.
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val main = start()
        assertEquals(listOf(unit, unit, unit), AdNetworkSpy.asked)
        val banner = main.adController!!.bannerView!!
        assertFalse(banner is AdView)
        assertTrue(bannerPlace(main) === banner)
    }

    @Test
    fun noAdIsAskedForWhenUnlockedOrBeforeTheProgramsStartsReachTheSessionCount() {
        // Set by the test alone: an activation the server once accepted
        securePreferences().putString("promo", "ok")
        // A saved activation resolves the licence to Unlocked at start, so no ad controller is
        // made and nothing is requested.
        val unlocked = start()
        assertEquals(ResolvedLicense.Unlocked, App.instance.license)
        assertNull(unlocked.adController)
        assertTrue(AdNetworkSpy.asked.isEmpty())

        securePreferences().putString("promo", null)
        // A new user: the first two starts show no ad, the third (the remote-config session) does
        App.preferences.edit().remove("session_num").commit()
        // With session_num removed, the first two starts stay below the session count and get no
        // controller, and nothing is requested.
        val early = start()
        assertEquals(ResolvedLicense.Locked, App.instance.license)
        assertNull(early.adController)
        assertNull(start().adController)
        assertTrue(AdNetworkSpy.asked.isEmpty())
        // The third start reaches the session count and creates the controller.
        assertNotNull(start().adController)
    }

    @Test
    fun aLicenceResolvedLaterTakesTheBannerAway() {
        val main = start()
        val banner = main.adController!!.bannerView!!
        // As the purchase screens report an activation
        App.instance.license = ResolvedLicense.Unlocked
        // The looper is idled after posting so the licence event reaches its subscriber on the
        // main thread before the checks.
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.license_resolved"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.adController)
        // -1 means the banner view is no longer a child of the list container.
        assertEquals(-1, main.listContainerBanner.indexOfChild(banner))
    }

    @Test
    fun theTagEditorAsksForItsOwnBannerAndShowsTheHouseOneAtItsTop() {
        val main = start()
        // A short tagged WAV in the temp folder, so the tag editor has a real file to open.
        val song = LibraryFixture.wav(File(tmp.newFolder(), "song.wav"), 1, LibraryFixture.tags("Song", "Artist", "Album", "Rock"))
        TagsDialog.newInstance(LocalAudio("Album", "Artist", "Song", song.path), 0, false, 0, true, null)
                .show(main.supportFragmentManager, "TagsDialog")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("TagsDialog") as TagsDialog
        val top = dialog.view!!.findViewById<ViewGroup>(R.id.top_banner)
        assertEquals(View.VISIBLE, top.visibility)
        assertFalse(top.getChildAt(0) is AdView)
        // Two requests: one from the main screen's banner, one from the tag editor's own.
        assertEquals(listOf(unit, unit), AdNetworkSpy.asked)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun theEqualizerOfALockedPlayerOnAWideEnoughPhoneShowsTheHouseBanner() {
        // The licence is set to Locked before the equalizer starts.
        App.instance.license = ResolvedLicense.Locked
        val eq = start(EqualizerActivity::class.java)
        assertEquals(listOf(unit), AdNetworkSpy.asked)
        val banner = eq.adController!!.bannerView!!
        assertFalse(banner is AdView)
        // isShown is true only when the banner and all its parents are visible on the 360dp-wide
        // screen the @Config sets.
        assertTrue(banner.isShown)
    }
}
