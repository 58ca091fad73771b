/*
 * Object exposed to page JavaScript: each method forwards one page callback to the owning
 * controller, either the ready data or a request result tagged with its fingerprint.
 */
package io.landaria.player.vk.api

import android.webkit.JavascriptInterface

class JsBridge(val instance: AbsWebViewController) {
    @JavascriptInterface
    fun onDataInitialized(json: String) {
        instance.onDataInitialized(json)
    }

    @JavascriptInterface
    fun onGetResult(data: String?, fingerprint: String) {
        instance.handleResult(data, fingerprint)
    }
}
