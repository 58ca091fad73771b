/*
 * Wraps a Retrofit cover service in four calls that return a cover image URL, a cover URL for an
 * audio item, or lists of cover groups. Each call reads cover quality and size from the app
 * preferences where the request takes them. It replaces "&" with "ft." in the search text and
 * unwraps the response with one of the mapper objects.
 */
package io.landaria.player.Apis

import io.reactivex.Observable
import io.landaria.player.Apis.models.CoverGroup
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.Datas.main.AbsAudio
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object CoverApi2 {
    /**
     * Retrofit tries converters in the order they are added, so the scalars converter handles
     * String bodies before the Landaria converter sees any other type.
     */
    private val coverService = Retrofit.Builder().apply {
        baseUrl(BuildConfig.COVERS_BASE_URL)
        addConverterFactory(ScalarsConverterFactory.create())
        addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        addConverterFactory(LandariaApi.converterFactory())
    }.build().create(CoverApi::class.java)

    fun loadCoverImage(coverSize: Int, imageUrl: String): Observable<String> {
        return coverService.loadImage("YOUR_API_KEY",
                App.preferences.getInt("coverquality", 70),
                App.preferences.getInt("coversize", 600),
                coverSize,
                imageUrl)
                .map(CoverUrlMapper)
    }

    /**
     * artist2 and album may be null and are passed on as null; artistName is always sent.
     */
    fun getCoverUrl(audio: AbsAudio) = coverService.searchCoversDetailed("YOUR_API_KEY",
            audio.artist2?.replace("&", "ft."),
            audio.artistName.replace("&", "ft."),
            audio.album?.replace("&", "ft."),
            App.preferences.getInt("coverquality", 70),
            App.preferences.getInt("coversize", 600),
            true)
            .map(CoverSearchUrlMapper)

    fun searchCoverGroups(search: String): Observable<List<CoverGroup>> {
        return coverService.searchCovers("YOUR_API_KEY", search.replace("&", "ft."), null, null, 30)
                .map(CoverGroupsMapper)
    }

    fun getCoverGroupsByAudio(audio: AbsAudio) = coverService.searchCovers("YOUR_API_KEY",
            audio.artist2?.replace("&", "ft."),
            audio.artistName.replace("&", "ft."),
            audio.album?.replace("&", "ft."),
            30)
            .map(CoverGroupsByAudioMapper)
}
