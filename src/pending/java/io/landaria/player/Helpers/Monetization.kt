package io.landaria.player.Helpers

import android.annotation.SuppressLint
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.cacheStorage
import io.landaria.player.Apis.cachedRequest
import io.landaria.player.Apis.defaultCacheDuration
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.ResponseWrapper
import io.landaria.player.Datas.ThreadedObservable

class Monetization {
    private var pendingRequest: io.reactivex.n<MonetizationData>? = null
    private var monetization: MonetizationData? = null

    @SuppressLint("CheckResult")
    fun loadMonetization(cacheDuration: Int = defaultCacheDuration()): ThreadedObservable<MonetizationData> {
        // Once a value has been stored, callers get it directly and no request is made.
        val currentMonetization = monetization
        if (currentMonetization != null) {
            AppLogger.info("monetization: already enabled $currentMonetization")
            return ThreadedObservable.just(currentMonetization)
        }

        // Callers arriving while a request is in flight share the same pendingRequest instead of
        // starting another one.
        if (pendingRequest == null) {
            AppLogger.info("monetization: first request")
            val responseWrapper = LandariaApi.staticApi
                .getMonetization()
                .d(DataExtractor)

            val adapter = LandariaApi.moshi.a(MonetizationData::class.java)

            // The Consumer stores each emitted value for later calls. The Action clears
            // pendingRequest, so the call after it starts a new request, including after a
            // failure.
            pendingRequest = cachedRequest(
                    responseWrapper, "monetization_object", cacheStorage(),
                    cacheDuration,
                    adapter
            )
                    .a(Consumer<MonetizationData> {
                        AppLogger.info("monetization: doAfterNext is executed")
                        monetization = it
                    })
                    .b(Action {
                        AppLogger.info("monetization: doFinally is executed")
                        pendingRequest = null
                    })
                    .h()
        } else AppLogger.info("monetization: already requested $pendingRequest")

        return ThreadedObservable(pendingRequest!!, true)
    }

    private object DataExtractor : io.reactivex.functions.Function<ResponseWrapper<MonetizationData>, MonetizationData> {
        /**
         * Only the response field is kept; the rest of the wrapper is discarded.
         */
        override fun apply(wrapper: ResponseWrapper<MonetizationData>): MonetizationData = wrapper.response
    }

    companion object {
        val instance = Monetization()
    }
}
