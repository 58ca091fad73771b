/*
 * Derives the app's theme color and color filter from the cover of the playing track and, when the
 * theme asks for it, shows that cover behind the main layout. Each reload starts in
 * loadCurrentCover, which captures PlayingService.indexTrack, resolves the cover URL and hands it
 * to a CoverUrlConsumer. That consumer does one of three things: loads the image into the cover
 * view, fetches a decoded bitmap just for its colors, or falls back to colors chosen by track
 * index. Each path writes AbsMainActivity's shared themeColor and colorFilter, then calls
 * updateVisuals to push them to listeners, the theme and the status bar.
 */
package io.landaria.player.Activities

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.facebook.cache.common.CacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer
import io.landaria.player.AbsMainActivity
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils

abstract class CoverActivity : AbsMainActivity() {
    /**
     * Read from the coverCornerRadius attribute in initActivity and stays 0 when the theme has no
     * cover view; a nonzero value turns on the blur postprocessor in CoverUrlConsumer.
     */
    var cornerRadius: Int = 0
        private set
    /**
     * Null unless the theme's useCoverView attribute is true; CoverUrlConsumer picks its whole
     * loading path on whether this is set.
     */
    private var coverView: SimpleDraweeView? = null
    /**
     * Set together with coverView, so selectImageSize can assert it non-null only from inside the
     * cover-view branch.
     */
    private var imageSizes: IntArray? = null
    /**
     * A set, so registering the same listener twice still notifies it once.
     */
    private val visualListeners = HashSet<AbsMainActivity.ColorFilterListener>()

    override val layoutId: Int
        get() = R.layout.activity_main

    /**
     * Pushes the color state already stored in AbsMainActivity. Call it only after themeColor
     * and colorFilter are set, or listeners get stale colors.
     */
    private fun updateVisuals() {
        visualListeners.forEach { it.onColorFilterChanged(AbsMainActivity.colorFilter) }
        if (isThemeColorEnabled()) {
            applyThemeColor(AbsMainActivity.themeColor)
        }
        // The status bar gets the theme color scaled by 0.55 through ColorUtils.multiplyColor,
        // whether or not the colored theme is on.
        statusBarManager?.setSourceColor(ColorUtils.multiplyColor(AbsMainActivity.themeColor, 0.55f))
    }

    @SuppressLint("CheckResult")
    fun loadCurrentCover() {
        val trackIndex = PlayingService.indexTrack
        val audio = PlayingService.currentAudio
        if (audio != null) {
            Async.applySchedulers(audio.getCoverUrl()).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(CoverUrlConsumer(trackIndex))
        } else {
            AbsMainActivity.themeColor = AbsMainActivity.getColorByIndex(trackIndex)
            AbsMainActivity.colorFilter = AbsMainActivity.getLightFilter(trackIndex)
            updateVisuals()
            coverView?.setActualImageResource(0)
        }
    }

    /**
     * Only writes the shared colors, so callers must follow with updateVisuals. A bitmap is used
     * only in average-color mode; a null bitmap, or the mode being off, falls back to the
     * index-based color and light filter.
     */
    private fun applyCover(bitmap: Bitmap?, trackIndex: Int) {
        if (AbsMainActivity.isAverageColor) {
            if (bitmap == null) {
                AbsMainActivity.themeColor = AbsMainActivity.getColorByIndex(trackIndex)
                AbsMainActivity.colorFilter = AbsMainActivity.getLightFilter(trackIndex)
            } else {
                // The averaged color becomes themeColor and the base of a multiply filter.
                val colorIndex = AbsMainActivity.getAverageColor(bitmap)
                AbsMainActivity.themeColor = colorIndex
                AbsMainActivity.colorFilter = ColorUtils.createMultiplyFilter(colorIndex)
            }
        } else {
            AbsMainActivity.themeColor = AbsMainActivity.getColorByIndex(trackIndex)
            AbsMainActivity.colorFilter = AbsMainActivity.getLightFilter(trackIndex)
        }
    }

