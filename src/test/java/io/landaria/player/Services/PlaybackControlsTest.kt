/*
 * Drives the service from outside it: MainActivity's panel buttons and sleep timer dialog, the
 * intents of the app's notifications, a command sent while the app is in the background, and the
 * widget broadcasts. These paths start the service with an intent that Robolectric merely records.
 * So a step is followed by deliverCommands, which hands the recorded intents to the controller
 * PlaybackTestBase built, before the test reads the queue, the current track and PlayingService's
 * flags.
 */
package io.landaria.player.Services

import android.app.ActivityManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.SleepDialog
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.plugin.DataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The now-playing panel's buttons and the sleep timer dialog of MainActivity drive the service. */
@RunWith(RobolectricTestRunner::class)
class PlaybackControlsTest : PlaybackTestBase() {

    /**
     * Without deliverCommands the click would leave just a recorded service start, and the asserts
     * after it would still see the old track.
     */
    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        deliverCommands()
    }

    @Test
    fun panelButtonsPlayAndMoveAndTheSleepTimerStopsAfterItsTracks() {
        (1..3).forEach { addTrack("A", "Track $it") }
        queueOfAllTracks()
        val activity = startMain().get()
        idle(0)
        click(activity, R.id.imagePlay)
        // The current item's artistName holds the title passed to addTrack; titles() in the base
        // reads the same field.
        assertEquals("Track 1", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        click(activity, R.id.imageNext)
        assertEquals("Track 2", current!!.artistName)
        click(activity, R.id.imagePrevious)
        assertEquals("Track 1", current!!.artistName)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.sleep_timer))
        idle(0)
        val dialog = activity.supportFragmentManager.findFragmentByTag("SleepDialog") as SleepDialog
        // One on the track seek bar becomes the sleep target asserted next, replacing the large
        // count the base sets before each test.
        dialog.requireView().findViewById<SeekBar>(R.id.seekTrack).progress = 1
        dialog.requireView().findViewById<Button>(R.id.buttonSleep).performClick()
        assertEquals(1, PlayingService.sleepTarget)
        // Tracks last two seconds, so 2.1 s passes the end of Track 1: with a target of one track
        // the service stops there instead of moving on, and MainActivity finishes.
        idle(2100)
        assertEquals("Track 1", current!!.artistName)
        assertFalse(PlayingService.isPlaying)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationIntentsPlayTheRecentlyAddedTracksAndADownloadedOne() {
        addTrack("New", "N1")
        addTrack("New", "N2")
        addTrack("Saved", "S1")
        addTrack("Saved", "S2")
        // Playlist 1 holds the tracks the media scan added last (CheckMediaChangeWorker's notification).
        playlistDB().insertAudios(LocalState(DataSource.ItemType.ARTIST, "New").audioListForPlayback.items, 1L, true)
        // Started with this action, MainActivity plays playlist 1, so the queue is the two New
        // tracks and not the Saved ones.
        val activity = startMain(Intent("io.landaria.player.action.play_recently_added"))
        deliverCommands()
        assertEquals(listOf("N1", "N2"), titles())
        assertTrue(PlayingService.isPlaying)

        // DownloadingService's notification of a saved track plays it among the tracks of its folder.
        val saved = LocalState(DataSource.ItemType.ARTIST, "Saved").audioListForPlayback.getItem(1)
        // newIntent hands the second intent to the activity already running, the way a later
        // notification tap reaches an open screen.
        activity.newIntent(Intent("io.landaria.player.action.play_saved").putExtra("track", saved as android.os.Parcelable))
        deliverCommands()
        assertEquals(saved, current)
        // Sorted, because the check is which tracks of the folder make up the queue, not their
        // order.
        assertEquals(listOf("S1", "S2"), titles().sorted())
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun aCommandSentFromTheBackgroundIsRetriedOnceTheAppIsInFront() {
        addTrack("A", "Track 1")
        queueOfAllTracks()
        val activity = startMain().get()
        // Reports this package's process to the ActivityManager shadow with the given importance.
        fun importance(value: Int) = shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(
                listOf(ActivityManager.RunningAppProcessInfo(activity.packageName, 1, null).apply { importance = value }))
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        click(activity, R.id.imagePlay)
        // While the process counts as cached, the click's command does not reach the service,
        // which stays stopped.
        assertTrue(PlayingService.isStopped)
        // StartServiceTask tries again after 1.5 s.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        idle(1500)
        deliverCommands()
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun widgetButtonsReachTheServiceThroughCommonReceiver() {
        (1..2).forEach { addTrack("A", "Track $it") }
        queueOfAllTracks()
        val app = RuntimeEnvironment.getApplication()
        fun widget(button: String) {
            // setClass makes the broadcast explicit, so it reaches CommonReceiver, whose service
            // start deliverCommands then hands on.
            app.sendBroadcast(Intent("io.landaria.player.action.${button}_from_widget").setClass(app, CommonReceiver::class.java))
            deliverCommands()
        }
        widget("play")
        assertEquals("Track 1", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        widget("next")
        assertEquals("Track 2", current!!.artistName)
        widget("loop")
        assertEquals(Loop.List, PlayingService.loop)
        widget("shuffle")
        assertTrue(PlayingService.isShuffle)
        assertEquals("Track 2", current!!.artistName)
    }
}
