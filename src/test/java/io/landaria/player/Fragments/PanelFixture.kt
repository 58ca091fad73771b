package io.landaria.player.Fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.plugin.DataSource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The tests of the now-playing and queue panels: a queue of silent WAV tracks of ten seconds "Title n" by
 * "Artist n" in PlayingService, the running service and MainActivity showing both panels.
 */
class PanelFixture(count: Int) : Closeable {
    val app = RuntimeEnvironment.getApplication()
    val tracks = (1..count).map { LocalAudio("Album $it", "Artist $it", "Title $it", wav("panel$it.wav").path) }
    val service: ServiceController<PlayingService>
    private val screen = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity

    init {
        PlayingService.audios = LocalAudios(LocalState(DataSource.ItemType.TRACKS), tracks)
        PlayingService.indexTrack = 0
        service = Robolectric.buildService(PlayingService::class.java).create()
        activity = screen.setup().get()
        idle()
    }

    /**
     * Ends the screen and the service, so that nothing of them listens on in the next test.
     */
    override fun close() {
        screen.pause().stop().destroy()
        service.destroy()
    }

    /**
     * Hands the commands the activity sent to the service, as the system would.
     */
    fun deliverCommands() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == PlayingService::class.java.name) send(intent)
        }
    }

    fun send(intent: Intent) {
        service.withIntent(intent).startCommand(0, 1)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun panelView(id: Int) = activity.playbackFragment!!.view!!.findViewById<View>(id)!!

    fun panelTitle() = (panelView(R.id.trackName) as TextView).text.toString()

    /**
     * The track of the cover page the now-playing panel shows, by its identifier.
     */
    fun shownCover(): String {
        val panel = activity.playbackFragment!!
        return panel.childFragmentManager.fragments.filterIsInstance<AlbumCoverFragment>()
                .first { it.position == panel.coverPosition }.identifier
    }

    fun coverOf(audio: AbsAudio) = IdentifierBuilder.audioIdentifiers(audio, true)[0]

    /**
     * Runs ms of 16 ms frames. The drag-sort list's animations post themselves until the clock
     * has moved on, which idle() alone never does.
     */
    fun frames(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 16).toInt()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            var n = 0
            while (n++ < 50 && !looper.isIdle) looper.runOneTask()
        }
    }

    /**
     * Idles the main looper until check holds, for work that goes through the io threads.
     */
    fun waitFor(check: () -> Boolean): Boolean {
        repeat(250) {
            idle()
            if (check()) return true
            Thread.sleep(40)
        }
        return false
    }

    private fun wav(name: String): File {
        val data = 8000 * 2 * 10
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
        return File(app.filesDir, name).apply { writeBytes(b.array()) }
    }
}
