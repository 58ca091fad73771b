package io.landaria.player.Apis;

import io.reactivex.n;
import io.landaria.player.Apis.models.MonetizationData;
import io.landaria.player.Apis.models.ResponseWrapper;
import io.landaria.player.Apis.models.StoreData;

import okhttp3.C;

import retrofit2.http.GET;

/**
 * Endpoints are paths relative to the Retrofit base URL. Most responses arrive inside
 * ResponseWrapper, so callers read the payload through getResponse().
 */
public interface StaticApi {
    @GET("staticApi/getAnalytics")
    n<ResponseWrapper<String>> getAnalytics();

    /**
     * Not wrapped in ResponseWrapper; callers receive C directly.
     */
    @GET("staticApi/getApkUrls")
    n<C> getApkUrls();

    @GET("staticApi/getAnalyticsDebug")
    n<ResponseWrapper<String>> getAnalyticsDebug();

    @GET("staticApi/getMonetization")
    n<ResponseWrapper<MonetizationData>> getMonetization();

    @GET("staticApi/getLandariaStoreData")
    n<ResponseWrapper<StoreData>> getLandariaStoreData();
};
