/*
 * Loads the current track's cover art and hands it, with colors taken from it, to the doAfter
 * callback. The track, its index and the track count are read from preferences. The track's cover
 * URL arrives through a reactive stream, and the image pipeline then fetches a bitmap scaled to a
 * square of the screen's long side. doAfter gets the bitmap and colors on success, or nulls when
 * the URL is empty or decoding fails.
 */
package io.landaria.player.Helpers

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils

fun loadTrackArtwork(doAfter: (audio: AbsAudio, index: Int, size: Int, decodedImg: Bitmap?, coverColors: ColorUtils.CoverColors?) -> Unit) {
    val audio = PlaybackStateHelper.restoreCurrentAudio(App.preferences)
    val index = App.preferences.getInt("index_track", 0)
    // Defaults to 0 when no count has been stored yet.
    val tracksCount = App.preferences.getInt("last_tracks_count", 0)

    // Optional hook for the freshly created data source; none is set here
    val onDataSourceCreated: ((DataSource<CloseableReference<CloseableImage>>) -> Unit)? = null

    var dataSource: DataSource<CloseableReference<CloseableImage>>? = null
    val artworkUrlConsumer = object : io.reactivex.functions.Consumer<String> {
        inner class ArtworkDataSubscriber(private val url: String) : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                val coverColors = PlayingService.extractCoverColors(bitmap)
                doAfter(audio, index, tracksCount, bitmap, coverColors)
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                doAfter(audio, index, tracksCount, null, null)
            }
        }

        @Throws(Exception::class)
        override fun accept(url: String) {
            // An empty URL skips the image pipeline and reports neither image nor colors, on
            // whatever thread delivered the URL.
            if (TextUtils.isEmpty(url)) {
                doAfter(audio, index, tracksCount, null, null)
            } else {
                // The resize hint scales the decoded image down towards a square of the long side,
                // so a 1920 long side caps it at about 1920x1920.
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(ResizeOptions.forSquareSize(ResourceUtils.getScreenLongSide()))
                        .build()
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, null)
                onDataSourceCreated?.invoke(dataSource!!)
                // Results and failures are delivered on the AsyncTask pool, so doAfter runs off
                // the main thread in this branch.
                dataSource!!.subscribe(ArtworkDataSubscriber(url), AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }
    // Nothing is fetched until this subscription makes the URL stream emit.
    audio.getCoverUrl().subscribe(artworkUrlConsumer)
}
