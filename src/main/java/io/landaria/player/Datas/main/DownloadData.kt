/*
 * Downloads one audio item over HTTP into a local file, with resume support and state reporting. A
 * caller invokes download(), which marks the item as downloading, fetches the URL from the
 * supplied observable when none is cached, and then schedules run() through a Completable. run()
 * streams the response body in 4096-byte chunks into the file chosen by resolveFile. State, byte
 * counters and file are shared between the caller and the thread running run(), so they are
 * volatile and some writes are locked; stop() only flips the state, which the copy loop checks
 * before each read.
 */
package io.landaria.player.Datas.main

import android.text.TextUtils
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.states.BaseState
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.subscribeOnAndObserveMain
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadData(val audio: AbsAudio, val destPath: String,
                   val stateToSave: BaseState, val mp3: Boolean, private val urlDataObservable: ThreadedObservable<UrlData<*>>): Action {
    /**
     * Cached after the first successful lookup in download(), so later calls, such as a resume
     * after stop(), skip the observable.
     */
    private var url: String? = null

    val displayName: String
        get() = "${audio.artist2} - ${audio.artistName}"

    @Volatile var file: File? = null
        private set

    @Volatile var downloadedBytes: Long = 0

    @Volatile var totalBytes: Long = 0

    @Volatile var state: Int = 0

    @Volatile var listener: Listener? = null

    // Sets the state under the lock and notifies the listener
    private fun changeState(newState: Int) {
        synchronized(this) { state = newState }
        listener?.onStateChanged(newState, this)
    }

    /**
     * Resets both counters so the next attempt starts from byte zero without a Range header,
     * removes any partial file and reports STATE_ERROR; also used as the observable's error path.
     */
    private fun failDownload() {
        totalBytes = 0
        downloadedBytes = 0
        file?.delete()
        changeState(STATE_ERROR)
    }

    fun download() {
        synchronized(this) { state = STATE_DOWNLOADING }

        if (TextUtils.isEmpty(url)) {
            urlDataObservable.subscribe(onNext = {
                url = it.url
                runOnScheduler()
            }, onError = {
                failDownload()
            })
        } else {
            runOnScheduler()
        }
    }

    private fun runOnScheduler() {
        Completable.fromAction(this)
                .subscribeOnAndObserveMain()
                .subscribe()
    }

    fun deleteFile() {
        file?.delete()
    }

    /**
     * Only changes the state. A running copy loop sees it before its next read and exits without
     * reaching STATE_FINISHED. The partial file and downloadedBytes are kept for a later resume,
     * and the listener is not notified.
     */
    fun stop() {
        synchronized(this) { state = STATE_STOPPED }
    }

    override fun run() {
        if (TextUtils.isEmpty(url)) {
            failDownload()
            return
        }
        // Resolved once per instance, so a resumed download appends to the same file.
        if (file == null) file = resolveFile(destPath, mp3)
        val request = Request.Builder()
        request.url(url!!)
        request.get()
        // Example: after 1000 bytes were saved, the request asks for "bytes=1000-" and the reply
        // must be 206 Partial Content, otherwise the download fails instead of appending a full
        // body.
        if (downloadedBytes > 0) {
            request.header("Range", "bytes=$downloadedBytes-")
        }

        var response: Response? = null
        var outputStream: OutputStream? = null
        try {
            response = okHttpClientDownload.newCall(request.build()).execute()
            if (!response!!.isSuccessful || (downloadedBytes > 0 && response!!.code() != 206)) {
                failDownload()
                return
            }
            // Only a fresh download reads Content-Length; a missing, empty, non-numeric or zero
            // value fails, so totalBytes is at least 1 when copying starts. On resume the earlier
            // totalBytes is kept.
            if (downloadedBytes <= 0) {
                val contentLength = response!!.header("Content-Length")
                if (contentLength == null || contentLength == "" || (contentLength.toLongOrNull() ?: 0L) < 1) {
                    failDownload()
                    return
                } else {
                    try {
                        synchronized(this) { totalBytes = contentLength.toLong() }
                    } catch (e: NumberFormatException) {
                        failDownload()
                        return
                    }
                }
            }
            // Appends when resuming and truncates on a fresh start.
            outputStream = FileOutputStream(file!!, downloadedBytes > 0)
            val inputStream = response!!.body()!!.byteStream()
            val buffer = ByteArray(4096)
            do {
                if (state != STATE_DOWNLOADING) break
                val read = inputStream.read(buffer)
                if (read > 0) {
                    outputStream.write(buffer, 0, read)
                    synchronized(this) { downloadedBytes += read.toLong() }
                    listener?.onProgress(totalBytes, downloadedBytes)
                } else break
            } while (true)

            // Reached both at end of stream and after a break caused by stop(); only the first
            // case still has STATE_DOWNLOADING.
            if (state == STATE_DOWNLOADING) {
                changeState(STATE_FINISHED)
            }

        } catch (e: IOException) {
            failDownload()
        } finally {
            try {
                if (outputStream != null) {
                    outputStream!!.close()
                }
            } catch (ignored: IOException) {}

            response?.close()
        }
    }

    override fun toString(): String {
        return "DownloadData{" +
                "audio=" + audio.artistName +
                "}"
    }

    interface Listener {
        fun onStateChanged(state: Int, downloadData: DownloadData)
        fun onProgress(totalBytes: Long, downloadedBytes: Long)
    }

    companion object {
        val STATE_IDLE = 0
        val STATE_DOWNLOADING = 1
        val STATE_STOPPED = 2
        val STATE_ERROR = 3
        val STATE_FINISHED = 4

        /**
         * Shared by all downloads and built on first use. It keeps up to 3 idle connections for 4
         * minutes, waits 15 s to connect and 60 s per read, and follows redirects.
         */
        val okHttpClientDownload by lazy {
            OkHttpClient.Builder()
                    .retryOnConnectionFailure(true).followRedirects(true).followSslRedirects(true)
                    .connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
                    .readTimeout(60, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS)

                    .build()
        }

        /**
         * When mp3 is set or the destination is on a read-only SD card, data goes to a cache file
         * named with FileUtils.getFileName of destPath, plus ".mp3" only when mp3 is set;
         * otherwise it is written to destPath itself.
         */
        fun resolveFile(destPath: String, mp3: Boolean): File = if (mp3 || NeoFile.isReadOnlySdCard(destPath)) NeoFile.getCacheFile(FileUtils.getFileName(destPath) + if (mp3) ".mp3" else "") else File(destPath)
    }
}
