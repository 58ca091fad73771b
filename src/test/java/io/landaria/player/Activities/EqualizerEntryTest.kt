/*
 * Checks the two ways into EqualizerActivity. One test finds the drawer's equalizer item by its
 * text and clicks it; the other clicks the lock screen's equalizer image. In both cases
 * Robolectric records the started activity instead of launching it.
 */
package io.landaria.player.Activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Views.Compound.CompoundMenuItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The equalizer screen opens from the drawer's equalizer item and from the lock screen's button. */
@RunWith(RobolectricTestRunner::class)
class EqualizerEntryTest {

    /**
     * Walks the view tree depth-first, listing each view before its children; a view that is not a
     * group contributes only itself. For example, a group with two leaf children gives [group,
     * child0, child1].
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun drawerItemOpensTheEqualizer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu fragment's view exists only after the main looper runs the pending fragment
        // work.
        shadowOf(Looper.getMainLooper()).idle()
        // Items are matched by their label text, so this keeps working if the drawer's order
        // changes.
        val item = views(activity.menuFragment.view!!).filterIsInstance<CompoundMenuItem>()
                .first { it.findViewById<TextView>(R.id.textItemMenu).text == activity.getString(R.string.equalizer) }

        item.performClick()

        assertEquals(EqualizerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun lockScreenButtonOpensTheEqualizer() {
        val activity = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.imageEqualizer).performClick()

        assertEquals(EqualizerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
