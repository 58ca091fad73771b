package io.landaria.player.vk.api

import android.content.MutableContextWrapper
import android.webkit.WebView

/**
 * The hidden WebView the controllers run their pages and scripts in. Its context is a
 * MutableContextWrapper, so the base context can be swapped later.
 */
class VkWebView(context: MutableContextWrapper) : WebView(context) {

    /**
     * Drops what the previous page left: a pending load and the back history.
     */
    fun clearState() {
        stopLoading()
        clearHistory()
    }
}
