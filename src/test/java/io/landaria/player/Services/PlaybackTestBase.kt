package io.landaria.player.Services

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.un4seen.bass.BASS
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.plugin.DataSource
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Runs the real PlayingService under Robolectric with WAV files the test writes into the library
 * (the BASS stand-in reads their length from the header; its END syncs fire while the clock runs).
 */
abstract class PlaybackTestBase {
    protected lateinit var controller: ServiceController<PlayingService>
    private val activities = ArrayList<ActivityController<MainActivity>>()
    protected val musicDir get() = File(RuntimeEnvironment.getApplication().filesDir, "Music")

    @Before
    fun startService() {
        PlayingService.sleepTarget = 519815
        // No test reaches a server: without a network no cover is looked up online.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Work the service hands to the io scheduler runs at once, so the clock alone paces a test.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The library database and BASS may outlive a test: rows an earlier test left are dropped.
        playlistDB().db.delete("alltracks", null, null)
        playlistDB().clearPlaylist(0)
        // A channel an earlier test left playing would end inside this one; plugins load anew.
        BASS.BASS_Free()
        BASS.BASS_PluginFree(0)
        // Screens earlier tests left open still listen on the default event bus; this test gets a new one.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildService(PlayingService::class.java).create()
    }

    @After
    fun stopService() {
        activities.forEach { it.destroy() }
        controller.destroy()
        RxJavaPlugins.reset()
    }

    /** Writes a silent WAV file of the given seconds and adds it to the library, as a scan does. */
    protected fun addTrack(artist: String, title: String, seconds: Int = 2): File {
        val file = writeWav(File(File(musicDir, artist), "$title.wav"), seconds)
        playlistDB().insertTrack(file.path, file.parent!!, "Album $artist", artist, artist, title, seconds * 1000, 128, 0, 1)
        return file
    }

    /** Makes the library list of state the queue, the way MainActivity.changePlaylistGlobally hands it over. */
    protected fun queueOf(state: LocalState, index: Int = 0) {
        state.saveState(true)
        PlayingService.instance.setQueue(state.audioListForPlayback, index)
    }

    /** Starts MainActivity; it is destroyed after the test, so it hears no later test's service. */
    protected fun startMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it }

    protected fun queueOfAllTracks() = queueOf(LocalState(DataSource.ItemType.TRACKS))

    protected fun send(action: String, intent: Intent = Intent()) {
        controller.withIntent(intent.setAction("io.landaria.player.action.$action")).startCommand(0, 1)
        idle(0)
    }

    /** Hands the commands started on the service (sendPlayingServiceAction, StartServiceTask, CommonReceiver...) to it. */
    protected fun deliverCommands() {
        idle(0)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.filter { it.component?.className == PlayingService::class.java.name }
                .forEach { controller.withIntent(it).startCommand(0, 1) }
        idle(0)
    }

    /** Lets the clock run; the stand-in moves positions on and fires the END syncs that fall due. */
    protected fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    protected val current: LocalAudio? get() = PlayingService.currentAudio as LocalAudio?

    protected fun titles() = (0 until PlayingService.audios.size()).map { PlayingService.audios.getItem(it).artistName }

    companion object {
        /** A mono 16-bit 8000 Hz WAV file of silence. */
        fun writeWav(file: File, seconds: Int): File {
            val data = 8000 * 2 * seconds
            val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                    .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                    .put("data".toByteArray()).putInt(data)
            file.parentFile!!.mkdirs()
            file.writeBytes(b.array())
            return file
        }
    }
}
