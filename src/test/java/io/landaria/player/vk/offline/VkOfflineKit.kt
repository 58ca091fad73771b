package io.landaria.player.vk.offline

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import io.landaria.player.App
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.plugin.setBroadcast
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The VK plugin as a phone has it (its companion app installed, an account logged in), a silent
 * MP3 for a local server to hand out, and waiting for the program's background work.
 */
object VkOfflineKit {

    /** Installs the companion package; the plugins load anew and VK joins them. */
    fun enableVkPlugin() {
        val name = "ru.landaria.plugin.vk"
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
        App.pluginController.reload()
    }

    /** Logs in as the login flow does once VK gave a token. */
    fun logIn(userId: Long = 77) = VkAccount.load().updateProfile(Profile(id = userId, name = "Me"), "token", userId)

    /** The account, the status flag and the shared VK page live beyond one test: all go back to their start. */
    fun reset() {
        AbsWebViewController.instance.failAllRequests(Exception("test over"))
        AbsWebViewController.destroyIfIdle()
        VkAccount.logout()
        setBroadcast(false)
    }

    /** Runs the main looper and its clock, giving the io threads time, until [done] or ~5 s passed. */
    fun idleUntil(rounds: Int = 100, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            looper.idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        looper.idle()
    }

    /** [frames] silent MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, mono (417 bytes each). */
    fun silentMp3(frames: Int = 40): ByteArray {
        val out = ByteArrayOutputStream()
        repeat(frames) {
            val frame = ByteArray(417)
            frame[0] = 0xFF.toByte(); frame[1] = 0xFB.toByte(); frame[2] = 0x90.toByte(); frame[3] = 0xC4.toByte()
            out.write(frame)
        }
        return out.toByteArray()
    }

    /** A mono 16-bit 8000 Hz WAV file of silence (the BASS stand-in reads its length from the header). */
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
