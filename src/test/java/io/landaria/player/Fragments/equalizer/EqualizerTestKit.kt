package io.landaria.player.Fragments.equalizer

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import com.un4seen.bass.BassProbe
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.plugin.DataSource.ItemType
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

/** Test support for the equalizer tests: playing WAV tracks, the equalizer screen, user drags. */
object EqualizerTestKit {
    private var controller: ServiceController<PlayingService>? = null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The player lives as long as the process, and all tests share one: bring it to the state a
     * new process has for the fresh (empty) preferences of a test.
     */
    fun resetPlayer() = PlayingService.player.run {
        setReducedEqEnabled(false)
        setProVolume(false, -1)
        reloadEqualizer()
    }

    /** Stops the service started by startPlaying. */
    fun stopService() {
        controller?.destroy()
        controller = null
    }

    /** A 16-bit mono 8 kHz WAV file of silence. */
    private fun wav(seconds: Int): File {
        val data = 8000 * 2 * seconds
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
        val f = File.createTempFile("track", ".wav", RuntimeEnvironment.getApplication().cacheDir)
        f.writeBytes(b.array() + ByteArray(data))
        return f
    }

    /** Starts PlayingService with a queue of WAV tracks and has it play the first, as a list does. */
    fun startPlaying(tracks: Int = 1): PlayingService {
        controller = Robolectric.buildService(PlayingService::class.java).create()
        val service = controller!!.get()
        val audios = (1..tracks).map { LocalAudio(null, null, "Track $it", wav(20).path) }
        service.setQueue(LocalAudios(LocalState(ItemType.PLAYLIST), audios), 0)
        PlayingService.play = true
        service.onStartCommand(Intent("io.landaria.player.action.load"), 0, 1)
        idle()
        return service
    }

    /** Hands the service the commands the screens started (Robolectric only records them). */
    fun deliverStartedServices(service: PlayingService) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            service.onStartCommand(intent, 0, 2)
            idle()
        }
    }

    fun openEqualizer(page: Int = 0): EqualizerActivity {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(EqualizerActivity::class.java,
                Intent(app, EqualizerActivity::class.java).putExtra("page", page)).setup().get()
        idle()
        return activity
    }

    fun host(activity: EqualizerActivity) =
            activity.supportFragmentManager.fragments.first { it is EqualizerFragment2 } as EqualizerFragment2

    @Suppress("UNCHECKED_CAST")
    fun <T : AbsEqFragment> page(activity: EqualizerActivity) = host(activity).currentFragment as T

    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }

    /** Drags the bar by touch, as a user does, to the given progress. */
    fun drag(seekBar: SeekBar, progress: Int) {
        val width = seekBar.width - seekBar.paddingLeft - seekBar.paddingRight
        val x = seekBar.paddingLeft + width * progress / seekBar.max.toFloat()
        val start = seekBar.paddingLeft + width / 2f
        val y = seekBar.height / 2f
        touch(seekBar, start to y, (start + x) / 2 to y, x to y, x to y)
    }

    /** Turns an effect knob by touch to the given percent (its dial runs from 37 to 323 degrees). */
    fun turn(knob: View, percent: Double) {
        val dial = knob.findViewById<View>(R.id.equalizer_seek_bar)
        val a = Math.toRadians(37 + 286 * percent / 100.0 - 180)
        val r = dial.width / 3.0
        val p = (dial.width / 2f + (r * sin(a)).toFloat()) to (dial.height / 2f - (r * cos(a)).toFloat())
        touch(dial, p, p)
    }

    /** The playing channel's effects of one type. */
    fun effects(type: Int) = BassProbe.effects(PlayingService.player.getStreamHandle(), type)

    /** Gain of one band of the peak equalizer on the playing channel. */
    fun peakEqGain(band: Int): Float {
        val eq = BASS_FX.BASS_BFX_PEAKEQ().apply { lBand = band }
        assertTrue(BASS.BASS_FXGetParameters(effects(BASS_FX.BASS_FX_BFX_PEAKEQ).single(), eq))
        return eq.fGain
    }
}
