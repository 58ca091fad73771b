/*
 * Follows a notification style choice from the settings screen to the playing notification. The
 * test starts playback and opens NotifPrefActivity through the settings entry. It then picks a
 * different content for the first line and saves. Finally it checks that the notification's title,
 * the stored preference and the screen's finishing all follow.
 */
package io.landaria.player.Activities

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Services.OutsideControlsFixture.assertBecomes
import io.landaria.player.Services.OutsideControlsFixture.idleUntil
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.stopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifPrefActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopService()

    /**
     * Reads the title of the last posted notification, so it reflects each update the service
     * posts.
     */
    private fun title() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
            .extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun aLineChosenOnTheStyleScreenShowsInTheNotificationOnSave() {
        play(app, 2)
        assertEquals("Tune 1", title())

        // Settings open the screen.
        val settings = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        settle()
        // Clicking the settings entry only records the started intent; the screen is built from
        // that intent below.
        settings.findViewById<View>(R.id.prefNotification)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NotifPrefActivity::class.java.name, started.component!!.className)

        val controller = Robolectric.buildActivity(NotifPrefActivity::class.java, started).setup()
        val root = controller.get().findViewById<ViewGroup>(android.R.id.content)
        val views = ArrayList<View>()
        root.findViewsWithText(views, app.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT)
        // The Save button is found by its text, and its parent is the list that holds the line
        // spinners in line order.
        val list = (views.single() as Button).parent as ViewGroup
        val lineSpinners = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<Spinner>()
        // The first spinner of a line picks its content (R.array.style_lines), the second its font.
        lineSpinners[0].setSelection(2)
        // settle() lets the spinner's selection callback run before Save is clicked.
        settle()
        views[0].performClick()

        assertBecomes("Band 1") { title() }
        // 12 is only the fallback when the key is missing, so reading 2 shows that saving wrote
        // the choice.
        assertEquals(2, App.preferences.getInt("wnotif_text_line0", 12))
        assertTrue(controller.get().isFinishing)
    }
}
