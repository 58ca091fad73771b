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
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.landaria.player.AbsMainActivity
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils

/**
 * Colors the UI from the current track's cover. When the theme attribute useCoverView is set, it
 * also shows that cover in a view behind the layout.
 */
abstract class CoverActivity : AbsMainActivity() {
    var cornerRadius: Int = 0
        private set
    private var coverView: SimpleDraweeView? = null
    /**
     * Stays null unless useCoverView is set, so selectImageSize may only run when coverView
     * exists.
     */
    private var imageSizes: IntArray? = null
    /**
     * A set, so a listener added twice is registered and notified once.
     */
    private val visualListeners = HashSet<AbsMainActivity.ColorFilterListener>()

    override val layoutId: Int
        get() = R.layout.activity_main

    /**
     * Pushes the color state already stored in AbsMainActivity. Call it only after setColorIndex
     * and setColorFilter, or listeners get stale colors.
     */
    private fun updateVisuals() {
        visualListeners.forEach { it.onColorFilterChanged(AbsMainActivity.getColorFilter()) }
        if (isThemeColorEnabled()) {
            applyThemeColor(AbsMainActivity.getColorIndex())
        }
        statusBarManager?.sourceColor = ColorUtils.multiplyColor(AbsMainActivity.getColorIndex(), 0.55f)
    }

    @SuppressLint("CheckResult")
    fun loadCurrentCover() {
        // Captured before the async lookup so a late result can be checked against the track that
        // asked for it.
        val trackIndex = PlayingService.getIndexTrack()
        val audio = PlayingService.getCurrentTrack()
        if (audio != null) {
            // The subscription is bound to ON_DESTROY, so a URL arriving after destruction is
            // dropped.
            com.trello.rxlifecycle3.e.a.a.a_2.a(Async.io(audio.getCoverUrl()), this, Lifecycle.Event.ON_DESTROY)
                .f(CoverUrlConsumer(trackIndex))
        } else {
            AbsMainActivity.setColorIndex(AbsMainActivity.getColorByIndex(trackIndex))
            AbsMainActivity.setColorFilter(AbsMainActivity.getLightFilter(trackIndex))
            updateVisuals()
            // Resource 0 clears the previous track's cover.
            coverView?.setActualImageResource(0)
        }
    }

    /**
     * Only stores colors and notifies nobody; callers must follow with updateVisuals. A null
     * bitmap falls back to the per-index colors.
     */
    private fun applyCover(bitmap: Bitmap?, trackIndex: Int) {
        if (AbsMainActivity.isAverageColor()) {
            if (bitmap == null) {
                AbsMainActivity.setColorIndex(AbsMainActivity.getColorByIndex(trackIndex))
                AbsMainActivity.setColorFilter(AbsMainActivity.getLightFilter(trackIndex))
            } else {
                val colorIndex = AbsMainActivity.getAverageColor(bitmap)
                AbsMainActivity.setColorIndex(colorIndex)
                AbsMainActivity.setColorFilter(ColorUtils.createMultiplyFilter(colorIndex))
            }
        } else {
            AbsMainActivity.setColorIndex(AbsMainActivity.getColorByIndex(trackIndex))
            AbsMainActivity.setColorFilter(AbsMainActivity.getLightFilter(trackIndex))
        }
    }

