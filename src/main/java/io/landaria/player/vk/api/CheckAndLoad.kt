package io.landaria.player.vk.api

internal class CheckAndLoad(val scope: LoadRequestScope) : () -> Unit {
    override operator fun invoke() {
        checkAndLoad()
    }

    fun checkAndLoad() {
        if (scope.controller.isWebViewReady()) {
            scope.controller.executeRequestInQueue(scope.request)
        } else {
            // the web view does not exist yet, so create it on the handler's thread
            if (scope.controller.webView == null)
                scope.controller.handler.post(CheckAndLoadRunnable(this))
        }
    }
}
