/*
 * Checks that a bottom navigation-bar inset reaches only the view above the tabs, and not the
 * sidebar or the toolbar's margin, once the main screen is up.
 */
package io.landaria.player.Helpers

import android.graphics.Insets
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class NavBarHelperTest {

    @Test
    fun bottomNavigationBarPadsTheDrawersTabStripOnly() {
        // A phone with on-screen keys.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0")
        // Both values are stored before the screen starts, so its start-up runs with them already
        // set.
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.statusBarManager)

        // A 48-pixel bottom inset of the navigation-bar type is sent from the window's root down
        // the view tree.
        activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build())

        assertEquals(48, activity.findViewById<View>(R.id.above_tabs)!!.paddingBottom)
        assertEquals(0, activity.findViewById<View>(R.id.sidebar)!!.paddingBottom)
        assertEquals(0, (activity.toolbar!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        // Off the process-wide EventBus before the next test.
        controller.pause().stop().destroy()
    }
}
