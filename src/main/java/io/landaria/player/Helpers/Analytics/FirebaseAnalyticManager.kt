/*
 * Sends events to Firebase Analytics by building a fresh Bundle, letting the optional block fill
 * it, and logging it under the event name through the application instance.
 */
package io.landaria.player.Helpers.Analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import io.landaria.player.App

class FirebaseAnalyticManager : AnalyticManager {
    override fun sendEvent(eventName: String, block: ((Bundle) -> Unit)?) {
        // A null block still produces an empty bundle rather than null parameters.
        val bundle = Bundle().also { b ->
            block?.also { it(b) }
        }
        FirebaseAnalytics.getInstance(App.instance)
                .logEvent(eventName, bundle)
    }

}
