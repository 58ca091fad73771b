/*
 * Once the remote-config task completes, it calls fetchRemoteConfig whatever the task's result,
 * even when that result is false or an error.
 */
package io.landaria.player

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class FirebaseConfigSuccessListener(
    private val action: UpdateFirebaseConfigAction
) : OnCompleteListener<Boolean> {

    override fun onComplete(it: Task<Boolean>) {
        action.fetchRemoteConfig()
    }
}
