/*
 * Displays one pager page's album cover. When the view is created, it resolves the track's cover
 * URL through Async, asks the Fresco pipeline for a decoded image, and posts either the bitmap or
 * a tinted placeholder back onto the view. The loaded bitmap and its color go to the activity's
 * playback fragment under this page's position. The fragment keeps the image reference open while
 * it is displayed. EventBus messages, received between onViewCreated and onDestroyView, trigger a
 * resize or a fresh loadCover, for example after CoverLoader has downloaded a missing cover.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import androidx.lifecycle.Lifecycle

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.models.CachedBitmap
import io.landaria.player.Datas.models.getBitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.isPlaceholder
import io.landaria.player.vk.api.model.VkAudio

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AlbumCoverFragment : BaseFragment() {
    private lateinit var audio: AbsAudio
    var position: Int = 0
        private set
    private lateinit var imageAlbum: ImageView
    lateinit var identifier: String
        private set
    /**
     * Image hash of the last URL handled. A null hash never counts as a match, so a URL with no
     * known image is always reloaded.
     */
    private var lastCoverPath: String? = null
    private var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null
    /**
     * True after onCoverLoadFailed and false after showCover, so repeated failures can skip
     * redrawing a placeholder that is already on screen.
     */
    private var placeholderShown = false
    /**
     * The displayed bitmap comes from this reference, so it must stay open for as long as the
     * image is shown.
     */
    private var currentImage: CloseableReference<CloseableImage>? = null

    /**
     * The layout is taken from a theme attribute, so it depends on the activity's theme and needs
     * an attached activity.
     */
    override val layoutId: Int
        get() = ResourceUtils.resolveAttributeResourceId(R.attr.drawable_pager, activity!!)

    private var _coverUrl: String? = null

    val coverUrl: String?
        get() = _coverUrl

    private fun fadeInCover() {
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.duration = animDuration.toLong()
        alphaAnimation.start()
        imageAlbum.startAnimation(alphaAnimation)
    }

    /**
     * Copies the playback fragment's square cover size onto the image. A size of 0 means it has
     * not been measured yet, so the layout is left as it is.
     */
    private fun syncImageSize() {
        val activity = mainActivity
        if (activity?.playbackFragment != null) {
            val newSize = activity.playbackFragment!!.coverSize
            if (newSize != 0) {
                setCoverSize(newSize)
            }
        }
    }

    /**
     * For VkAudio, the callable refreshes the track from the database before getCoverUrl runs. The
     * chain is bound to ON_DESTROY, so no URL is delivered after the fragment is destroyed.
     */
    @SuppressLint("CheckResult")
    private fun loadCover() {
        val windowManager = activity!!.windowManager
        val w = ResourceUtils.getScreenWidth(windowManager)

        Async.applySchedulers(Observable.fromCallable { (audio as? VkAudio)?.refreshFromDb() ?: false }
                .flatMap { audio.getCoverUrl() })
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe { url ->
                    this._coverUrl = url
                    // Null when AppHolder knows no image at this URL.
                    val current = AppHolder.getInstance().findImageByPath(url)?.imageHash
                    // If the previous and current hash are both "h1", nothing is reloaded. If both
                    // are null, loading proceeds.
                    if (lastCoverPath == current && lastCoverPath != null) {
                        return@subscribe
                    }
                    lastCoverPath = current
                    // A placeholder URL is handled as a failure, and the flag decides whether
                    // CoverLoader fetches the cover.
                    if (url.isPlaceholder()) {
                        onCoverLoadFailed(PlayingService.isCoverDownloadNeeded(audio))
                        return@subscribe
                    }

                    val pipeline = Fresco.getImagePipeline()
                    val uri = Uri.parse(url)
                    // Show the placeholder while a remote cover that is not cached yet is loading
                    if (audio !is LocalAudio && !pipeline.isInBitmapMemoryCache(uri)) {
                        imageAlbum.setImageResource(ResourceUtils.resolveAttributeResourceId(R.attr.default_song_album, imageAlbum.context))
                    }
                    val builder = ImageRequestBuilder.newBuilderWithSource(uri)
                    // Requests decoding near a w×w square. On a screen 1080 px wide, that is about
                    // 1080×1080.
                    builder.setResizeOptions(ResizeOptions.forSquareSize(w))
                    val request = builder.build()
                    imageDataSource = pipeline.fetchDecodedImage(request, null)
                    // Captured locally so the callbacks below refer to this request, even if a
                    // later loadCover replaces the field.
                    val currentDataSource = imageDataSource!!
                    // The callbacks run on THREAD_POOL_EXECUTOR, so every view change is posted to
                    // imageAlbum.
                    currentDataSource.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                            if (isUnavailable) return

                            imageAlbum.post { onCoverLoadFailed(PlayingService.isCoverDownloadNeeded(audio)) }
                        }

                        override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                            // Intermediate results are ignored, and only the final image is shown.
                            if (!dataSource.isFinished) return
                            // Fresco returns a reference that the caller must close. It is closed
                            // here when the fragment is gone, or handed to showCover otherwise.
                            val imageReference = dataSource.result
                            if (isUnavailable) {
                                imageReference?.close()
                                return
                            }
                            if (imageReference == null) {
                                imageAlbum.post { onCoverLoadFailed(PlayingService.isCoverDownloadNeeded(audio)) }
                                return
                            }
                            // The color is the bitmap's average when isAverageColor is set,
                            // otherwise a fixed color chosen by page position.
                            val loadedPair = CachedBitmap(
                                    imageReference,
                                    if (AbsMainActivity.isAverageColor) AbsMainActivity.getAverageColor(imageReference.getBitmap())
                                    else AbsMainActivity.getColorByIndex(position),
                                    identifier
                            )

                            imageAlbum.post { showCover(loadedPair) }

                        }
                    }, AsyncTask.THREAD_POOL_EXECUTOR)
                }
    }

    private fun showCover(cover: CachedBitmap) {
        // This fragment now owns the reference. It is released in onDetach, or right away below if
        // there is no activity.
        // The previous reference is closed once the cross-fade no longer draws it.
        currentImage?.let { previous -> App.handler.postDelayed({ previous.close() }, animDuration + 50L) }
        currentImage = cover.reference
        val bitmap = cover.bitmap
        val activity = mainActivity
        if (activity != null) {
            // The playback fragment stores the cover under this page's position.
            activity.playbackFragment!!.setCoverBitmap(position, cover)
            // A real cover is shown untinted.
            if (activity.playbackFragment!!.isCoverTinted) imageAlbum.clearColorFilter()
            if (activity.playbackFragment!!.isBackgroundTinted) {
                // Multiplies the background by the cover's color.
                imageAlbum.background?.colorFilter = ColorUtils.createMultiplyFilter(cover.index)
            }

            if (canAnimateCover(activity)) {
                // A non-rounded view cross-fades from whatever it shows now, placeholder or
                // previous cover. A rounded view, or an empty one, gets the bitmap directly,
                // fading in only when nothing was shown.
                if (imageAlbum !is RoundedImageView && imageAlbum.drawable != null) {
                    val td = TransitionDrawable(arrayOf(imageAlbum.drawable, BitmapDrawable(resources, bitmap)))
                    td.isCrossFadeEnabled = true
                    imageAlbum.setImageDrawable(td)
                    td.startTransition(animDuration)
                } else {
                    if (imageAlbum.drawable == null) fadeInCover()
                    imageAlbum.setImageBitmap(bitmap)
                }
            } else imageAlbum.setImageBitmap(bitmap)
        } else {
            currentImage?.close()
            currentImage = null
        }
        // A view with a background was made INVISIBLE in onViewCreated and is revealed once an
        // image is set.
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.VISIBLE
        }
        // The activated state marks a placeholder, so it is cleared for a real cover.
        imageAlbum.isActivated = false
        placeholderShown = false
    }

    /**
     * Animation is blocked only when power saving and isPowerAnimations are both on. It also
     * requires the current, visible cover page and a collapsed queue panel, so off-screen pages
     * switch instantly.
     */
    private fun canAnimateCover(activity: MainActivity): Boolean {
        return (!activity.isPowerSaving || !activity.isPowerAnimations)
                && activity.playbackFragment!!.coverPosition == position
                && activity.playbackFragment!!.isCoverVisible
                && !activity.queuePanel.isExpanded
    }

    private fun setCoverSize(size: Int) {
        imageAlbum.layoutParams.height = size
        imageAlbum.layoutParams.width = size
        imageAlbum.requestLayout()
    }

    /**
     * Does nothing without a MainActivity. A successful download in CoverLoader later posts
     * reload_image, which brings this page back to loadCover.
     */
    private fun onCoverLoadFailed(needToDownload: Boolean) {
        AppLogger.warn("onLoadingFailed needToDownload cover = $needToDownload, id = $identifier")
        val activity = mainActivity
        if (activity != null) {
            if (needToDownload) {
                CoverLoader.reloadCover(audio)
            }
            activity.playbackFragment!!.onCoverFailed(position)

            // The placeholder is redrawn only if the view is empty or does not already show it.
            if (imageAlbum.drawable == null || !placeholderShown) {
                if (activity.playbackFragment!!.isCoverTinted || activity.playbackFragment!!.isBackgroundTinted) {
                    // A light filter chosen by position tints the placeholder and/or its
                    // background, whichever the playback fragment tints.
                    val colorFilter = AbsMainActivity.getLightFilter(position)
                    if (activity.playbackFragment!!.isCoverTinted) {
                        imageAlbum.colorFilter = colorFilter
                    }
                    if (activity.playbackFragment!!.isBackgroundTinted) {
                        val background = imageAlbum.background
                        background?.colorFilter = colorFilter
                    }
                } else {
                    imageAlbum.clearColorFilter()
                    imageAlbum.background?.clearColorFilter()
                }
                imageAlbum.setImageResource(ResourceUtils.resolveAttributeResourceId(R.attr.default_song_album, imageAlbum.context))
                if (imageAlbum.background != null) {
                    imageAlbum.visibility = View.VISIBLE
                }
                if (canAnimateCover(activity)) fadeInCover()
            }
            imageAlbum.isActivated = true
            placeholderShown = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imageAlbum = view.findViewById(R.id.imageAlbum)
        // Keeps the ImageView from saving and restoring its own state over the cover loaded below.
        imageAlbum.isSaveEnabled = false
        if (ResourceUtils.resolveBooleanAttr(R.attr.immersive_support, context!!, false) && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In immersive portrait mode, shifts the image down by the status bar height minus the
            // default status bar height.
            ViewUtils.setMargins(imageAlbum, top = AbsMainActivity.getStatusBarHeight(resources) - AbsMainActivity.getDefaultStatusBarHeight())
        }
        if (imageAlbum.background != null) {
            imageAlbum.visibility = View.INVISIBLE
        }
        syncImageSize()
        loadCover()
        // Registered only after the first load has started, and unregistered in onDestroyView.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from newInstance, and a missing track throws here.
        audio = arguments!!.getParcelable<AbsAudio>("track")!!
        position = arguments!!.getInt(positionKey)
        identifier = IdentifierBuilder.audioIdentifiers(audio, true)[0]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Posted with a 1 ms delay so the size is re-read after layout, when the playback fragment
        // may have measured it.
        imageAlbum.postDelayed({ syncImageSize() }, 1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closing the pending request stops its result from reaching a view that no longer exists.
        imageDataSource?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        AppLogger.warn("onDetach in page fragment position = $position")
        // Releases the last displayed reference. Earlier ones are closed by the delayed task in
        // showCover.
        currentImage?.close()
    }

    @Subscribe
    fun onMessageReceived(messageEvent: BundleBuilder) {
        when (messageEvent.message) {
            "fixed_size_change" -> syncImageSize()
            "io.landaria.player.action.reload_image" -> loadCover()
        }
    }

    companion object {
        /**
         * Milliseconds for fades and cross-fades. The previous image reference is closed 50 ms
         * later, at 600 ms.
         */
        private var animDuration = 550

        @get:JvmStatic
        val positionKey = "pos"

        fun newInstance(audio: AbsAudio, position: Int): AlbumCoverFragment {
            val fragment = AlbumCoverFragment()
            val args = Bundle()
            args.putInt(positionKey, position)
            args.putParcelable("track", audio)
            fragment.arguments = args
            return fragment
        }
    }


}
