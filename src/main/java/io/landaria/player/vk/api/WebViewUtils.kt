/*
 * I/O and WebView helpers: they read or write a whole UTF-8 text stream through Okio and run
 * script in a WebView. decryptString turns Base64 text into a string by XORing the decoded bytes
 * with an RC4 keystream built from MainActivity's key.
 */
package io.landaria.player.vk.api

import android.os.Build
import android.util.Base64
import android.webkit.WebView
import io.landaria.player.MainActivity
import okio.buffer
import okio.sink
import okio.source
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.experimental.xor

@Throws(IOException::class)
fun InputStream.readTextFileAndClose(): String {
    val source = source().buffer()
    val result = source.use { it.readUtf8() }
    return result
}

/**
 * RC4 XOR is its own inverse, so the bytes are transformed in place and read back as UTF-8;
 * applying the same key twice restores the input.
 */
fun String.decryptString(): String {
    val data = Base64.decode(this, Base64.DEFAULT)
    val key = MainActivity.cipherKey().toByteArray()
    rc4Crypt(key, data)
    return String(data, Charsets.UTF_8)
}

fun WebView.loadJavascript(js: String?) {
    // Null or empty script is ignored; API 19 and later use evaluateJavascript, and older versions
    // load a javascript: URL.
    if (js == null || js.isEmpty()) return
    if (Build.VERSION.SDK_INT >= 19) {
        evaluateJavascript(js, null)
    } else {
        loadUrl("javascript:" + js)
    }
}

fun OutputStream.writeTextFileAndClose(s: String) {
    val sink = sink().buffer()
    sink.writeAll(s.byteInputStream().source().buffer())
    sink.close()
}

/**
 * RC4: the 256-byte state is first permuted by the key, which repeats as needed, and each data
 * byte is then XORed in place with the next keystream byte. An empty key makes i % kl divide by
 * zero.
 */
fun rc4Crypt(key: ByteArray, data: ByteArray) {
    // initialization
    val kl = key.size
    val dl = data.size
    val s = ByteArray(256)
    var i: Int

    i = 0
    while (i < 256) {
        s[i] = i.toByte()
        i++
    }
    i = 0
    var j = 0
    while (i < 256) {
        // Kotlin bytes are signed, so masking the sum with 0xFF keeps the index in 0..255.
        j = j + s[i] + key[i % kl] and 0xFF
        // Swaps s[i] and s[j]: let keeps the old s[j] before it is overwritten.
        s[i] = (s[j].let {s[j] = s[i]; it})
        i++
    }
    // encoding
    var x = 0
    j = 0
    var y = 0
    while (x < dl) {
        j = j + 1 and 0xFF
        y = y + s[j] and 0xFF
        s[j] = (s[y].let {s[y] = s[j]; it})
        val index = s[j] + s[y] and 0xFF
        data[x] = data[x] xor s[index]
        x++
    }
}
