/*
 * Retrofit interface for the cover endpoints, where every call is a form-encoded POST that emits
 * one Observable. Two methods share the cover.search path. searchCovers sends a result limit and
 * decodes the payload as a list of CoverGroup. searchCoversDetailed sends compress, resize and
 * one_cover_track and keeps the payload as a String. loadImage posts a source code and a url to
 * cover.load_img.
 */
package io.landaria.player.Apis;

import io.reactivex.Observable;
import io.landaria.player.Apis.models.CoverGroup;
import io.landaria.player.Apis.models.ResponseWrapper;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CoverApi {
    @FormUrlEncoded
    @POST("cover.search")
    Observable<ResponseWrapper<List<CoverGroup>>> searchCovers(@Field("lock") String lock, @Field("artist") String artist,
                                                                @Field("track") String track, @Field("album") String album, @Field("limit") int limit);

    @FormUrlEncoded
    @POST("cover.search")
    Observable<ResponseWrapper<String>> searchCoversDetailed(@Field("lock") String lock, @Field("artist") String artist,
                                                                @Field("track") String track, @Field("album") String album,
                                                              @Field("compress") int compress, @Field("resize") int resize,
                                                              @Field("one_cover_track") boolean oneCoverTrack);

    @FormUrlEncoded
    @POST("cover.load_img")
    Observable<ResponseWrapper<String>> loadImage(@Field("lock") String lock, @Field("compress") int compress,
                                  @Field("resize") int resize, @Field("source") int source,
                                  @Field("url") String url);
}
