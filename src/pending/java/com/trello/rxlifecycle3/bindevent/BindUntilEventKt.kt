/*
 * Provides three extension functions, for u, n and Completable. Each passes the owner to
 * AndroidLifecycle.g and composes the result's bindUntilEvent(event) transformer into the stream,
 * binding the stream's lifetime until the given Lifecycle event and returning the same stream
 * type.
 */
package com.trello.rxlifecycle3.bindevent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle

import io.reactivex.Completable
import io.reactivex.n
import io.reactivex.u

fun <T> u<T>.bindUntilEvent(owner: LifecycleOwner, event: Lifecycle.Event): u<T> {
    return AndroidLifecycle.g(owner).let {
        this.compose(it.bindUntilEvent(event))
    }
}

fun <T> n<T>.bindUntilEvent(owner: LifecycleOwner, event: Lifecycle.Event): n<T> {
    return AndroidLifecycle.g(owner).let {
        this.compose(it.bindUntilEvent(event))
    }
}

fun Completable.bindUntilEvent(owner: LifecycleOwner, event: Lifecycle.Event): Completable {
    return AndroidLifecycle.g(owner).let {
        this.compose(it.bindUntilEvent<Completable>(event))
    }
}
