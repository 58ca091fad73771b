/*
 * Works out a track's length in seconds from its bitrate and byte size, and gets a remote file's
 * size from an HTTP HEAD request. One OkHttp client with short timeouts, redirect following and a
 * pooled connection set serves every request. It also exposes a single-thread RxJava scheduler for
 * callers to run this blocking work off the main thread.
 */
package io.landaria.player.vk.helpers

import android.text.TextUtils
import io.reactivex.schedulers.Schedulers
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object RemoteSizeHelper {
    val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val httpClient = OkHttpClient.Builder().connectionPool(ConnectionPool(14, 1, TimeUnit.MINUTES))
            .retryOnConnectionFailure(false)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()

    fun estimateDuration(bitrate: Int, size: Long): Int {
        // Bitrate is in kbit/s, so times 125 gives bytes per second. For example, 320 kbit/s is
        // 40000 B/s, and 4,000,000 bytes gives 100 seconds. A zero bitrate returns 0 rather than
        // dividing by zero.
        return if (bitrate == 0) 0 else (size.toDouble() / (bitrate.toDouble() * 125.0)).toInt()
    }

    fun getContentLength(url: String): Long {
        if (TextUtils.isEmpty(url)) return 0

        val request = Request.Builder().url(url).head().build()
        var response: Response? = null
        try {
            response = httpClient.newCall(request).execute()
            // A missing header fails the !! check and a non-numeric one fails toLong. Both are
            // Exceptions, so the method returns 0. Only non-Exception Throwables are rethrown.
            val value = response.header("Content-Length")!!.toLong()
            return value
        } catch (e: Throwable) {
            if (e is Exception)
                return 0

            throw e
        } finally {
            // Closing the response hands the connection back to the pool, even on failure.
            response?.close()
        }
    }

}
