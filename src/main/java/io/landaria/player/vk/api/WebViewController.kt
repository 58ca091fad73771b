package io.landaria.player.vk.api

import android.os.Handler
import io.reactivex.Completable
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * What the request helpers (CheckAndLoad, ScheduleRequest, ConnectivityReceiver) need from a
 * controller. WebViewVkController implements it.
 */
interface WebViewController {
    val handler: Handler
    val webView: VkWebView
    val requestsToBeExecutedNow: ConcurrentLinkedQueue<JsRequest>
    fun isWebViewReady(): Boolean
    fun onNetworkAvailable()
    fun executeRequest(request: JsRequest)
    fun executeRequestInQueue(jsRequest: JsRequest)
    fun initialize(): Completable
}
