/*
 * Drives the list tour directly through showShowCase instead of first-run detection, which the
 * @Before switches off by marking the first-run tour as seen. Each step is advanced with the
 * tour's next button. The last step hides that button and leaves only done. In the drag mode the
 * tour has one more step than the plain list tour.
 */
package io.landaria.player.Activities

import android.os.Looper
import android.view.View
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tour's steps: the drag-sortable tour ends on the drag hint, and a recreated tour resumes at its step. */
@RunWith(RobolectricTestRunner::class)
class ShowCaseRulesTest {

    @Before
    fun firstRunTourAlreadySeen() {
        // Without this, the first-run tour would open on launch and take the same ShowCaseDialog
        // tag as the tour under test.
        App.preferences.edit().putBoolean(MainActivity.showCaseKey, true).commit()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @get:Rule
    val activities = LaunchedActivities()

    private fun launch() = activities.launch(MainActivity::class.java)

    /**
     * Returns null when no tour is showing. The fragment tag is how both the activity and these
     * tests find the tour.
     */
    private fun tour(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("ShowCaseDialog") as ShowCaseDialog?

    private fun next(main: MainActivity) {
        tour(main)!!.requireView().findViewById<View>(R.id.button)!!.performClick()
        idle()
    }

    private fun nextVisibility(main: MainActivity) = tour(main)!!.requireView().findViewById<View>(R.id.button)!!.visibility

    @Test
    fun dragSortableListTourHasAFifthStepWithTheDragHint() {
        val main = launch().get()
        main.showShowCase(ShowCaseDialog.ShowCaseMode.StartUpListAndDrag)
        idle()

        // Three nexts reach the fourth step, which in this mode still has a next button; one more
        // next reaches the last step, where the button is hidden.
        repeat(3) { next(main) }
        assertEquals(View.VISIBLE, nextVisibility(main))
        next(main)
        assertEquals(View.GONE, nextVisibility(main))
        tour(main)!!.requireView().findViewById<View>(R.id.done)!!.performClick()
        idle()
        assertNull(tour(main))
    }

    @Test
    fun recreatedTourResumesAtItsStep() {
        val controller = launch()
        controller.get().showShowCase(ShowCaseDialog.ShowCaseMode.StartUpList)
        idle()
        // Two nexts leave the tour on step index 2 before the activity is recreated.
        repeat(2) { next(controller.get()) }

        // Recreating builds a new activity and restores the dialog with its step. That is why
        // controller.get() is read again after this line rather than kept.
        controller.recreate()
        idle()

        // Step 2 again: one more step, then the last one without a next button.
        assertEquals(View.VISIBLE, nextVisibility(controller.get()))
        next(controller.get())
        assertEquals(View.GONE, nextVisibility(controller.get()))
    }
}
