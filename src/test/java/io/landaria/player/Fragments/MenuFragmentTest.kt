/*
 * Robolectric tests of the main screen's drawer menu. Before each test, preferences are written
 * and a MainActivity is set up; clicking menu rows then records started activities, which the
 * tests read through the activity's shadow. The license state adds or removes the purchase rows,
 * which are found by walking the menu's view tree for the buy text. selectMenuItemByState decides
 * which local item is marked selected for a given playing state. After each test the activity is
 * destroyed so it leaves the shared EventBus.
 */
package io.landaria.player.Fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.plugin.DataSource.ItemType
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

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    // A live activity stays registered on the process-wide EventBus, where later tests' events would reach it.
    @After
    fun destroy() {
        controller.pause().stop().destroy()
    }

    @Before
    fun start() {
        // commit writes synchronously, so MainActivity reads the current time under the marketing
        // key and a true showcase flag when setup creates it.
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        // setup takes the activity through create, start, resume and visible; idle then runs what
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    @Test
    fun settingsEqualizerAndStoreOpenTheirScreens() {
        // The settings and equalizer rows are looked up in the first menu component.
        val tab = activity.menuFragment.menuComponents.first()
        tab.getItemById(R.id.settings)!!.performClick()
        // nextStarted pops one intent from the shadow's queue, so each assertion reads the
        // activity started by the click just made.
        assertEquals(PrefActivity::class.java.name, nextStarted())
        tab.getItemById(R.id.equalizer)!!.performClick()
        assertEquals(EqualizerActivity::class.java.name, nextStarted())

        // The store shows its dot (and the drawer button's) until the store was opened.
        val store = activity.findViewById<View>(R.id.itemShop)!!
        // Before the store has ever been opened, both the row and the toolbar carry the activated
        // dot.
        assertTrue(store.isActivated && activity.toolbar!!.isActivated)
        store.performClick()
        assertEquals(StoreActivity::class.java.name, nextStarted())
        // One click clears both dots, not only the row's.
        assertFalse(store.isActivated || activity.toolbar!!.isActivated)
    }

    @Test
    fun lockedLicenceAddsTrialRowsThatLeadToPurchase() {
        // A locked license adds one buy row per menu component plus one more, the count checked
        // next.
        activity.onLicenseResolved(ResolvedLicense.Locked)
        val rows = buyRows(activity.menuFragment.requireView())
        assertEquals(activity.menuFragment.menuComponents.size + 1, rows.size)
        // buyRows walks depth first, so first() is the earliest buy row in view-tree order.
        rows.first().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BuyActivity::class.java.name, intent.component!!.className)
        // The source extra "menu" tells BuyActivity where the purchase flow began.
        assertEquals("menu", intent.getStringExtra("source"))

        activity.onLicenseResolved(ResolvedLicense.Unlocked)
        // Unlocked removes every buy row again, so the walk finds none.
        assertTrue(buyRows(activity.menuFragment.requireView()).isEmpty())
    }

    @Test
    fun playingStateMarksItsLocalItem() {
        fun selected(id: Int) = activity.findViewById<View>(id)!!.isSelected

        // A plain album state with no origin marks the local albums item.
        activity.selectMenuItemByState(LocalState(ItemType.ALBUM, "Album"))
        assertTrue(selected(R.id.item_local_albums))
        // A list opened from the search belongs to the search item.
        activity.selectMenuItemByState(LocalState(ItemType.ARTIST, "Artist", previousFragment = "search"))
        assertTrue(selected(R.id.item_local_search))
        // An edited queue is the "now playing" list.
        activity.selectMenuItemByState(LocalState(ItemType.GENRE, "Genre", queueModified = 2))
        assertTrue(selected(R.id.item_local_start))
        assertFalse(selected(R.id.item_local_albums) || selected(R.id.item_local_search))
    }

    /**
     * Only TextViews whose text equals the buy string count; groups are searched child by child,
     * and any other view adds nothing.
     */
    private fun buyRows(view: View): List<View> = when {
        view is TextView -> listOf(view).filter { it.text == activity.getString(R.string.buy) }
        view is ViewGroup -> (0 until view.childCount).flatMap { buyRows(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nextStarted() = shadowOf(activity).nextStartedActivity.component!!.className

    /**
     * Runs every task queued on the main looper, including those the tasks themselves post, at the
     * current clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
