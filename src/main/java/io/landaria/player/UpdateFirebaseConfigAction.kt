/*
 * Signals once that the remote config step is done: it emits one value on the activity's subject
 * and then completes it, and under Rx rules any later emissions are ignored.
 */
package io.landaria.player

class UpdateFirebaseConfigAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        fetchRemoteConfig()
    }

    fun fetchRemoteConfig() {
        activity.licenseReadySubject.onNext(Unit)
        activity.licenseReadySubject.onComplete()
    }
}
