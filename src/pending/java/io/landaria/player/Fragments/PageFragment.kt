/*
 * Shows the cover image for one track on one page of the playback screen and reports load results
 * to the activity's playback fragment. newInstance stores the track and page position in the
 * arguments, and onCreate reads them back. initView sizes the image, starts loadImage and
 * registers for events. The cover URL resolves on an IO scheduler, Fresco decodes it on a thread
 * pool, and the result is posted to the view's thread for showCover or onLoadingFailed. The fetch
 * is closed in onDestroyView and the held image reference in onDetach.
 */
package io.landaria.player.Fragments

import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle2.android.FragmentEvent
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.v.MessageEvent
import io.landaria.player.Datas.x.BitmapConverter
import io.landaria.player.Datas.x.CoverResult
import io.landaria.player.Helpers.EqualizerPresets
import io.landaria.player.Helpers.Logger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Utils.DisplayUtils
import io.landaria.player.Utils.isPlaceholder
import io.landaria.player.Utils.ViewUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PageFragment : BaseFragment() {
    /**
     * Index of this page within the playback pager, set only from the "pos" argument and used to
     * match it with the playback fragment's current page.
     */
    private var position = 0
    private lateinit var audio: AbsAudio
    /**
     * First entry of IdentifierBuilder.audioIdentifiers(audio, true), fixed in onCreate and
     * attached to every CoverResult this page produces.
     */
    private lateinit var identifier: String
    private lateinit var imageAlbum: ImageView
    /**
     * The current Fresco fetch; kept so onDestroyView can close it if it is still open.
     */
    private var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null

    /**
     * The cover path most recently delivered by audio.loadCoverUrl(), set before any duplicate
     * check, so it can change even when no new load follows.
     */
    private var imageUrl: String? = null
    /**
     * Описатель управляемого ресурса
     * Непосредственно Изображение мы получаем, когда выкачали на
     * слой отображения
     */
    private var imageReference: CloseableReference<CloseableImage>? = null

    /**
     * Признак того, что отображается обложка по умолчанию
     */
    private var imageActivated = false

    /**
     * Resolved from a theme attribute on every access, so it needs an attached activity.
     */
    override val layoutId: Int
        get() = DisplayUtils.getResourceIdFromAttr(R.attr.layout_playback_page, activity!!)

    fun getIdentifier(): String {
        return identifier
    }

    fun getImageUrl(): String? {
        return imageUrl
    }

    fun getPosition(): Int {
        return position
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        imageAlbum = view.findViewById(R.id.imageAlbum)
        // Turns off the view's own state saving; each new view gets its cover through loadImage
        // instead.
        imageAlbum.isSaveEnabled = false
        // Only when the theme attribute is true (default false) and in portrait, the top margin
        // becomes the status bar height minus the action bar offset.
        if (DisplayUtils.getBooleanFromAttr(R.attr.page_additional_status_bar_height_portrait,
                        context!!, false)) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewUtils.setMargins(imageAlbum,
                        top = AbsMainActivity.getStatusBarHeight(resources) - AbsMainActivity.getActionBarOffset())
            }
        }
        // A view with a background stays hidden until showCover or onLoadingFailed makes it
        // visible, so the background never shows without an image.
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.INVISIBLE
        }

        // Sizing runs before loading so the first image lands in a view already sized to the
        // playback fragment's page size.
        syncHeightWithPlayback()
        loadImage()
        EventBus.getDefault().register(this)
    }


    /**
     * Fades the view from fully transparent to opaque over animationDuration milliseconds.
     */
    private fun fadeInImage() {
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = animationDuration.toLong()
        animation.start()
        imageAlbum.startAnimation(animation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audio = arguments!!.getParcelable("track")
        position = arguments!!.getInt(positionKey)
        // Arguments come from newInstance; without them both reads throw on the non-null
        // assertion.
        identifier = IdentifierBuilder.audioIdentifiers(audio, true).first()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closing an unfinished fetch cancels it; a result that still arrives sees
        // isViewDestroyed() and closes its own reference.
        if (imageDataSource != null) {
            if (!imageDataSource!!.isClosed) {
                imageDataSource!!.close()
            }
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        Logger.debug("onDetach in page fragment position = $position")
        // The displayed bitmap's reference outlives the view and is released only here, or when
        // showCover replaces it.
        imageReference?.close()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sizes the view again one millisecond later, after the post, covering the case where the
        // first call in initView found a height of 0.
        imageAlbum.postDelayed({ syncHeightWithPlayback() }, 1)
    }

    private fun syncHeightWithPlayback() {
        val activity = mainActivity
        if (activity?.playbackFragment != null) {
            val height = activity.playbackFragment!!.getPageImageSize()
            // A zero size is ignored, leaving the layout's own dimensions in place.
            if (height == 0)
                return
            setImageSize(height)
        }
    }

    private fun loadImage() {
        // The decode is requested as a square the width of the screen; on a 1080-pixel-wide screen
        // that is 1080 by 1080.
        val d = DisplayUtils.getScreenWidth(activity!!.windowManager)
        Async.applyIo(audio.loadCoverUrl(),
                bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe({ path ->
                    imageUrl = path
                    val spreset = EqualizerPresets.instance().find(path)
                    val spresetPath: String? = spreset?.path
                    // A reload is skipped when the preset found for the new path has the same
                    // non-null path as the previous load; a null result never skips.
                    if (coverPath == spresetPath && coverPath != null) {
                        return@subscribe
                    }
                    coverPath = spresetPath
                    if (path.isPlaceholder()) {
                        onLoadingFailed(PlayingService.isCoverDownloadNeeded(audio))
                    } else {
                        val imagePipeline = Fresco.getImagePipeline()
                        val uri = Uri.parse(path)
                        // A remote track with no decoded bitmap in memory shows the empty cover
                        // while the fetch runs.
                        if (audio !is LocalAudio && !imagePipeline.isInBitmapMemoryCache(uri)) {
                            imageAlbum.setImageResource(mainActivity?.getEmptyCoverResId() ?: 0)
                        }
                        val request = ImageRequestBuilder
                                .newBuilderWithSource(uri)
                        request.resizeOptions = ResizeOptions.forSquareSize(d)
                        imageDataSource = imagePipeline.fetchDecodedImage(request.build(), null)
                        imageDataSource!!.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                // This callback runs on the thread pool; after the view is gone,
                                // touching imageAlbum is avoided.
                                if (isViewDestroyed())
                                    return
                                imageAlbum.post {
                                    onLoadingFailed(PlayingService.isCoverDownloadNeeded(audio))
                                }
                            }

                            override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                // Only the final result is used; intermediate results of a
                                // progressive load are ignored.
                                if (dataSource.isFinished) {
                                    val imageRef = dataSource.result
                                    if (isViewDestroyed()) {
                                        // The reference is closed here because no one else will
                                        // take ownership of it.
                                        imageRef?.close()
                                        return
                                    }
                                    if (imageRef == null) {
                                        imageAlbum.post {
                                            onLoadingFailed(PlayingService.isCoverDownloadNeeded(audio))
                                        }
                                        return
                                    }
                                    // The color is taken from the bitmap when colors come from
                                    // covers, otherwise from the page position, and it is computed
                                    // here, off the view's thread.
                                    val localImage = CoverResult(imageRef,
                                            if (AbsMainActivity.isColorFromCover())
                                                AbsMainActivity.resolveCoverColor(BitmapConverter.convert(imageRef))
                                            else
                                                AbsMainActivity.resolveCoverColor(position),
                                            identifier)
                                    imageAlbum.post {
                                        showCover(localImage)
                                    }
                                }
                            }
                        }, AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                })
    }

    /**
     * Preset path of the last accepted load; it starts null, so the first load always proceeds.
     */
    private var coverPath: String? = null

    private fun showCover(cover: CoverResult) {
        // The new reference is stored first and the old one closed at the end, so only the newest
        // reference is held after the swap.
        val previousReference = imageReference
        imageReference = cover.reference
        val bitmap = cover.bitmap
        val activity = mainActivity
        if (activity != null) {
            activity.playbackFragment!!.onCoverLoaded(position, cover)
            if (activity.playbackFragment!!.isImageTinted()) {
                imageAlbum.clearColorFilter()
            }
            if (activity.playbackFragment!!.isBackgroundTintedByCover()) {
                imageAlbum.background?.setColorFilter(ColorUtils.createColorFilter(cover.color))
            }
            if (canAnimate(activity)) {
                // A rounded view or an empty one gets the bitmap directly, fading in only when it
                // was empty; otherwise the old drawable cross-fades into the new bitmap.
                if (imageAlbum is RoundedImageView || imageAlbum.drawable == null) {
                    if (imageAlbum.drawable == null) {
                        fadeInImage()
                    }
                    imageAlbum.setImageBitmap(bitmap)
                } else {
                    val td = TransitionDrawable(arrayOf<Drawable?>(imageAlbum.drawable, BitmapDrawable(resources, bitmap)))
                    td.isCrossFadeEnabled = true
                    imageAlbum.setImageDrawable(td)
                    td.startTransition(animationDuration)
                }
            } else {
                imageAlbum.setImageBitmap(bitmap)
            }
        } else {
            // With no activity the new image is not shown, so its reference is released at once.
            imageReference?.close()
            imageReference = null
        }
        previousReference?.close()
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.VISIBLE
        }
        // Clearing activation marks that a real cover, not the empty one, is displayed.
        imageAlbum.isActivated = false
        imageActivated = false
    }

    private fun canAnimate(activity: MainActivity): Boolean {
        // This passes unless the activity is both paused and stopped; then the page must be the
        // playback fragment's current, visible page with the drawer closed.
        if (!activity.isActivityPaused() || !activity.isActivityStopped()) {
            if (activity.playbackFragment!!.getCurrentPosition() == position &&
                    activity.playbackFragment!!.isPageVisible() &&
                    !activity.getDrawer().isOpened()) {
                return true
            }
        }
        return false
    }

    private fun onLoadingFailed(needToDownload: Boolean) {
        Logger.debug("onLoadingFailed needToDownload cover = $needToDownload, id = $identifier")
        val activity = mainActivity
        if (activity != null) {
            // Starts a download when the service says the track's cover still needs one.
            if (needToDownload) {
                CoverDownloader.download(audio)
            }
            activity.playbackFragment!!.onCoverFailed(position)
            // When the empty cover is already shown, the filters, image and animation are not
            // applied again.
            if (imageAlbum.drawable != null && imageActivated) {
                imageAlbum.isActivated = true
                imageActivated = true
                return
            }
            // Tints apply the position's color filter to the image, the background or both; with
            // neither, any earlier filters are removed.
            if (activity.playbackFragment!!.isImageTinted() || activity.playbackFragment!!.isBackgroundTinted()) {
                val filter = AbsMainActivity.getColorFilter(position)
                if (activity.playbackFragment!!.isImageTinted()) {
                    imageAlbum.setColorFilter(filter)
                }
                if (activity.playbackFragment!!.isBackgroundTinted()) {
                    imageAlbum.background.setColorFilter(filter)
                }
            } else {
                imageAlbum.clearColorFilter()
                imageAlbum.background?.clearColorFilter()
            }
            imageAlbum.setImageResource(mainActivity?.getEmptyCoverResId() ?: 0)
            if (imageAlbum.background != null) {
                imageAlbum.visibility = View.VISIBLE
            }
            if (canAnimate(activity)) {
                fadeInImage()
            }
            imageAlbum.isActivated = true
            imageActivated = true
        }
    }

    private fun setImageSize(height: Int) {
        // Width is set to the same value, keeping the view square.
        imageAlbum.layoutParams.height = height
        imageAlbum.layoutParams.width = height
        imageAlbum.requestLayout()
    }

    @Subscribe
    fun onMessageReceived(event: MessageEvent) {
        // A reload request runs the whole load again, subject to the duplicate check in loadImage.
        if (event.action == "io.landaria.player.action.reload_image") {
            loadImage()
        }
    }

    companion object {
        /**
         * Argument key shared by newInstance and onCreate, alongside the literal "track" key.
         */
        private var positionKey = "pos"

        fun newInstance(audio: AbsAudio, position: Int): PageFragment {
            val pageFragment = PageFragment()
            val args = Bundle()
            args.putInt(positionKey, position)
            args.putParcelable("track", audio)
            pageFragment.arguments = args
            return pageFragment
        }

        /**
         * Duration in milliseconds for both the fade-in and the cross-fade.
         */
        private var animationDuration = 550
    }
}
