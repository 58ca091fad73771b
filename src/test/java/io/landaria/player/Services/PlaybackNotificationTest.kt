/*
 * Checks the notification the playing service posts for OutsideControlsFixture's queue of "Tune n"
 * tracks, without PlaybackTestBase. The test reads the last notification the NotificationManager
 * shadow holds and resolves its actions to the intents their PendingIntents start. It then feeds
 * those intents back through command, so a button is tested along the path the system takes. The
 * @After hook stops a service left running so the next test starts without one.
 */
package io.landaria.player.Services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Services.OutsideControlsFixture.assertBecomes
import io.landaria.player.Services.OutsideControlsFixture.command
import io.landaria.player.Services.OutsideControlsFixture.idleUntil
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.stopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackNotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopService()

    /**
     * The last notification posted, or null once the service has removed it.
     */
    private val notification: Notification? get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

    /**
     * The intent of the notification's action with that title, checked to start the service.
     */
    private fun action(title: String): Intent {
        // first throws if no action has that title, so a missing button fails the test at the
        // lookup.
        val action = notification!!.actions.first { it.title.toString() == title }
        assertTrue(shadowOf(action.actionIntent).isServiceIntent)
        return shadowOf(action.actionIntent).savedIntent.also { assertEquals(PlayingService::class.java.name, it.component!!.className) }
    }

    private fun text(key: String) = notification!!.extras.getCharSequence(key).toString()

    @Test
    fun playingATrackPostsItsNotificationWhoseActionsReachTheService() {
        val service = play(app, 2)
        assertEquals("Tune 1", text(Notification.EXTRA_TITLE))
        assertEquals("Band 1", text(Notification.EXTRA_TEXT))
        assertEquals("Disc 1", text(Notification.EXTRA_SUB_TEXT))
        // Ongoing while playing; after the pause below the flag is cleared.
        assertTrue(notification!!.flags and Notification.FLAG_ONGOING_EVENT != 0)

        command(service, action("Pause"))
        assertFalse(PlayingService.isPlaying)
        // The rebuilt notification is waited for by its Play button rather than read at once after
        // the command.
        assertTrue(idleUntil { notification!!.actions.any { it.title.toString() == "Play" } })
        assertTrue(notification!!.flags and Notification.FLAG_ONGOING_EVENT == 0)

        // Next sent while paused both moves to Tune 2 and resumes playback.
        command(service, action("Next"))
        assertTrue(PlayingService.isPlaying)
        assertBecomes("Tune 2") { text(Notification.EXTRA_TITLE) }
    }

    @Test
    fun closeActionStopsPlaybackAndRemovesTheNotification() {
        val service = play(app, 2)
        command(service, action("Close"))
        assertTrue(PlayingService.isStopped)
        assertFalse(PlayingService.isPlaying)
        assertNull(notification)
        // Close ends with the service calling stopSelf, not merely pausing.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** The colour the middle of the icon is drawn in. */
    private fun colourOf(icon: Icon) = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)
            .also { icon.loadDrawable(app)!!.apply { setBounds(0, 0, 24, 24) }.draw(Canvas(it)) }.getPixel(12, 12)

    /**
     * Native graphics mode makes drawing into a bitmap produce real pixels, which colourOf needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedLineChoicesAndColoursStyleTheNotification() {
        // commit writes synchronously, so the service started next reads these; the asserts below
        // fix what line choices 11 and 3 render for track 1 of 2.
        App.preferences.edit().putInt("wnotif_text_line0", 11).putInt("wnotif_text_line1", 3)
                .putInt("wnotif_background", 0xff336699.toInt()).putInt("wnotif_icons", 0xffff0000.toInt())
                .putInt("wnotif_art_color", 0xff00ff00.toInt()).commit()
        play(app, 2)
        assertEquals("1 " + app.getString(R.string.of_list) + " 2", text(Notification.EXTRA_TITLE))
        assertEquals("Band 1 – Disc 1", text(Notification.EXTRA_TEXT))
        assertEquals(0xff336699.toInt(), notification!!.color)
        // distinct leaving a single value means every action icon is drawn in the icons colour.
        assertEquals(listOf(0xffff0000.toInt()), notification!!.actions.map { colourOf(it.getIcon()) }.distinct())
        // The track has no cover: the note stands in, in the art colour.
        assertEquals(0xff00ff00.toInt(), colourOf(notification!!.getLargeIcon()))
    }
}
