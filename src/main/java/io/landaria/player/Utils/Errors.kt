/*
 * Turns failures into user-facing text. getErrorMessage maps BASS error codes either to a string
 * resource id or to literal English text. A resource id of 0 means the literal text is shown,
 * prefixed by the code. getThrowableMessage maps exceptions as follows: an HTTP error body is read
 * as text, an unknown host or a timeout becomes a localized network message, and any other
 * exception yields its own message. When no text results, it falls back to the NoErrorDisplay
 * resource. toastErrorHandler shows that text in a toast.
 */
package io.landaria.player.Utils

import io.landaria.player.Helpers.AppLogger
import io.landaria.player.App
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.R
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object Errors {
    /**
     * Shown in place of any exception message that contains the API address.
     */
    private const val internalErrorMessage = "Internal server error. Sorry for our curve hands :("

    // Error codes come from the BASS audio library
    fun getErrorMessage(urlData: UrlData<*>, errorCode: Int): String {
        // Assigned exactly once in every branch; a nonzero value wins over the literal text.
        val resId: Int
        val errorMessage = when (errorCode) {
            1 -> {
                resId = 2131230976
                null
            }
            2 -> {
                // Code 2 gives the internet error when a streaming source fails while offline, and
                // the open-source error otherwise.
                resId = if (urlData.isStreaming && !DeviceUtils.isNetworkConnected()) {
                    R.string.InternetOpenError
                } else {
                    R.string.OpenSourceError
                }
                null
            }
            3 -> {
                resId = 0
                "Can't find a free/valid driver"
            }
            4 -> {
                resId = 0
                "The sample buffer was lost"
            }
            5 -> {
                resId = 0
                "Unsupported sample format"
            }
            6, 7 -> {
                resId = 0
                "Invalid position"
            }
            8 -> {
                resId = 0
                // Calls App.initBass as a side effect; let ignores its result, so the branch still
                // yields the literal text.
                App.initBass(App.instance).let { "Init has not been successfully called" }
            }
            9 -> {
                resId = 0
                "Start has not been successfully called"
            }
            10 -> {
                resId = 0
                "SSL/HTTPS support isn't available"
            }
            14 -> {
                resId = 0
                "Already initialized/paused/whatever"
            }
            18 -> {
                resId = 0
                "Can't get a free channel"
            }
            19 -> {
                resId = 0
                "An illegal type was specified"
            }
            20 -> {
                // Code 20 becomes the localized open error for streams but stays a literal message
                // for other sources.
                if (urlData.isStreaming) {
                    resId = R.string.OpenSourceError
                    null
                } else {
                    resId = 0
                    "An illegal parameter was specified"
                }
            }
            21 -> {
                resId = 0
                "No 3D support"
            }
            22 -> {
                resId = 0
                "No EAX support"
            }
            23 -> {
                resId = 0
                "Illegal device number"
            }
            24 -> {
                resId = 0
                "Not playing"
            }
            25 -> {
                resId = 0
                "Illegal sample rate"
            }
            27 -> {
                resId = 0
                "The stream is not a file stream"
            }
            29 -> {
                resId = 0
                "No hardware voices available"
            }
            31 -> {
                resId = 0
                "The MOD music has no sequence data"
            }
            32 -> {
                resId = 0
                "No internet connection could be opened"
            }
            33 -> {
                resId = 0
                "Couldn't create the file"
            }
            34 -> {
                resId = 0
                "Effects are not available"
            }
            37 -> {
                resId = 0
                "Requested data is not available"
            }
            38 -> {
                resId = 0
                "The channel is a \"decoding channel\""
            }
            39 -> {
                resId = 0
                "A sufficient DirectX version is not installed"
            }
            40 -> {
                resId = R.string.InternetTimeOutError
                null
            }
            41 -> {
                resId = R.string.CoreFormatError
                null
            }
            42 -> {
                resId = 0
                "Unavailable speaker"
            }
            43 -> {
                resId = 0
                "Invalid BASS version (used by add-ons)"
            }
            44 -> {
                resId = 0
                "Codec is not available/supported"
            }
            45 -> {
                resId = 0
                "The channel/file has ended"
            }
            46 -> {
                resId = 0
                "The device is busy"
            }
            else -> {
                // Codes with no branch, such as 26 or 30, get the NoErrorDisplay resource.
                resId = R.string.NoErrorDisplay
                null
            }
        }

        // Example: code 5 leaves resId at 0 and returns "5 Unsupported sample format"; code 40
        // returns the localized timeout text.
        return if (resId != 0) ResourceUtils.getStringById(resId) else {
            "$errorCode $errorMessage"
        }
    }

    /**
     * Created once on first use; its (Throwable) -> Unit type lets it be passed directly as an
     * error callback.
     */
    val toastErrorHandler: (Throwable) -> Unit by lazy {
        { e: Throwable ->
            ToastHelper.showText(getThrowableMessage(e))
        }
    }

    fun getThrowableMessage(e: Throwable): String {
        val errorMessage = if (e is HttpException) {
            // The error body is read as text, and an IOException while reading falls back to the
            // exception's message.
            val errorBody = e.response()?.errorBody()
            if (errorBody != null) {
                try {
                    errorBody.string()
                } catch (ioException: IOException) {
                    e.message
                }
            } else {
                e.message
            }
        } else if (e is UnknownHostException) {
            ResourceUtils.getStringById(R.string.InternetOpenError)
        } else if (e is SocketTimeoutException || e is TimeoutException) {
            ResourceUtils.getStringById(R.string.InternetTimeOutError).also {
                e.message?.length
            }
        } else {
            val r = e.message
            // Messages that expose the API address are replaced by the fixed internal-error text.
            if (!r.isNullOrEmpty() && r.contains("https://music-api.example/api/")) {
                internalErrorMessage
            } else {
                if (r != null && r.contains("path must not be null")) {
                    // This message is logged, then still returned to the caller.
                    AppLogger.logException(e)
                }
                r
            }
        }
        // A null message from any branch becomes the NoErrorDisplay text; an empty string is
        // returned as is.
        return errorMessage ?: ResourceUtils.getStringById(R.string.NoErrorDisplay)
    }

    /**
     * Errors routed here are dropped without logging or display.
     */
    fun onIgnoredError(e: Throwable) {
    }
}
