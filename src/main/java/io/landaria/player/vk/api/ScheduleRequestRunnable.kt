/*
 * Executes one request, then schedules the next pending one, so the controller's list drains one
 * request at a time.
 */
package io.landaria.player.vk.api

internal class ScheduleRequestRunnable(private val outer: ScheduleRequest, private val jsRequest: JsRequest) : Runnable {
    override fun run() {
        outer.controller.executeRequest(jsRequest)

        outer.controller.requestsToBeExecutedNow.remove(jsRequest)

        // An empty list ends the chain.
        if (outer.controller.requestsToBeExecutedNow.size > 0) {
            outer.scheduleRequest(outer.controller.requestsToBeExecutedNow.first())
        }
    }
}
