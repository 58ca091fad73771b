/*
 * Retrofit interface for the static and licence endpoints. The staticApi GETs return Observables,
 * mostly with the payload inside ResponseWrapper. The api/ methods return a Call, which the caller
 * must execute or enqueue itself.
 */
package io.landaria.player.Apis;

import io.reactivex.Observable;
import io.landaria.player.Apis.models.MonetizationData;
import io.landaria.player.Apis.models.ResponseWrapper;
import io.landaria.player.Apis.models.StoreData;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StaticApi {
    @GET("staticApi/getAnalytics")
    Observable<ResponseWrapper<String>> special();

    /**
     * Not wrapped in ResponseWrapper; callers receive the body directly.
     */
    @GET("staticApi/getApkUrls")
    Observable<ResponseBody> getApkUrls();

    @GET("staticApi/getAnalyticsDebug")
    Observable<ResponseWrapper<String>> cached();

    @GET("staticApi/getMonetization")
    Observable<ResponseWrapper<MonetizationData>> getMonetization();

    @GET("staticApi/getLandariaStoreData")
    Observable<ResponseWrapper<StoreData>> getStore();

    /**
     * A null field is left out of the form.
     */
    @FormUrlEncoded
    @POST("api/checkLicense")
    Call<ResponseWrapper<Boolean>> checkLicense(@Field("code") String code, @Field("bind") String bind);

    /**
     * Takes the same form as checkLicense plus a theme_id field, and the Boolean result also
     * arrives inside ResponseWrapper.
     */
    @FormUrlEncoded
    @POST("api/checkThemeLicense")
    Call<ResponseWrapper<Boolean>> checkThemeLicense(@Field("code") String code, @Field("theme_id") String themeId, @Field("bind") String bind);

    /**
     * show is sent as a URL query parameter rather than a form field, and the answer comes back as
     * a plain String.
     */
    @GET("api/marketingDialogs")
    Call<String> getMarketingDialogs(@Query("show") String show);

    /**
     * The reply is left undecoded, so whoever consumes the raw ResponseBody has to close it.
     */
    @FormUrlEncoded
    @POST("api/marketingDialogs")
    Call<ResponseBody> sendMarketingDialogStat(@Field("dialog_id") int dialogId, @Field("lang") String lang, @Field("method") String method);
};
