/*
 * Routes a failed remote-config task to the same call as success, so waiters are released either
 * way.
 */
package io.landaria.player

import com.google.android.gms.tasks.OnFailureListener

class FirebaseConfigFailureListener(
    private val action: UpdateFirebaseConfigAction
) : OnFailureListener {

    override fun onFailure(it: Exception) {
        action.fetchRemoteConfig()
    }
}
