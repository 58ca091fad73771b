package io.landaria.player.Activities

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** First-run hints: the tour over the lists on the first start, the equalizer's hint on its first opening; once each. */
@RunWith(RobolectricTestRunner::class)
class ShowCaseDialogTest {

    @get:Rule
    val activities = LaunchedActivities()

    private fun <T : FragmentActivity> launch(type: Class<T>): T = activities.launch(type).get()

    /** Runs the main looper (and lets background work finish) until the hint shows or ~3 s pass. */
    private fun awaitShowCase(activity: FragmentActivity): ShowCaseDialog? {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (activity.supportFragmentManager.findFragmentByTag("ShowCaseDialog") as ShowCaseDialog?)?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun click(dialog: ShowCaseDialog, id: Int) {
        dialog.requireView().findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartWalksTheListTourOnce() {
        val main = launch(MainActivity::class.java)
        val tour = awaitShowCase(main)!!
        assertTrue(App.preferences.getBoolean(MainActivity.showCaseKey, false))

        repeat(3) { click(tour, R.id.button) }
        // The fourth step is the last: no next button, done closes the tour.
        assertEquals(View.GONE, tour.requireView().findViewById<View>(R.id.button)!!.visibility)
        click(tour, R.id.done)
        assertNull(main.supportFragmentManager.findFragmentByTag("ShowCaseDialog"))

        assertNull(awaitShowCase(launch(MainActivity::class.java)))
    }

    @Test
    fun equalizerShowsItsHintOnItsFirstOpeningOnly() {
        val equalizer = launch(EqualizerActivity::class.java)
        val hint = awaitShowCase(equalizer)
        assertNotNull(hint)
        click(hint!!, R.id.done)
        assertNull(equalizer.supportFragmentManager.findFragmentByTag("ShowCaseDialog"))

        assertNull(awaitShowCase(launch(EqualizerActivity::class.java)))
    }
}
