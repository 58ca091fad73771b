/*
 * Shared RxJava schedulers and helpers that run work in the background and deliver results on the
 * Android main thread. fromCallable wraps a Callable and passes it to applySchedulers, which
 * subscribes on the given scheduler (I/O by default) and observes on the main thread.
 * createDebouncedSubject returns a subject whose values, once they settle, are handed to a block
 * on the main thread.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.landaria.player.Helpers.NamedThreadFactory
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object Async {
    /**
     * Each of these single-thread schedulers runs its tasks one at a time in submission order; it
     * is created on first access.
     */
    val bitrateScheduler: Scheduler by lazy { Schedulers.from(Executors.newSingleThreadExecutor()) }
    val dbScheduler: Scheduler by lazy { Schedulers.from(Executors.newSingleThreadExecutor()) }
    /**
     * One thread with an unbounded queue, so tasks run strictly one after another and AbortPolicy
     * rejects only after shutdown.
     */
    val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), NamedThreadFactory(), ThreadPoolExecutor.AbortPolicy())

    fun <T> fromCallable(
        callable: Callable<T>,
        scheduler: Scheduler = Schedulers.io()
    ): Observable<T> {
        return applySchedulers(Observable.fromCallable(callable), scheduler)
    }

    @SuppressLint("CheckResult")
    fun <T> createDebouncedSubject(
        debounceTimeInMillis: Long = 50,
        block: (T) -> Unit
    ): Subject<T> {
        // The subscription is not kept, so the returned subject is the only handle. With a 50 ms
        // window, values sent at 0, 20 and 40 ms reach block once, with the 40 ms value, around 90
        // ms.
        val subject = PublishSubject.create<T>()
        subject
            .debounce(debounceTimeInMillis, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                block(it)
            }
            .subscribe()

        return subject
    }

    fun <T> applySchedulers(
        observable: Observable<T>,
        scheduler: Scheduler = Schedulers.io()
    ): Observable<T> {
        // subscribeOn chooses where the source runs; observeOn moves every later stage to the main
        // thread.
        return observable
            .subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
    }
}
