/*
 * Loads monetization settings and keeps them in memory, so later calls return the stored value
 * directly. The first call builds a request through getFromNetOrCache, cached under
 * monetization_object for cacheDuration, and shares it, so callers arriving while it runs join the
 * same request. doAfterNext stores the value, and doFinally clears pendingRequest, so a request
 * that ends without a value lets the next call try again.
 */
package io.landaria.player.Helpers

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.getFromNetOrCache
import io.landaria.player.Apis.halfDayMillis
import io.landaria.player.Apis.writeReadPrefs
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.ResponseWrapper
import io.landaria.player.Datas.ThreadedObservable

class Monetization {
    /**
     * Holds the shared request while it runs; it is cleared in doFinally.
     */
    @Volatile
    private var pendingRequest: Observable<MonetizationData>? = null
    private var monetization: MonetizationData? = null

    @SuppressLint("CheckResult")
    fun loadMonetization(cacheDuration: Int = halfDayMillis): ThreadedObservable<MonetizationData> {
        val currentMonetization = monetization
        if (currentMonetization != null) {
            AppLogger.info("monetization: already enabled $currentMonetization")
            return ThreadedObservable.just(currentMonetization)
        }

        var request = pendingRequest
        if (request == null) {
            AppLogger.info("monetization: first request")
            val responseWrapper = LandariaApi.staticApi
                .getMonetization()
                .map(DataExtractor)

            val adapter = LandariaApi.moshi.adapter(MonetizationData::class.java)

            // share() lets later subscribers join the running request instead of starting a new
            // one, and doAfterNext stores the value after subscribers receive it.
            request = getFromNetOrCache(
                    responseWrapper, "monetization_object", writeReadPrefs,
                    cacheDuration,
                    adapter
            )
                    .doAfterNext(Consumer<MonetizationData> {
                        AppLogger.info("monetization: doAfterNext is executed")
                        monetization = it
                    })
                    .doFinally(Action {
                        AppLogger.info("monetization: doFinally is executed")
                        pendingRequest = null
                    })
                    .share()
            pendingRequest = request
        } else AppLogger.info("monetization: already requested $request")

        return ThreadedObservable(request, true)
    }

    /**
     * Unwraps the response before caching, so the adapter and cache deal with MonetizationData
     * rather than the wrapper.
     */
    private object DataExtractor : io.reactivex.functions.Function<ResponseWrapper<MonetizationData>, MonetizationData> {
        override fun apply(wrapper: ResponseWrapper<MonetizationData>): MonetizationData = wrapper.response
    }

    companion object {
        val instance = Monetization()
    }
}
