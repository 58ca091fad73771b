package io.landaria.player.vk.api

import io.landaria.player.Utils.subscribeLoggingErrors

/**
 * The bridge on VK's mobile site: the "_m" requests (a user's list, a playlist's tracks) run
 * here. It shares the login cookies of the main VK page.
 */
class VkMobileWebViewController : AbsWebViewController() {

    override val clientName: String
        get() = "LandariaMobile"

    override val startUrl: String
        get() = "https://m.vk.com/audio"

    override fun isSiteUrl(url: String?) = url?.contains("m.vk.com") == true

    override fun requiresAuth() = true

    init {
        setupWebView()
    }

    override fun onDataInitialized(result: String) {
        handler.post {
            resumeRequests()
            dataInitialized = null
        }
    }

    /** Starts loading the page and its scripts; a failure is only logged. */
    fun startLoading() {
        initialize().subscribeLoggingErrors()
    }

    /** True while the page is loading or ready for requests. */
    fun isActive() = canMakeRequests || initializationSubject != null

    /**
     * Stops the page and fails what waits on it, so the next initialize() loads it again (after a
     * new login its cookies have changed).
     */
    fun reset() {
        loadDisposable?.dispose()
        canMakeRequests = false
        dataInitialized = null
        webView.stopLoading()
        failAllRequests(Exception("the VK page is reloaded"))
    }
}
