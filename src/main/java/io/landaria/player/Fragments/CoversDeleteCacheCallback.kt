/*
 * Callback that coverImageTagManager runs to drop cached covers. It deletes all images through
 * AppHolder, clears Fresco's image pipeline caches, and restarts cover scans 0 and 1. It then
 * posts ShowCoversDeletedToast to App.handler.
 */
package io.landaria.player.Fragments

import com.facebook.drawee.backends.pipeline.Fresco
import io.landaria.player.App
import io.landaria.player.Helpers.AppHolder

object CoversDeleteCacheCallback : () -> Unit {
    override fun invoke() {
        clearCoverCaches()
    }

    private fun clearCoverCaches() {
        AppHolder.getInstance().deleteAllImages()
        Fresco.getImagePipeline().clearCaches()
        App.coverImageTagManager.startScan(0, true, true)
        App.coverImageTagManager.startScan(1, true, true)

        App.handler.post(ShowCoversDeletedToast)
    }
}
