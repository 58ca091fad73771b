/*
 * Reacts to media content changes not caused by itself. It collects new-track info in a
 * fromCallable Observable scheduled through subscribeOnAndObserveMain. When at least one new track
 * is found, it loads a cover and notifies through CheckMediaChangeWorker.
 */
package io.landaria.player.Services

import android.annotation.SuppressLint
import android.database.ContentObserver
import android.os.Handler
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.CheckMediaChangeWorker
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.subscribeOnAndObserveMain

class MediaStoreObserver(h: Handler) : ContentObserver(h) {
    @SuppressLint("CheckResult")
    override fun onChange(selfChange: Boolean) {
        AppLogger.warn("worker: contentObserver:onChange $selfChange")
        // Changes reported with selfChange true only get logged.
        if (!selfChange) {
            Observable.fromCallable { CheckMediaChangeWorker.collectNewTracksInfo(App.instance) }
                    .subscribeOnAndObserveMain()
                    .subscribe({
                        if (it.amount > 0) {
                            CheckMediaChangeWorker.loadCoverAndNotify(it.cover, it.amount, it.info, App.instance)
                        }
                    }, {
                        // Failures are only printed for debugging and are not rethrown.
                        it.printDebug()
                    })
        }
    }
}
