/*
 * Caches the theme APK URLs JSON and uses it to decide whether an installed theme needs an update.
 * apkUrlTask returns the cached string if there is one, and otherwise a single shared in-flight
 * request, so concurrent callers do not start duplicate fetches. needUpdate answers at once when
 * it can and otherwise maps the fetched JSON. checkNeedUpdate then either subscribes for a later
 * callback or blocks for the answer.
 */
package io.landaria.player.Activities

import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.UpdateRequiredException
import io.landaria.player.Apis.models.getThemeBuildVersion
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Utils.printDebug

class ApkUrlsHolder {
    private var apkUrlsTask: Observable<String>? = null
    private var apkUrls: String? = null

    val apkUrlTask: Observable<String>
        get() {
            if (apkUrls != null)
                return Observable.just(apkUrls)

            if (apkUrlsTask != null)
                return apkUrlsTask!!

            // share() lets callers that arrive while the request runs reuse one upstream
            // subscription. doOnTerminate clears the field on completion or error, so a failed
            // fetch is retried on the next access instead of being reused.
            apkUrlsTask = LandariaApi.getThemeApkUrls()
                    .share()
                    .doOnNext(Consumer { setApkUrls(it) })
                    .doOnTerminate(Action { apkUrlsTask = null })

            return apkUrlsTask!!
        }

    fun needUpdate(packageNames: List<String>, themeId: String): ThreadedObservable<Boolean> {
        if (packageNames.isEmpty()) {
            return ThreadedObservable.just(false)
        }

        // Only the first package name is checked. A build version of 0 short-circuits to false, as
        // does a theme that StoreActivity reports fresh.
        val themeBuildVersion = getThemeBuildVersion(packageNames[0])
        if (themeBuildVersion == 0) {
            return ThreadedObservable.just(false)
        }
        if (StoreActivity.isThemeFresh(packageNames[0], themeBuildVersion)) {
            return ThreadedObservable.just(false)
        }

        // Example: installed build 5 and JSON build 7 give true, while JSON build 5 gives false.
        // UpdateRequiredException forces true, and any other parse error is logged and yields
        // false.
        val needUpdatedCheckJson: (String) -> Boolean = { json ->
            try {
                StoreEntryData.getThemeBuildVersionFromJson(json, themeId) > themeBuildVersion
            } catch (e: UpdateRequiredException) {
                true
            } catch (e: Exception) {
                e.printDebug()
                false
            }
        }

        if (apkUrls != null) {
            return ThreadedObservable.just(needUpdatedCheckJson(apkUrls!!))
        }

        val resultObservable = apkUrlTask
                .map(NeedUpdatePredicate(needUpdatedCheckJson))

        return ThreadedObservable(resultObservable, true)
    }

    private class NeedUpdatePredicate(private val predicate: (String) -> Boolean) : Function<String, Boolean> {
        override fun apply(t: String): Boolean {
            return predicate(t)
        }
    }

    fun checkNeedUpdate(item: StoreEntryData, activity: BaseActivity, delayedSetNeedUpdate: () -> Unit): Boolean {
        var needUpdate = false
        val data = needUpdate(item.packageNames, item.id)
        // In this branch the method returns false at once. delayedSetNeedUpdate runs later, only
        // for a true result and only until the activity is destroyed. Otherwise the call blocks on
        // the first value.
        if (data.isMainThread()) {
            data.getObservable()
                    .bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
                    .subscribe(NeedUpdateConsumer(delayedSetNeedUpdate), ErrorLoggingConsumer.instance)
        } else {
            needUpdate = data.observable.blockingFirst()
        }
        return needUpdate
    }

    fun setApkUrls(urls: String?) {
        apkUrls = urls
    }

    /**
     * Calls the callback only for true results; false results are dropped.
     */
    private class NeedUpdateConsumer(private val callback: () -> Unit) : Consumer<Boolean> {
        override fun accept(t: Boolean) {
            if(t) {
                callback()
            }
        }
    }

    /**
     * Shared stateless instance. Errors from the update check are only logged, so a failed check
     * never reaches the caller.
     */
    private class ErrorLoggingConsumer : Consumer<Throwable> {
        companion object {
            val instance = ErrorLoggingConsumer()
        }

        override fun accept(t: Throwable) {
            t.printDebug()
        }
    }
}