    /**
     * Picks a placeholder resource from the theme's coverSizes array via wrapIndex with the array
     * size. Both !! assertions hold only when initActivity set imageSizes, which happens together
     * with coverView.
     */
    private fun selectImageSize(trackIndex: Int?): Int {
        return imageSizes!![AbsMainActivity.wrapIndex(trackIndex!!, imageSizes!!.size)]
    }

    override fun setOnColorFilterListener(visualListener: AbsMainActivity.ColorFilterListener) {
        visualListeners.add(visualListener)
    }

    override fun removeColorFilterListener(visualListener: AbsMainActivity.ColorFilterListener) {
        visualListeners.remove(visualListener)
    }

    /**
     * The toolbar and status bar take the cover colour only in a coloured theme.
     */
    private fun isThemeColorEnabled() = ResourceUtils.resolveBooleanAttr(R.attr.isColoredTheme, this)

    /**
     * Back first closes an open sliding menu. Only when the menu is closed does the activity go
     * back, with the custom transition unless ActivityTransitions reports transitions disabled.
     */
    override fun onBackPressed() {
        if (slidingMenu.isMenuShowing) {
            showContent()
        } else {
            super.onBackPressed()
            if (!ActivityTransitions.isDisabled()) overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate)
        }
    }

    override fun onStart() {
        super.onStart()
        // Each start reloads the cover, so a track change made while stopped is picked up here.
        loadCurrentCover()
    }

    override fun onReloadImages(resources: ArrayList<Int>?) {
        // Reloads are skipped while not started; onStart catches up.
        if (isLifecycleStarted) {
            loadCurrentCover()
        }
    }

    override fun onTrackChanged() {
        super.onTrackChanged()
        if (this.isLifecycleStarted) loadCurrentCover()
    }

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        val useCoverView = ResourceUtils.resolveBooleanAttr(R.attr.useCoverView, this)
        if (useCoverView) {
            // the cover view goes underneath the layout's root view
            val content = (findViewById<View>(android.R.id.content)!! as ViewGroup).getChildAt(0) as ViewGroup
            // Inflated with attachToRoot false so it can be inserted at index 0 just after.
            coverView = LayoutInflater.from(this).inflate(R.layout.cover_view, content, false) as SimpleDraweeView
            content.addView(coverView, 0)
            imageSizes = ResourceUtils.resolveResourceIdArray(R.attr.coverSizes, this)
            cornerRadius = ResourceUtils.resolveInteger(R.attr.coverCornerRadius, this)
        }


        // ensureDefaultTheme runs only with a status bar tint and either a cover view or a
        // translucent status bar.
        if (hasStatusBarTint && (useCoverView || isTranslucentStatusBar)) {
            ensureDefaultTheme()
        }


        // listOfNotNull drops any null content NavBarHelper returns.
        statusBarManager?.addContents(
            listOfNotNull(
                NavBarHelper.createContent(findViewById(R.id.snackbar_icons), false, true, true, true),
                NavBarHelper.createContent(findViewById(R.id.horizontal_capture_layout), false, true, true, true)
            )
        )
    }

    /**
     * Carries the track index from when the URL lookup began; the result paths compare it with
     * PlayingService.indexTrack to ignore covers of a track that is no longer playing.
     */
    private inner class CoverUrlConsumer(private val trackIndex: Int) : Consumer<String> {

        override fun accept(coverUrl: String?) {
            // With a cover view, the image is displayed and its bitmap colors the theme; without
            // one, at most a decoded bitmap is fetched for its average color.
            coverView?.let { coverView ->
                if (TextUtils.isEmpty(coverUrl)) {
                    // An empty URL shows a placeholder chosen by the current index and colors the
                    // theme by index, whatever the average-color setting.
                    coverView.setImageResource(selectImageSize(PlayingService.indexTrack))
                    applyCoverAndUpdate(null, PlayingService.indexTrack)
                    return
                }
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                // Decodes to a square of the view's shorter side; for example, a 1080x720 view
                // gives 720.
                request.resizeOptions = ResizeOptions.forSquareSize(coverView.width.coerceAtMost(coverView.height))

                if (cornerRadius != 0) {
                    // cornerRadius is passed as the blur radius, and the null cache key keeps the
                    // blurred result out of Fresco's postprocessed cache.
                    request.postprocessor = object : IterativeBoxBlurPostProcessor(cornerRadius) {
                        override fun getPostprocessorCacheKey(): CacheKey? {
                            return null
                        }
                    }
                }

                val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request.build())
                    .setOldController(coverView.controller)
                    .setControllerListener(CoverControllerListener())
                    .build()
                coverView.controller = controller
            } ?: run {
                if (AbsMainActivity.isAverageColor) {
                    // An empty URL colors by index without any fetch.
                    if (TextUtils.isEmpty(coverUrl)) {
                        applyCoverAndUpdate(null, PlayingService.indexTrack)
                        return
                    }
                    val imagePipeline = Fresco.getImagePipeline()
                    imagePipeline.fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl)).build(), null)
                        .subscribe(CoverBitmapSubscriber(), AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    AbsMainActivity.themeColor = AbsMainActivity.getColorByIndex(trackIndex)
                    AbsMainActivity.colorFilter = AbsMainActivity.getLightFilter(trackIndex)
                    updateVisuals()
                }
            }
        }

        /**
         * Keeps the required order: colors are written before updateVisuals reads them.
         */
        private fun applyCoverAndUpdate(bitmap: Bitmap?, trackIndex: Int) {
            applyCover(bitmap, trackIndex)
            updateVisuals()
        }


        private inner class CoverBitmapSubscriber : BaseBitmapDataSubscriber() {
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                // Posts nothing once the activity is destroyed.
                if (isDestroyed()) return

                runOnUiThread(
                    Runnable {
                        // A failure for a track that is no longer playing is ignored.
                        if (trackIndex != PlayingService.indexTrack) return@Runnable
                        AbsMainActivity.themeColor = AbsMainActivity.getColorByIndex(trackIndex)
                        AbsMainActivity.colorFilter = AbsMainActivity.getLightFilter(trackIndex)
                        updateVisuals()
                    }
                )
            }

            override fun onNewResultImpl(bitmap: Bitmap?) {
                if (isDestroyed()) return
                // The bitmap is read on the pool thread, but colors are stored and listeners are
                // notified on the UI thread.
                val averageColor = bitmap?.let { AbsMainActivity.getAverageColor(it) }
                runOnUiThread(
                    Runnable {
                        // Ignores a cover that finished decoding after the track changed.
                        if (trackIndex != PlayingService.indexTrack) return@Runnable
                        if (averageColor == null) {
                            // A null bitmap goes through applyCover, which gives the index-based
                            // colors.
                            applyCover(null, trackIndex)
                        } else {
                            AbsMainActivity.themeColor = averageColor
                            AbsMainActivity.colorFilter = ColorUtils.createMultiplyFilter(averageColor)
                        }
                        updateVisuals()
                    }
                )
            }
        }


        private inner class CoverControllerListener : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                // Only bitmap images are read; any other image type leaves the colors unchanged.
                if (imageInfo is CloseableBitmap) {
                    runOnUiThread(SetCoverBitmapRunnable(imageInfo))
                }
            }

            private inner class SetCoverBitmapRunnable(private val image: ImageInfo) : Runnable {
                override fun run() {
                    val bitmap = (image as CloseableBitmap).underlyingBitmap
                    // A bitmap recycled before this runs is skipped rather than read.
                    if (bitmap.isRecycled) return
                    // Colors come from the image only when the captured index still matches the
                    // playing track.
                    if (trackIndex == PlayingService.indexTrack) {
                        applyCoverAndUpdate(bitmap, PlayingService.indexTrack)
                    }
                }
            }
        }

    }
}
