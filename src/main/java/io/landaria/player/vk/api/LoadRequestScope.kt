package io.landaria.player.vk.api

/**
 * One request together with the controller that is to send it.
 */
class LoadRequestScope(val controller: WebViewController, val request: JsRequest)
