/*
 * Posts a request to the controller's handler, to run after 10 milliseconds through
 * ScheduleRequestRunnable.
 */
package io.landaria.player.vk.api

internal class ScheduleRequest(val controller: WebViewController) : (JsRequest) -> Unit {
    override operator fun invoke(jsRequest: JsRequest) {
        scheduleRequest(jsRequest)
    }

    fun scheduleRequest(jsRequest: JsRequest) {
        controller.handler.postDelayed(ScheduleRequestRunnable(this, jsRequest), 10)
    }
}
