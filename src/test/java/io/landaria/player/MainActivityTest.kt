/*
 * Drives MainActivity's sliding drawer, toolbar menu and screen switching through real touch
 * events, back presses and menu clicks under Robolectric. Activities are built by launch(), which
 * records each controller so @After can destroy it and then idles the main looper; tap() sends a
 * down and up pair at a view's centre and idles again. The @Before step marks the marketing fetch
 * and the start-up hints as done. Tests check the fragment in R.id.frgmCont_Main, whether the
 * drawer is showing and which drawer item is selected.
 */
package io.landaria.player

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.Dialogs.DialogsFixture
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.local.AlbumFragment
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.plugin.DataSource.ItemType
import io.landaria.player.plugin.PhoneTabPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Every built controller, in build order, for teardown.
     */
    private val started = ArrayList<ActivityController<out Activity>>()

    // A live activity stays registered on the process-wide EventBus, where later tests' events would reach it.
    @After
    fun destroy() = started.forEach { it.pause().stop().destroy() }

    @Before
    fun noHintsNoFetch() {
        // The marketing list was fetched just now and the start-up hints were seen.
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
    }

    @Test
    fun startsWithDrawerAndLocalItemOpensItsScreen() {
        val activity = start()
        // The drawer's first component is the phone tab plugin, and the drawer starts closed.
        assertTrue(activity.menuFragment.menuComponents.first() is PhoneTabPlugin)
        assertFalse(activity.slidingMenu.isMenuShowing)

        // The toolbar's first child is tapped as the drawer toggle, which opens the drawer.
        tap(activity, activity.toolbar!!.getChildAt(0))
        assertTrue(activity.slidingMenu.isMenuShowing)

        // Tapping albums in the open drawer must swap in AlbumFragment with ALBUMS as its item id,
        // close the drawer and mark the item selected.
        tap(activity, activity.findViewById(R.id.item_local_albums)!!)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.frgmCont_Main)
        assertTrue(screen is AlbumFragment)
        assertEquals(ItemType.ALBUMS, (screen as AbsListFragment<*, *, *>).state.itemId)
        assertFalse(activity.slidingMenu.isMenuShowing)
        assertTrue(activity.findViewById<View>(R.id.item_local_albums)!!.isSelected)
    }

    @Test
    fun closedDrawerIsHiddenSwipeOpensItAndBackClosesItBeforeLeaving() {
        val activity = start()
        val albums = activity.findViewById<View>(R.id.item_local_albums)!!
        // While the drawer is closed its items are not shown.
        assertFalse(albums.isShown)
        val root = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        // A swipe at y 200 from x 150 to 310: a down, moves at x 170, 190 and so on up to 310,
        // each stamped t + x ms, then an up at t + 400.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150f, 200f, 0))
        for (x in 170..310 step 20) root.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x.toFloat(), 200f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 310f, 200f, 0))
        idle()
        assertTrue(activity.slidingMenu.isMenuShowing)
        assertTrue(albums.isShown)

        // The first back press closes the drawer and keeps the activity; one simulated second lets
        // the close finish.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.slidingMenu.isMenuShowing)
        assertFalse(albums.isShown)
        assertFalse(activity.isFinishing)

        // Only the second back press, with the drawer closed, finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hintsCloseAnOpenDrawer() {
        val activity = start()
        // Opens the drawer and then asks for the playback hints; after idling, the drawer must be
        // closed and ShowCaseDialog shown.
        activity.showMenu()
        activity.showShowCase(ShowCaseDialog.ShowCaseMode.Playback)
        idle()
        assertFalse(activity.slidingMenu.isMenuShowing)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ShowCaseDialog") is ShowCaseDialog)
    }

    @Test
    fun toolbarMenuSortsAndShowsHintsOfTheVisibleScreen() {
        val activity = start()
        // Albums then tracks, so the toolbar menu must act on the tracks screen, the visible one.
        activity.menuFragment.openItem(R.id.item_local_albums, false)
        activity.menuFragment.openItem(R.id.item_local_tracks, false)
        idle()
        // more_popup opens a menu that DialogsFixture.pick chooses from; the sort entry must open
        // PrefDialog.
        shadowOf(activity).clickMenuItem(R.id.more_popup)
        DialogsFixture.pick(activity, R.id.menu_sort)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PrefDialog") is PrefDialog)

        shadowOf(activity).clickMenuItem(R.id.more_popup)
        DialogsFixture.pick(activity, R.id.menu_show_case)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ShowCaseDialog") is ShowCaseDialog)
    }

    @Test
    fun localItemChosenInAnotherScreensDrawerOpensHere() {
        // MainActivity stays live while PrefActivity shows its own drawer; tapping local artists
        // there starts an intent for MainActivity.
        val main = launch(MainActivity::class.java)
        val settings = launch(PrefActivity::class.java).get()
        settings.findViewById<View>(R.id.item_local_artists)!!.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        // Delivering that intent to the running MainActivity must open ArtistFragment and select
        // the artists item.
        main.newIntent(intent)
        idle()
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.frgmCont_Main) is ArtistFragment)
        assertTrue(main.get().findViewById<View>(R.id.item_local_artists)!!.isSelected)
    }

    /**
     * Builds to resumed, keeps the controller for teardown and lets posted work run.
     */
    private fun <T : Activity> launch(type: Class<T>) = Robolectric.buildActivity(type).setup().also { started += it; idle() }

    private fun start(): MainActivity = launch(MainActivity::class.java).get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A short tap: a down at the view's centre in screen coordinates, an up 50 ms later, then an
     * idle so the click's work runs.
     */
    private fun tap(activity: Activity, view: View) {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }
}
