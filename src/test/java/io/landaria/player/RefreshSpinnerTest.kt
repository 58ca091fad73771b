package io.landaria.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.landaria.player.Helpers.MarketingDialogManager
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen's refresh header counts the running tasks of its screens (AbsMainActivity.setRefreshing). */
@RunWith(RobolectricTestRunner::class)
class RefreshSpinnerTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var header: View

    // A live activity stays registered on the process-wide EventBus, where later tests' events would reach it.
    @After
    fun destroy() {
        controller.pause().stop().destroy()
    }

    @Before
    fun start() {
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        // The attacher puts its header on top of the list container.
        header = activity.findViewById<ViewGroup>(R.id.list_container)!!.let { it.getChildAt(it.childCount - 1) }
        assertEquals(View.GONE, header.visibility)
    }

    @Test
    fun eachTaskCountsOnceAndTheHeaderGoesWithTheLast() {
        activity.setRefreshing("scanner", true, "A")
        activity.setRefreshing("scanner", true, "A")
        activity.setRefreshing("import", true, "B")
        activity.setRefreshing("scanner", false, "A")
        assertEquals(View.VISIBLE, header.visibility)
        activity.stopRefreshing("B")
        assertEquals(View.GONE, header.visibility)

        // Stopping a task that no longer runs leaves no debt for the next one.
        activity.setRefreshing("scanner", false, "A")
        activity.stopRefreshing("B")
        activity.setRefreshing("scanner", true, "A")
        assertEquals(View.VISIBLE, header.visibility)
    }

    @Test
    fun hiddenPageTasksShowWhenItsPageComesUp() {
        activity.setRefreshing("fragment_main", true, "page1", show = false)
        assertEquals(View.GONE, header.visibility)
        activity.switchRefreshing("page0", "page1")
        assertEquals(View.VISIBLE, header.visibility)
        activity.switchRefreshing("page1", "page0")
        assertEquals(View.GONE, header.visibility)
    }
}
