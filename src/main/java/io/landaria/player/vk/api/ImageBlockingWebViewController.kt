/*
 * Base for WebView controllers that need no login and load pages without images. When the page
 * reports that its data is ready, queued requests resume on the handler. cancelLoading resets that
 * state, stops the page and fails every pending request.
 */
package io.landaria.player.vk.api

import android.os.Build
import android.webkit.WebSettings
import io.landaria.player.Helpers.AppLogger

abstract class ImageBlockingWebViewController : AbsWebViewController() {

    override fun onDataInitialized(json: String) {
        AppLogger.warn("js: onDataInitialized")
        // JavaScript bridge calls arrive on a WebView background thread, so resuming requests is
        // posted to the handler instead of running here.
        handler.post {
            resumeRequests()
            dataInitialized = null
        }
    }

    init {
        setupWebView()
        webView.settings.blockNetworkImage = true
        webView.settings.loadsImagesAutomatically = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
    }

    override fun requiresAuth() = false

    fun cancelLoading() {
        // The init state is reset before the page is stopped and all pending requests fail with a
        // plain Exception, so no subscriber is left waiting on the stopped page.
        initializationSubject = null
        canMakeRequests = false
        dataInitialized = null
        webView.stopLoading()
        failAllRequests(Exception())
    }
}