    /**
     * Throws if imageSizes or trackIndex is null.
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

    override fun onBackPressed() {
        if (getMenuController().isOpened()) {
            closeMenu()
        } else {
            super.onBackPressed()
            if (!ActivityTransitions.isDisabled()) overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate)
        }
    }

    override fun onStart() {
        super.onStart()
        loadCurrentCover()
    }

    override fun onReloadImages(resources: ArrayList<Int>?) {
        // Skipped while stopped; onStart reloads anyway.
        if (isLifecycleStarted()) {
            loadCurrentCover()
        }
    }

    override fun onTrackChanged() {
        super.onTrackChanged()
        if (this.isLifecycleStarted()) loadCurrentCover()
    }

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        val useCoverView = ResourceUtils.resolveBooleanAttr(R.attr.useCoverView, this)
        if (useCoverView) {
            // the cover view goes underneath the layout's root view
            val content = (findViewById<View>(android.R.id.content)!! as ViewGroup).getChildAt(0) as ViewGroup
            // Inflated unattached so addView can place it at index 0; attaching here would append
            // it on top of the content.
            coverView = LayoutInflater.from(this).inflate(R.layout.cover_view, content, false) as SimpleDraweeView
            content.addView(coverView, 0)
            imageSizes = ResourceUtils.resolveResourceIdArray(R.attr.coverSizes, this)
            cornerRadius = ResourceUtils.resolveInteger(R.attr.coverCornerRadius, this)
        }


        if (hasStatusBarTint() && (useCoverView || isTranslucentStatusBar())) {
            ensureDefaultTheme()
        }


        statusBarManager?.addContents(
            listOf(
                NavBarHelper.addContent(findViewById(R.id.snackbar_icons), false, true, true, true),
                NavBarHelper.addContent(findViewById(R.id.horizontal_capture_layout), false, true, true, true)
            )
        )
    }

    /**
     * Receives the resolved cover URL. With a cover view it loads and displays the image. Without
     * one it decodes the image only when average-color mode needs a bitmap.
     */
    private inner class CoverUrlConsumer(private val trackIndex: Int) : io.reactivex.A.g<String> {

        override fun a(coverUrl: String?) {
            coverView?.let { coverView ->
                if (TextUtils.isEmpty(coverUrl)) {
                    // Uses the index at delivery time, not the captured trackIndex.
                    coverView.setImageResource(selectImageSize(PlayingService.getCurrentIndex()))
                    applyCoverAndUpdate(null, PlayingService.getCurrentIndex())
                    return
                }
                val request = ImageRequestBuilder.b(Uri.parse(coverUrl))
                // Resizes to a square of the view's smaller side, e.g. 300x400 gives 300.
                request.a(com.facebook.imagepipeline.common.d_2.a(coverView.width.coerceAtMost(coverView.height)))

                // A radius of 0 adds no postprocessor.
                if (cornerRadius != 0) {
                    request.a(object : c.b.c.k.a_2(cornerRadius) {
                        override fun a(): com.facebook.cache.common.b_2? {
                            return null
                        }
                    })
                }

                val controller = com.facebook.drawee.b.a.c_2.c()
                    .b(request.a())
                    .a_6(coverView.controller)
                    .a(CoverControllerListener())
                    .build()
                coverView.controller = controller
            } ?: run {
                if (AbsMainActivity.isAverageColor()) {
                    if (TextUtils.isEmpty(coverUrl)) {
                        applyCoverAndUpdate(null, PlayingService.getCurrentIndex())
                        return
                    }
                    val imagePipeline = com.facebook.drawee.b.a.c_2.a()
                    imagePipeline.a(ImageRequestBuilder.b(Uri.parse(coverUrl)).a(), null)
                        .a(CoverBitmapSubscriber(), AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    AbsMainActivity.setColorIndex(AbsMainActivity.getColorByIndex(trackIndex))
                    AbsMainActivity.setColorFilter(AbsMainActivity.getLightFilter(trackIndex))
                    updateVisuals()
                }
            }
        }

        private fun applyCoverAndUpdate(bitmap: Bitmap?, trackIndex: Int) {
            applyCover(bitmap, trackIndex)
            updateVisuals()
        }


        private inner class CoverBitmapSubscriber : c.b.c.f.b_2() {
            override fun e(dataSource: com.facebook.datasource.b_2<com.facebook.common.references.a_2<c.b.c.i.b_2>>) {
                // Runs on a pool thread and may fire after the activity is gone.
                if (isDestroyed()) return

                // Failure falls back to the per-index colors, applied on the UI thread.
                runOnUiThread(
                    Runnable {
                        AbsMainActivity.setColorIndex(AbsMainActivity.getColorByIndex(trackIndex))
                        AbsMainActivity.setColorFilter(AbsMainActivity.getLightFilter(trackIndex))
                        updateVisuals()
                    }
                )
            }

            override fun a(bitmap: Bitmap?) {
                if (isDestroyed()) return
                // Colors are stored on the pool thread, but listeners are notified on the UI
                // thread.
                applyCover(bitmap, trackIndex)
                runOnUiThread(
                    Runnable {
                        updateVisuals()
                    }
                )
            }
        }


        private inner class CoverControllerListener : com.facebook.drawee.controller.b_2<c.b.c.i.e>() {
            override fun a(id: String?, imageInfo: c.b.c.i.e?, anim: Animatable?) {
                if (imageInfo is c.b.c.i.a_2) {
                    runOnUiThread(SetCoverBitmapRunnable(imageInfo))
                }
            }

            private inner class SetCoverBitmapRunnable(private val image: c.b.c.i.e) : Runnable {
                override fun run() {
                    val bitmap = (image as c.b.c.i.a_2).x()
                    // A recycled bitmap can no longer be read for its color.
                    if (bitmap.isRecycled) return
                    // Ignores a cover that finished loading after the track changed.
                    if (trackIndex == PlayingService.getCurrentIndex()) {
                        applyCoverAndUpdate(bitmap, PlayingService.getCurrentIndex())
                    }
                }
            }
        }

    }
}
