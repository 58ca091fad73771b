/*
 * Function object taking an Intent; its invoke body is empty, so calls have no effect.
 */
package io.landaria.player.Services

import android.content.Intent

internal object MediaSessionReporterSendMessagePlayingServiceForeground1 : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
    }
}
