/*
 * Sends media-button intents and telephony states to a playing PlayingService and checks which
 * commands take effect. It also checks the metadata broadcast other players' widgets read. play
 * starts the service with a number of queued tracks, command delivers an intent to it, and
 * assertBecomes waits until a value matches. The service is stopped after each test.
 */
package io.landaria.player.Services

import android.content.Intent
import android.telephony.TelephonyManager
import android.view.KeyEvent
import io.landaria.player.Services.OutsideControlsFixture.assertBecomes
import io.landaria.player.Services.OutsideControlsFixture.command
import io.landaria.player.Services.OutsideControlsFixture.nextCommand
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.stopService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaSessionReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopService()

    /**
     * Builds a MEDIA_BUTTON intent carrying a key event; the action defaults to a key press,
     * ACTION_DOWN.
     */
    private fun button(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) = Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))

    @Test
    fun aMediaButtonThroughTheSessionsReceiverPauses() {
        val service = play(app, 2)
        // The session hands media buttons to its receiver (androidx MediaButtonReceiver), which
        // starts the service that handles MEDIA_BUTTON with the event.
        app.sendBroadcast(button(KeyEvent.KEYCODE_MEDIA_PAUSE).setClassName(app, "androidx.media.session.MediaButtonReceiver"))
        settle()
        val started = nextCommand(app)!!
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.action)
        // The intent the receiver asked to start is handed to the running service by hand.
        command(service, started)
        assertFalse(PlayingService.isPlaying)
    }

    @Test
    fun headsetHookPressesAreCountedWithinTheirWindow() {
        val service = play(app, 3)
        command(service, button(KeyEvent.KEYCODE_HEADSETHOOK))
        assertFalse("one press toggles play", PlayingService.isPlaying)

        // Two presses within 400 ms: next; three: previous.
        service.withIntent(button(KeyEvent.KEYCODE_HEADSETHOOK)).startCommand(0, 3)
        command(service, button(KeyEvent.KEYCODE_HEADSETHOOK))
        // Two presses starting from index 0 move to index 1, the next track, which then plays.
        assertBecomes(1) { PlayingService.indexTrack }
        assertBecomes(true) { PlayingService.isPlaying }
        // Three presses in a row go to the previous track, back to index 0.
        repeat(2) { service.withIntent(button(KeyEvent.KEYCODE_HEADSETHOOK)).startCommand(0, 4) }
        command(service, button(KeyEvent.KEYCODE_HEADSETHOOK))
        assertBecomes(0) { PlayingService.indexTrack }
    }

    @Test
    fun keyUpsAndButtonsDuringACallAreLeftAlone() {
        val service = play(app, 2)
        // A key release is ignored, so the index stays 0.
        command(service, button(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP))
        assertEquals(0, PlayingService.indexTrack)

        // During an off-hook call, both next and pause are ignored: the index and the playing
        // state stay the same.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        command(service, button(KeyEvent.KEYCODE_MEDIA_NEXT))
        command(service, button(KeyEvent.KEYCODE_MEDIA_PAUSE))
        assertEquals(0, PlayingService.indexTrack)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun eachTrackIsAnnouncedToOtherPlayersWidgets() {
        val service = play(app, 2)
        command(service, button(KeyEvent.KEYCODE_MEDIA_NEXT))
        // The lambda re-reads the latest metachanged broadcast on each call, so assertBecomes sees
        // the one sent after the skip.
        val meta = { shadowOf(app).broadcastIntents.last { it.action == "com.android.music.metachanged" } }
        assertBecomes("Tune 2") { meta().getStringExtra("track") }
        assertEquals("Band 2", meta().getStringExtra("artist"))
        assertEquals("Disc 2", meta().getStringExtra("album"))
        assertTrue(meta().getBooleanExtra("playing", false))
    }
}
