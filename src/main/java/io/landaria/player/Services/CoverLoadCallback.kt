/*
 * Loads a track's cover from a URL string and reports it to the callback together with the track,
 * its index, the queue count, the URL and the colors taken from the bitmap. An empty URL reports
 * nulls at once. Any other URL starts a Fresco decode. That data source is stored in the shared
 * Ref and passed to the optional mapper before the subscriber is attached. The callback then fires
 * from the subscriber on success or failure.
 */
package io.landaria.player.Services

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

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils

import kotlin.jvm.internal.Ref

internal class CoverLoadCallback(
    private val callback: (AbsAudio, Int, Int, Bitmap?, String?, ColorUtils.CoverColors?) -> Unit,
    private val track: AbsAudio,
    private val index: Int,
    private val count: Int,
    private val dataSourceRef: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>,
    private val mapper: ((DataSource<CloseableReference<CloseableImage>>) -> Unit)?
) : Consumer<String> {

    override fun accept(coverUrl: String) {
        if (TextUtils.isEmpty(coverUrl)) {
            // The empty case calls back on the caller's thread. The fetched cases call back on
            // AsyncTask.THREAD_POOL_EXECUTOR.
            callback(track, index, count, null, null, null)
        } else {
            // The decode is resized to a square whose side is the screen's long side.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                .setResizeOptions(ResizeOptions.forSquareSize(ResourceUtils.getScreenLongSide()))
                .build()
            dataSourceRef.element = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null)
            mapper?.invoke(dataSourceRef.element!!)
            dataSourceRef.element!!.subscribe(object : BaseBitmapDataSubscriber() {
                override fun onNewResultImpl(bitmap: Bitmap?) {
                    callback(
                        track, index, count,
                        bitmap, coverUrl, PlayingService.extractCoverColors(bitmap)
                    )
                }

                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    // On failure the URL and colors are null, the same as for an empty URL, so the
                    // callback cannot tell the two apart.
                    callback(track, index, count, null, null, null)
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
