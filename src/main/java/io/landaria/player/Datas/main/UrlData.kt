package io.landaria.player.Datas.main

import io.landaria.player.Helpers.BassPlayer

/**
 * Pairs a URL with its audio. By default there is no retry, no description, and isStreaming is
 * false.
 */
open class UrlData<out T : AbsAudio>(val url: String, val audio: T) {
    open fun isRetryable(exception: BassPlayer.BassException) = false
    open fun getDescription(): String? = null
    open val isStreaming: Boolean
        get() = false
}
