/*
 * Robolectric tests of settings rules. powerSavingDialog clicks the power-saving row and returns
 * the view of the dialog it opens, found by its tag. One test checks which rows stay enabled as
 * the dialog's options change. The other recreates the activity while a list dialog is open and
 * then picks from the restored dialog.
 */
package io.landaria.player.Fragments

import android.os.Looper
import android.view.View
import android.widget.ListView
import io.landaria.player.Activities.LaunchedActivities
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.PowerSavingDialog
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the settings rows rest on: power saving governs other rows, dialogs survive recreation. */
@RunWith(RobolectricTestRunner::class)
class PrefRulesTest {

    @get:Rule
    val activities = LaunchedActivities()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun powerSavingDialog(activity: PrefActivity): View {
        activity.findViewById<View>(R.id.prefPowerSaving)!!.performClick()
        idle()
        // The dialog is found by tag because a click only shows it; this call can be made again to
        // reopen it.
        return (activity.supportFragmentManager.findFragmentByTag("PowerSavingDialog") as PowerSavingDialog).requireView()
    }

    @Test
    fun powerSavingDisablesTheRowsItGovernsAndEachOptionFreesItsRow() {
        val activity = activities.launch(PrefActivity::class.java).get()
        idle()
        val averageColor = activity.findViewById<View>(R.id.prefUseAverageColor)!!
        val animateList = activity.findViewById<View>(R.id.prefAnimateList)!!

        powerSavingDialog(activity).findViewById<View>(R.id.buttonEnable)!!.performClick()
        idle()
        assertTrue(App.preferences.getBoolean("powersaving", false))
        // Both the stored preference and the activity's own flag change, and the rows read the
        // flag.
        assertTrue(activity.isPowerSaving)
        assertFalse(averageColor.isEnabled)
        assertFalse(animateList.isEnabled)

        // Colours no longer saved on: the average-colour row comes back; on again: it goes.
        val powerColors = powerSavingDialog(activity).findViewById<View>(R.id.prefPowerColors)!!
        // The first click stores powercolors as false, which gives the average-colour row back
        // while the animation row stays disabled.
        powerColors.performClick()
        assertFalse(App.preferences.getBoolean("powercolors", true))
        assertTrue(averageColor.isEnabled)
        // A second click turns colour saving on again, and the row is disabled again.
        powerColors.performClick()
        assertFalse(averageColor.isEnabled)
        assertFalse(animateList.isEnabled)
    }

    @Test
    fun listDialogOpenAcrossRecreationStillStoresTheChoice() {
        val controller = activities.launch(PrefActivity::class.java)
        idle()
        controller.get().findViewById<View>(R.id.prefAnimateList)!!.performClick()
        idle()

        // recreate builds a new activity, so the dialog is looked up on controller.get()
        // afterwards, not on the old one.
        controller.recreate()
        idle()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag("PrefDialog") as PrefDialog
        val list = dialog.requireView().findViewById<ListView>(R.id.listView)!!
        // Entry 3 stores position 3 and its text "From right".
        list.performItemClick(list.adapter.getView(3, null, list), 3, 3)

        assertEquals(3, App.preferences.getInt("animatelist_pos", 1))
        assertEquals("From right", App.preferences.getString("animatelist", null))
    }
}
