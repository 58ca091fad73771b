/*
 * Wraps an Observable with a flag that says whether its work should move off the caller's thread.
 * When the flag is set, getObservable subscribes on the given scheduler (io by default) and
 * delivers on the Android main thread. Otherwise the observable is returned unchanged and runs
 * wherever it is subscribed.
 */
package io.landaria.player.Datas

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ThreadedObservable<T>(val observable: Observable<T>, private val mainThread: Boolean) {

    companion object {
        /**
         * The flag is off, so the item is emitted on the subscribing thread.
         */
        fun <T : Any> just(item: T) = ThreadedObservable(Observable.just(item), false)
    }

    fun isMainThread() = mainThread

    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit, schedulerIfLong: Scheduler = Schedulers.io()): Disposable {
        return getObservable(schedulerIfLong)
                .subscribe(onNext, onError)
    }

    fun getObservable(schedulerIfLong: Scheduler = Schedulers.io()): Observable<T> {
        if (mainThread) {
            return observable
                    .subscribeOn(schedulerIfLong)
                    .observeOn(AndroidSchedulers.mainThread())
        }

        return observable
    }
}
