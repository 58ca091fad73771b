package io.landaria.player.Services

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.plugin.DataSource.ItemType
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Shared by the tests of the notification, media session, headset, lock screen, hands-free, widget
 * and scrobble jobs: silent WAV tracks the BASS stand-in opens, a local queue of them, and the
 * playing service.
 */
object OutsideControlsFixture {

    fun wav(context: Context, name: String, seconds: Int): File {
        val data = seconds * 8000
        val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        bytes.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        bytes.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        bytes.put("data".toByteArray()).putInt(data)
        return File(context.filesDir, name).apply { writeBytes(bytes.array()) }
    }

    /**
     * Makes a queue of tracks "Tune n" by "Band n" on "Disc n", two minutes each, the
     * service's queue at its first track.
     */
    fun setQueue(context: Context, count: Int): LocalAudios {
        val tracks = (1..count).map {
            LocalAudio("Disc $it", "Band $it", "Tune $it", wav(context, "track$it.wav", 120).path, totalTime = 120)
        }
        val queue = LocalAudios(LocalState(ItemType.TRACKS), tracks)
        PlayingService.audios = queue
        PlayingService.indexTrack = 0
        return queue
    }

    /**
     * Runs the main looper, and gives the io threads the service hands work to time to finish,
     * until condition holds: at most ten seconds of real time, the test clock moving 50 ms a step.
     */
    fun idleUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /**
     * Waits (as idleUntil) for value to become expected, then asserts it.
     */
    fun <T> assertBecomes(expected: T, value: () -> T) {
        idleUntil { value() == expected }
        assertEquals(expected, value())
    }

    /**
     * A quarter of a second of the test clock.
     */
    fun settle() {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    /**
     * Starts the service with a command as the system would, and runs it until it settled.
     */
    fun startService(intent: Intent): ServiceController<PlayingService> {
        val controller = Robolectric.buildService(PlayingService::class.java, intent).create().startCommand(0, 1)
        repeat(4) { settle() }
        return controller
    }

    /**
     * Ends the service a test left running, so the next test starts with it stopped.
     */
    fun stopService() {
        if (PlayingService.isRunning) PlayingService.instance.onDestroy()
    }

    /**
     * Plays a queue of count tracks from the first.
     */
    fun play(context: Context, count: Int): ServiceController<PlayingService> {
        setQueue(context, count)
        val controller = startService(Intent("io.landaria.player.action.play"))
        check(PlayingService.isPlaying)
        // The track's cover is looked up on an io thread; its result (also without a cover) reaches
        // the reporters last, the media session announcing the track.
        val app = shadowOf(context.applicationContext as Application)
        check(idleUntil { app.broadcastIntents.any { it.action == "com.android.music.metachanged" } })
        return controller
    }

    /**
     * Hands a command to the running service, as the system does with the intent of a started
     * service, and lets it settle.
     */
    fun command(controller: ServiceController<PlayingService>, intent: Intent) {
        controller.withIntent(intent).startCommand(0, 2)
        repeat(4) { settle() }
    }

    /**
     * The next command started on PlayingService (service binds, which carry no action, are
     * skipped), or null.
     */
    fun nextCommand(context: Context): Intent? {
        val app = shadowOf(context.applicationContext as Application)
        while (true) {
            val intent = app.nextStartedService ?: return null
            if (intent.component?.className == PlayingService::class.java.name && intent.action != null) return intent
        }
    }

    /**
     * The actions of all commands started on PlayingService since the last call.
     */
    fun commands(context: Context) = generateSequence { nextCommand(context)?.action }.toList()
}
