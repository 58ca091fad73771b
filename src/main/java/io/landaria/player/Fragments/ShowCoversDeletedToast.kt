/*
 * Runnable posted after the cover cache is cleared; shows a resource toast.
 */
package io.landaria.player.Fragments

import io.landaria.player.Utils.ToastHelper

object ShowCoversDeletedToast : Runnable {
    override fun run() {
        ToastHelper.showResource(2131230857)
    }
}
