/*
 * Click listener that feeds every click into a PublishSubject, keeps only the first click in each
 * debounceTimeMs window, and delivers that click to onDebouncedClick on the Android main thread.
 */
package io.landaria.player.Helpers

import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

abstract class DebouncedClickListener(debounceTimeMs: Long) : View.OnClickListener {

    private val clickSubject = PublishSubject.create<View>()

    init {
        // throttleFirst passes the leading click and drops the rest until the window ends; with
        // 300 ms, clicks at 0, 100 and 350 ms produce calls for 0 and 350.
        clickSubject
            .throttleFirst(debounceTimeMs, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { view -> onDebouncedClick(view) })
    }

    abstract fun onDebouncedClick(view: View)

    override fun onClick(v: View) {
        clickSubject.onNext(v)
    }

    companion object
}
