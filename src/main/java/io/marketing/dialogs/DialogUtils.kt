package io.marketing.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import io.landaria.player.Helpers.MarketingDialogManager
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.io.OutputStream
import java.util.HashSet
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.buffer
import okio.sink

@Suppress("unused")
object DialogUtils {

    /**
     * What a notification asked for: a link to open and a dialog to show (0 for none).
     */
    class IntentDialogResult(val link: String?, val openDialogId: Int)

    private var dayMillis = (24 * 60 * 60 * 1000).toInt()

    fun getDayMillis(): Int = dayMillis

    /**
     * Get version code (integer) of this installation
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /**
     * Returns count of days after first open, if [saveFirstOpenTime] is enabled it saves first open time if that has not been set up yet.
     * If user have not opened the app on device or that was a long time ago returns 0
     */
    fun daysSinceFirstOpen(pref: SharedPreferences, saveFirstOpenTime: Boolean = false): Int {
        // Long.MAX_VALUE as the default means a missing key is never earlier than now, so the
        // first call falls into the branch that can save the time. A stored time in the future
        // also returns 0.
        val firstOpenTime = pref.getLong("time_on_first_open", Long.MAX_VALUE)
        val cur = System.currentTimeMillis()
        return if (firstOpenTime < cur) {
            millisToDays(cur - firstOpenTime)
        } else {
            if (saveFirstOpenTime) {
                pref.edit().putLong("time_on_first_open", cur).apply()
            }
            0
        }
    }

    private fun millisToDays(millis: Long): Int {
        // The Long division drops the remainder before rounding, so 47 hours gives 1 day.
        return (millis / dayMillis).toFloat().roundToInt()
    }

    /**
     * Widening to Long before multiplying avoids Int overflow: 25 days is 2,160,000,000 ms, which
     * is above Int.MAX_VALUE.
     */
    fun daysToMillis(days: Int) = days.toLong() * 24 * 60 * 60 * 1000

    /**
     * Create intent for [url] (URL, deep link)
     */
    fun createViewIntent(url: String): Intent {
        // Links without a scheme are treated as http
        @Suppress("NAME_SHADOWING") val url =
            if (!TextUtils.isEmpty(url) && !url.contains("://")) "http://$url" else url

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        return intent
    }

    /**
     * Parses data from notification intent [data], disabling the dialog given by "disable_dialog_id" in [pref]
     */
    fun parseNotificationIntent(data: Intent?, pref: SharedPreferences): IntentDialogResult? {
        // data from notification
        val notifData = data?.extras
        // Only extras that carry "google.sent_time" are handled as coming from a notification. Any
        // other intent returns null.
        if (notifData != null && notifData.containsKey("google.sent_time")) {
            val link = notifData["link"] as? String
            var disableId: Int? = 0
            try {
                // A missing or non-numeric value throws, and the value stays 0.
                disableId = (notifData["disable_dialog_id"] as? String)!!.toInt()
            } catch (ignored: Exception) {
            }
            var openDialogId: Int? = 0
            try {
                openDialogId = (notifData["open_dialog_id"] as? String)!!.toInt()
            } catch (ignored: Exception) {
            }
            // 0 means there is no dialog to disable.
            if (disableId != 0) {
                MarketingDialogManager.disableDialog(disableId!!)
            }
            // openDialogId is 0 when the extra was absent or invalid.
            return IntentDialogResult(link, openDialogId!!)
        }
        return null
    }

    /**
     * Fallback order is the exact match, then "ru" for a Cyrillic language, then "en", then the
     * first entry. An empty list throws.
     */
    fun chooseLanguage(currentLang: String, among: List<String>): String {
        val defLang = currentLang
        if (among.contains(defLang)) {
            return defLang
        } else if (DialogUtils.getCyrillicLanguages().contains(defLang) && among.contains("ru")) {
            return "ru"
        } else if (among.contains("en")) {
            return "en"
        } else {
            return among[0]
        }
    }

    /**
     * @param createOutputStream supplies the stream the response body is written to
     * @throws IOException if something goes wrong while downloading
     */
    fun downloadToStream(
        url: String,
        okHttpClient: OkHttpClient,
        createOutputStream: () -> OutputStream,
    ) {
        val request = Request.Builder().url(url).get().build()
        var response: Response? = null
        var source: OutputStream? = null
        var sourceBuffer: BufferedSink? = null
        try {
            // Download or write errors propagate. Only the close errors below are swallowed.
            response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))
            if (!response!!.isSuccessful) {
                throw IOException("Unexpected response code ${response!!.code()}")
            }
            source = createOutputStream()

            sourceBuffer = source.sink().buffer()

            sourceBuffer.writeAll(response!!.body()!!.source())
            sourceBuffer.flush()
        } finally {
            response?.close()
            try {
                // Closing the buffered sink flushes its pending bytes before the stream is closed.
                sourceBuffer?.close()
            } catch (ignore: IOException) {
            }
            try {
                source?.close()
            } catch (ignore: IOException) {
            }
        }
    }

    fun hasFirstOpenTime(pref: SharedPreferences) = pref.contains("time_on_first_open")

    /**
     * Returns whether languages are from the same language group
     */
    fun isSameLanguageGroup(currentLang: String, checkLang: String): Boolean {
        val cyrillicLanguages = getCyrillicLanguages()
        val currentCyrillic = cyrillicLanguages.contains(currentLang)
        val checkCyrillic = cyrillicLanguages.contains(checkLang)
        // True when both languages are Cyrillic or neither is.
        return checkCyrillic && currentCyrillic || !checkCyrillic && !currentCyrillic
    }

    fun getCyrillicLanguages(): HashSet<String> {
        val l = HashSet<String>()
        l.add("ru")
        l.add("be")
        l.add("uk")
        l.add("kk")
        return l
    }
}
