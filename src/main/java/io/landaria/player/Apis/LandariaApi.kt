package io.landaria.player.Apis

import com.squareup.moshi.Moshi
import io.landaria.player.Activities.StoreCacheReader
import io.landaria.player.BuildConfig
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Client of the app's own server. Its address is BuildConfig.API_BASE_URL (the pom property
 * buildconfig.apiBaseUrl).
 */
object LandariaApi {

    /**
     * A fresh builder on every read, so a caller's settings stay its own.
     */
    val parentBuilder: OkHttpClient.Builder
        get() = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)

    @get:JvmName("moshi")
    val moshi: Moshi = Moshi.Builder().build()

    fun getMoshi() = moshi

    fun converterFactory(): Converter.Factory = MoshiConverterFactory.create(moshi)

    // Scalars first, so String answers arrive as the raw body
    val staticApi: StaticApi by lazy {
        Retrofit.Builder()
                .baseUrl(BuildConfig.API_BASE_URL)
                .client(parentBuilder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(converterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(StaticApi::class.java)
    }

    fun getThemeApkUrls(): Observable<String> = staticApi.getApkUrls().map { it.string() }

    fun getThemesJson() = getThemeApkUrls()

    fun readStoreCache() = StoreCacheReader.call()

    /**
     * True only when the server answers that the code (or the bound account) holds a licence.
     * Network and server errors are thrown.
     */
    fun checkLicense(code: String?, bind: String?) = execute(staticApi.checkLicense(code, bind)).response == true

    fun checkThemeLicense(code: String?, themeId: String, bind: String?) =
            execute(staticApi.checkThemeLicense(code, themeId, bind)).response == true

    fun getMarketingDialogs(showAll: Boolean): String = execute(staticApi.getMarketingDialogs(if (showAll) "all" else null))

    fun sendMarketingDialogClick(dialogId: Int, lang: String) {
        execute(staticApi.sendMarketingDialogStat(dialogId, lang, "clicks")).close()
    }

    fun sendMarketingDialogShow(dialogId: Int, lang: String) {
        execute(staticApi.sendMarketingDialogStat(dialogId, lang, "views")).close()
    }

    private fun <T> execute(call: Call<T>): T {
        val response = call.execute()
        return response.body() ?: throw HttpException(response)
    }
}
