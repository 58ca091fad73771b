/*
 * RxJava 2 helpers. The scheduler shortcuts run upstream work on a given scheduler, io by default,
 * and deliver results on the Android main thread. The subscribe helpers drop values and log errors
 * only when given a message. debounceFirst passes the first item of a burst at once and drops the
 * items that follow until the window has passed. Its operator is built from small function classes
 * around one shared upstream subscription.
 */
package io.landaria.player.Utils

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.landaria.player.Helpers.AppLogger
import java.util.concurrent.TimeUnit

fun Completable.subscribeOnAndObserveMain(scheduler: Scheduler = Schedulers.io()) =
    subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())!!

/**
 * Passing an error consumer means RxJava never treats the error as unhandled. Without errorMsg the
 * error is dropped silently.
 */
fun Completable.subscribeLoggingErrors(errorMsg: String? = null): Disposable =
    this.subscribe(EmptyAction, { error ->
        errorMsg?.let { AppLogger.error(it, error) }
    })

fun <T> Observable<T>.subscribeLoggingErrors(errorMsg: String? = null): Disposable =
    this.subscribe(EmptyConsumer, { error ->
        errorMsg?.let { AppLogger.error(it, error) }
    })

/**
 * Example: with 300 ms and items at 0, 100, 250 and 400 ms, the items at 0 and 400 pass.
 */
fun <T> Observable<T>.debounceFirst(time: Long, unit: TimeUnit) =
    this.compose(DebounceFirstTransformer<T>(time, unit))!!

fun <T> Observable<T>.subscribeOnAndObserveMain(scheduler: Scheduler = Schedulers.io()) =
    subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())

/**
 * Does the work on the io scheduler and delivers the results on the main thread.
 */
fun <T> Observable<T>.io(): Observable<T> = subscribeOnAndObserveMain()

fun Completable.io(): Completable = subscribeOnAndObserveMain()

/**
 * Collections are copied through ArrayList's constructor, and other iterables are added one item
 * at a time.
 */
fun <T> Iterable<T>.toArrayList(): ArrayList<T> = if (this is Collection<T>) ArrayList(this) else ArrayList<T>().also { list -> forEach { list.add(it) } }

private class DebounceFirstTransformer<T>(
    private val time: Long,
    private val unit: TimeUnit
) : ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        // publish shares one upstream subscription among the inner subscriptions in the composer,
        // so repeated rounds don't resubscribe the source.
        return upstream.publish(DebounceComposer<T>(time, unit))
    }
}


private class DebounceComposer<T>(
    private val time: Long,
    private val unit: TimeUnit
) : Function<Observable<T>, ObservableSource<T>> {

    /**
     * Each round, take(1) emits the first item, and the timer branch completes `time` after that
     * item. The merge completes when both branches are done, and repeatWhen then starts the next
     * round. Items that arrive while waiting reach only the timer branch and are dropped.
     */
    override fun apply(g: Observable<T>): ObservableSource<T> =
        g.take(1)
            .mergeWith(
                g.flatMap(TimerFlatMapper<T>(time, unit))
                    .take(1)
                    .ignoreElements()
            ).repeatWhen(RepeatUntilCompleteMapper(g))
}

private class TimerFlatMapper<T>(
    private val time: Long,
    private val unit: TimeUnit
) : Function<T, ObservableSource<T>> {

    /**
     * Each item starts its own timer. All timers have the same length, so the first to fire
     * belongs to the round's first item, and take(1) ignores the rest.
     */
    override fun apply(value: T & Any): ObservableSource<T> {
        return Observable.timer(time, unit)
            .map(ConstantMapper(value))
    }
}

private class ConstantMapper<T>(val value: T) : Function<Long, T> {
    override fun apply(w: Long): T {
        return value
    }
}

// Keeps repeating until the shared source completes.
private class RepeatUntilCompleteMapper(
    private val g: Observable<*>
) : Function<Observable<Any>, ObservableSource<*>> {
    /**
     * Repeat signals pass through until the shared source completes, and then repeating stops, so
     * the result completes with the source.
     */
    override fun apply(h: Observable<Any>): ObservableSource<*> {
        return h.takeUntil(g.ignoreElements().toObservable<Any>())
    }
}

/**
 * A no-op completion callback for the Completable subscribe helper.
 */
private object EmptyAction : Action {
    override fun run() {}
}

/**
 * A no-op value callback, so the Observable subscribe helper drops every item.
 */
private object EmptyConsumer : Consumer<Any?> {
    override fun accept(t: Any?) {}
}
