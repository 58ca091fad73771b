/*
 * Runs a full-screen player over the keyguard. It shows the clock, date, track text, cover and
 * controls, and sends button presses to PlayingService as action intents. onCreate sets the window
 * flags, inflates a theme-chosen layout, binds views by id or by tag, and wires the listeners.
 * onStart starts a background thread that posts clock and seek-bar updates to the UI thread, and
 * onStop interrupts it. While resumed, the activity takes EventBus messages that each refresh one
 * part of the screen. Cover art comes from Fresco off the main thread and is handed back through a
 * Handler, and the activity holds one image reference at a time. An upward drag lifts and fades
 * views and finishes the activity at a threshold, while horizontal flings skip tracks.
 */
package io.landaria.player.Activities

import io.landaria.player.Utils.getArtistOrDefault
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.cache.common.CacheKey
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.models.getBitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Fragments.PlaybackFragment
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.VolumeKeyHandler
import io.landaria.player.Helpers.VolumeSeekController
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.isPlaceholder
import io.landaria.player.Utils.setImageWithFade
import io.landaria.player.Views.SeekableView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LockScreenActivity : ThemedActivity(), View.OnClickListener, View.OnTouchListener {
    private var timeHour: TextView? = null
    private var timeMinute: TextView? = null
    private var artistText: TextView? = null
    private var titleText: TextView? = null
    private var nextButton: View? = null
    private var previousButton: View? = null
    private var dateText: TextView? = null
    private var backgroundImage: SimpleDraweeView? = null
    private var coverImage: ImageView? = null
    private var shuffleButton: ImageView? = null
    private var loopButton: ImageView? = null
    private var lockButton: View? = null
    private var playButton: ImageView? = null
    private var equalizerButton: ImageView? = null
    /**
     * Views where a tap shows the help text and plays the lift hint. setupViews fills it with the
     * lock button and, if present, the progress layout.
     */
    private var touchTargets: ArrayList<View>? = null
    /**
     * Views that move by the full drag offset and fade once the drag passes 70% of screenHeight.
     */
    private lateinit var semiTranslateViews: MutableList<View>
    /**
     * Views that move by half the drag offset and never fade.
     */
    private lateinit var complTranslateViews: MutableList<View>
    /**
     * A sixth of the root view's height, taken on the first layout pass. Dragging this far
     * finishes the activity. It stays 0 until that layout has happened.
     */
    private var screenHeight = 0

    /**
     * The Fresco request for the current cover. It is closed before a new request starts and again
     * in onDestroy.
     */
    private var coverDataSource: DataSource<CloseableReference<CloseableImage>>? =
        null
    /**
     * The decoded image on screen now. setImageBackground replaces it and deals with the old
     * reference, and onDestroy closes it.
     */
    private var coverImageRef: CloseableReference<CloseableImage>? = null

    /**
     * Runs every delayed task on the main thread, including the cover results sent back from
     * Fresco's worker threads. onDestroy drops all pending tasks.
     */
    private val handler = Handler()

    /**
     * Clears the pressed look that a fling puts on the next button, 200 ms after the fling.
     */
    private val resetNextTask = Runnable { nextButton!!.isPressed = false }

    private val resetPreviousTask = Runnable { previousButton!!.isPressed = false }

    /**
     * The background loop made by startClockThread. Null means no loop is running, so a repeat
     * start does not make a second thread.
     */
    private var clockThread: Thread? = null
    private val calendar = Calendar.getInstance()

    /**
     * Drawable resource ids resolved from the theme. One is picked for the background by track
     * index when there is no cover bitmap.
     */
    private var backgroundColors: IntArray? = null

    /**
     * Holds the drawable resource id now used as the background, not a position. It is 0 when a
     * cover bitmap is shown. A change in this value decides whether the placeholder background
     * fades in.
     */
    private var backgroundIndex = 0

    private var coverTintEnabled = false

    private var iconTintEnabled = false

    /**
     * Radius for the box-blur postprocessor on the cover. 0 turns blurring off.
     */
    private var blurRadius = 0

    private var defaultLoopIcon: Drawable? = null

    private var showColon: Boolean = false

    /**
     * Alpha given to the cover view while it shows the placeholder. A real cover always resets it
     * to 1.
     */
    private var coverAlpha = 1f

    private var placeholderRes: Int = 0

    private var seekBar: SeekableView? = null

    private var keyHandler: VolumeKeyHandler? = null

    private var showcaseHelper: VolumeSeekController? = null

    /**
     * True from touch-down on the seek bar until 700 ms after release. While true, the progress
     * loop does not overwrite the user's thumb position.
     */
    private var seeking = false

    private var seekHideTask: Runnable? = null

    private var trackCounter: TextView? = null
    private var totalTimeText: TextView? = null
    private var currentTimeText: TextView? = null

    /**
     * Average cover colour worked out on a Fresco worker thread. setImageBackground applies it as
     * the tint once the matching bitmap is on screen.
     */
    private var pendingTint: Int? = null

    /**
     * How far, in pixels, the views are lifted by a drag or animation. It is clamped at 0 and
     * compared with screenHeight.
     */
    private var dragOffset = 0
    /**
     * True while a hint or snap-back animation runs. Scroll events are ignored during that time so
     * they cannot fight the animator.
     */
    private var swiping = false
    /**
     * Whether the current gesture began on a touch target. A tap counts only if both the down and
     * the up land on a target.
     */
    private var pressedOnTarget = false

    private var helpShown = false
    private var helpText: TextView? = null
    /**
     * Fades the help text out over 250 ms and hides it at the end. It runs 3 s after a tap, or at
     * once when a drag starts.
     */
    private val hideHelpTask = Runnable {
        helpShown = false
        val helpAnimation = AlphaAnimation(1f, 0f) // Change alpha from fully visible - invisible
        helpAnimation.duration = 250
        helpAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                helpText!!.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })
        helpText!!.startAnimation(helpAnimation)
    }

    private var gestureDetector: GestureDetector? = null

    private var tintFilter: ColorFilter? = null
    private var eventBusRegistered: Boolean = false
    private var userPresentReceiver: BroadcastReceiver? = null
    private var startCalled: Boolean = false

    /**
     * Volume keys skip tracks: volume down goes to the previous track and volume up to the next.
     * Percentage changes are ignored.
     */
    private val keyListener = object : VolumeKeyHandler.VolumeButtonsCallbacks {
        override fun onVolumeAdjusted(percents: Int) {}

        override fun onVolumeDown() {
            sendPrevious()
        }

        override fun onVolumeUp() {
            sendNext()
        }
    }

    private fun restartAnimations() {
    }

    private fun createSeekCallbacks(): SeekableView.SeekCallbacks {
        return object : SeekableView.SeekCallbacks {
            /**
             * Stops any pending end-of-seek task, so a new touch is not cut short by the timer
             * from the last one.
             */
            override fun onStartTrackingTouch(seekableView: SeekableView) {
                if (seekHideTask != null) {
                    handler.removeCallbacks(seekHideTask!!)
                }
                seeking = true
            }

            override fun onProgressChanged(seekableView: SeekableView, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress runs from 0 to 2000. The label shows duration * progress / 2000, so
                    // progress 1000 on a duration of 240 shows 120.
                    currentTimeText?.text = DeviceUtils.formatSeconds(
                        PlayingService.player.duration * progress / 2000
                    )
                }
            }

            override fun onStopTrackingTouch(seekableView: SeekableView) {
                if (seeking) {
                    // The seek is applied only on release, not on every move.
                    PlayingService.player.setPositionWithFade(seekableView.progress)
                    // Keeps seeking true for 700 ms more, so the progress loop does not snap the
                    // bar back before the player reports the new position.
                    if (seekHideTask == null) {
                        seekHideTask = Runnable { seeking = false }
                    } else {
                        handler.removeCallbacks(seekHideTask!!)
                    }
                    handler.postDelayed(seekHideTask!!, 700)
                }
            }
        }
    }

    /**
     * Used when there is no seek bar or time text. It updates the clock every hideDelay (2500 ms)
     * until interrupted. An interrupt during sleep also ends the loop.
     */
    private fun createClockLoop(): Runnable {
        return object : Runnable {
            override fun run() {
                while (!Thread.interrupted()) {
                    runOnUiThread { updateClock() }
                    try {
                        Thread.sleep(hideDelay)
                    } catch (e: InterruptedException) {
                        break
                    }

                }
            }
        }
    }

    /**
     * Updates the seek progress every shortDelay (300 ms) and the clock about every hideDelay. The
     * countdown starts at 0, so the first tick updates the clock. It is then set to 2500 and drops
     * by 300 after each sleep, so it reaches ≤0 after nine ticks, about every 2700 ms.
     */
    private fun createProgressLoop(): Runnable {
        return object : Runnable {

            // Time left until the clock is refreshed again
            private var clockCountdown = 0L
            override fun run() {
                while (!Thread.interrupted()) {
                    runOnUiThread {
                        if (clockCountdown <= 0) {
                            clockCountdown = LockScreenActivity.hideDelay
                            updateClock()
                        }
                        updateSeekProgress()
                    }
                    try {
                        Thread.sleep(LockScreenActivity.shortDelay)
                    } catch (e: InterruptedException) {
                        return
                    }

                    clockCountdown -= LockScreenActivity.shortDelay
                }
            }
        }
    }

    /**
     * The equalizer button shows whether the equalizer is on.
     */
    private fun bindEqualizer() {
        // The equalizer is treated as on when the preference has never been set.
        equalizerButton?.isActivated = App.preferences.getBoolean("equalizer", true)
    }

    private fun initTranslateViews() {
        semiTranslateViews = ArrayList()
        complTranslateViews = ArrayList()
        collectViews(R.attr.lockscreenSemiTranslateRes, semiTranslateViews)
        collectViews(R.attr.lockscreenComplTranslateRes, complTranslateViews)
    }

    /**
     * Duration in ms grows as less distance remains. Nothing left, or a zero full distance, gives
     * 450. For distRemaining 50 and fullDist 200, the ratio is 1 - 0.25 = 0.75, and 0.75 * 400 +
     * 50 = 350. The whole distance left gives 50.
     */
    private fun calcSnapDuration(distRemaining: Int, fullDist: Int): Int {
        if (fullDist == 0 || distRemaining == 0) {
            return 450
        }
        val distRatio = 1f - Math.abs(distRemaining.toFloat()) / Math.abs(fullDist.toFloat())
        val distance = Math.abs(distRatio * 400f)
        return distance.toInt() + 50
    }

    /**
     * Resolves a theme attribute to an array of view ids and adds each one found in the current
     * layout. Ids missing from the layout are skipped.
     */
    private fun collectViews(attributeId: Int, target: MutableList<View>) {
        for (id in ResourceUtils.resolveResourceIdArray(attributeId, this)!!) {
            val v = findViewById<View>(id)
            if (v != null) {
                target.add(v)
            }
        }
    }

    private fun setupViews(savedInstanceState: Bundle?) {
        if (backgroundImage != null) {
            backgroundImage!!.scaleType = ImageView.ScaleType.CENTER_CROP
            backgroundImage!!.setSaveEnabled(false)
            backgroundImage!!.isSaveFromParentEnabled
        }
        seekBar?.run {
            // Matches the 2000-step scale used by the seek callbacks, updateTimeLabels and
            // updateSeekProgress.
            maxProgress = 2000
            setSeekableViewCallbacks(createSeekCallbacks())
        }
        totalTimeText?.text = DeviceUtils.formatSeconds(PlayingService.player.duration)
        nextButton?.setOnClickListener(this)
        previousButton?.setOnClickListener(this)
        playButton?.setOnClickListener(this)
        playButton?.isSelected = PlayingService.isPlaying
        shuffleButton?.setOnClickListener(this)
        loopButton?.setOnClickListener(this)
        equalizerButton?.setOnClickListener(this)
        lockButton?.isClickable = false
        // lockButton must be bound here. Only the non-null assertion guards this, unlike the other
        // views.
        touchTargets = ArrayList()
        touchTargets!!.add(lockButton!!)
        val progressLayout = findViewById<View>(R.id.textProgressLayout)
        if (progressLayout != null) {
            progressLayout.isClickable = false
            touchTargets!!.add(progressLayout)
        }
        val gestureListener = SwipeGestureListener()
        gestureDetector = GestureDetector(this, gestureListener)
        // Long-press is off, so a held finger still gets scroll events for the drag.
        gestureDetector!!.setIsLongpressEnabled(false)
        val root = findViewById<View>(R.id.root)
        root.setOnTouchListener(this)
        root.setPadding(0, 0, 0, ResourceUtils.getDimenPixelSizeOrDefault("navigation_bar_height", 50) / 2)
        // Takes the height once, at the first layout, then removes itself. Later layout changes do
        // not change screenHeight.
        root.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
                oldRight: Int, oldBottom: Int
            ) {
                screenHeight = root.height / 6
                root.removeOnLayoutChangeListener(this)
            }
        })

        keyHandler = VolumeKeyHandler(keyListener, this)
        val seeker = findViewById<View>(R.id.seekVolume) as? SeekableView
        if (seeker != null) {
            showcaseHelper = VolumeSeekController(
                window.decorView,
                this,
                seeker
            )
        }

        bindEqualizer()
        initTranslateViews()
        // Asks for a fresh colour calculation only on a first create when no theme colour is set
        // yet.
        AbsMainActivity.updateColors(savedInstanceState == null && AbsMainActivity.themeColor == 0, this)
    }

    /**
     * Shows the given cover, or a placeholder when it has no bitmap, and takes over that reference
     * as coverImageRef. The old reference is closed directly or handed to setImageWithFade
     * together with the new drawable. Every path ends by choosing a tint: the track colour for a
     * placeholder, or pendingTint for a cover.
     */
    private fun setImageBackground(image: CloseableReference<CloseableImage>?) {
        val oldImage = coverImageRef
        coverImageRef = image
        val realImg = image?.getBitmap()
        AppLogger.warn("setImageBackground image = $image, bitmap = $realImg")
        try {
            if (realImg == null) {
                val previousIndex = backgroundIndex

                // With no theme drawables the background id is 0. Otherwise the track index,
                // wrapped to the array size, picks one.
                backgroundIndex = if (backgroundColors == null || backgroundColors!!.isEmpty())
                    0
                else
                    backgroundColors!![AbsMainActivity.wrapIndex(PlayingService.indexTrack, backgroundColors!!.size)]

                coverImage?.alpha = coverAlpha
                coverImage?.setImageResource(placeholderRes)
                // Fades only when the placeholder drawable changes. On the same drawable the old
                // cover is just cleared and released.
                if (previousIndex != backgroundIndex) {
                    backgroundImage!!.setImageWithFade(
                        ResourceUtils.getDrawableCompat(backgroundIndex, this)!!,
                        oldImage
                    )
                } else {
                    // A cover bitmap still on screen is taken off the view before its reference
                    // is released.
                    if (oldImage?.getBitmap() != null) {
                        backgroundImage!!.setImageDrawable(null)
                    }
                    oldImage?.close()
                }
                applyTint(null)
            } else {
                backgroundIndex = 0
                // The same bitmap is already on screen, so only the extra old reference is closed
                // and the view is left as it is.
                if (realImg === oldImage?.getBitmap()) {
                    oldImage!!.close()
                    return
                }
                backgroundImage!!.setImageWithFade(BitmapDrawable(resources, realImg), oldImage)
                coverImage?.alpha = 1f
                coverImage?.setImageBitmap(realImg)
                applyTint(pendingTint)
            }
        } catch (e: OutOfMemoryError) {
            AppLogger.logException(e)
        }

    }

    private fun updateLoopIcon(repeat: Loop) {
        val loop = loopButton ?: return

        // The theme's own icon stands for loop off, and the tint is removed from it. Other modes,
        // or no theme icon, use the shared playback-fragment icons.
        if (defaultLoopIcon != null && repeat === Loop.No) {
            loop.setImageDrawable(defaultLoopIcon)
            if (coverTintEnabled) {
                loop.colorFilter = null
            }
        } else {
            PlaybackFragment.setLoopImage(loop, repeat, coverTintEnabled, tintFilter)
        }
    }

    private fun loadCover(audio: AbsAudio) {
        if (backgroundImage == null) {
            return
        }
        // Cancels the request for the previous track, so a late result does not replace the new
        // cover.
        coverDataSource?.close()
        Async.applySchedulers(audio.getCoverUrl())
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(Consumer { url ->
                if (url.isPlaceholder()) {
                    AppLogger.warn("lockscreenImage: emptyCoverUrl")
                    setImageBackground(null)
                    return@Consumer
                }
                // The size is set to the smaller side of the background view, as a square. This
                // keeps the decoded bitmap near display size.
                val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(
                        ResizeOptions.forSquareSize(
                            Math.min(
                                backgroundImage!!.width,
                                backgroundImage!!.height
                            )
                        )
                    )

                if (blurRadius != 0) {
                    builder.setPostprocessor(object : IterativeBoxBlurPostProcessor(blurRadius) {
                        override fun getPostprocessorCacheKey(): CacheKey? {
                            return null
                        }
                    })
                }
                coverDataSource = Fresco.getImagePipeline().fetchDecodedImage(builder.build(), null)
                coverDataSource!!.subscribe(object :
                    BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                        AppLogger.warn("lockscreenImage: onFailureImpl")
                        // Results arrive on a pool thread. View changes are posted to the main
                        // thread through the handler.
                        handler.post { setImageBackground(null) }
                    }

                    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                        if (dataSource.isFinished) {
                            val ref = dataSource.result
                            // Only the average colour is computed on the worker thread. It is
                            // stored before the post, so setImageBackground sees it when it
                            // applies the tint.
                            if (AbsMainActivity.isAverageColor && (coverTintEnabled || seekBar != null)) {
                                val src = ref?.getBitmap()
                                src?.let { setPendingTint(AbsMainActivity.getAverageColor(src)) }
                            }
                            AppLogger.warn("lockscreenImage: onNewResultIml ref = $ref")
                            handler.post { setImageBackground(ref) }
                        }
                    }
                }, AsyncTask.THREAD_POOL_EXECUTOR)
            })
    }

    private fun isTouchOnTarget(ev: MotionEvent): Boolean {
        for (view in touchTargets!!) {
            if (isPointInView(ev, view)) {
                return true
            }
        }
        return false
    }

    /**
     * Playback buttons only start PlayingService with an action. Their look is refreshed later,
     * when the service's EventBus message comes back.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imageNext -> sendNext()
            R.id.imagePrevious -> sendPrevious()
            R.id.imagePlay -> sendServiceAction("io.landaria.player.action.play")
            R.id.imageShuffle -> sendServiceAction("io.landaria.player.action.shuffle")
            R.id.imageLoop -> sendServiceAction("io.landaria.player.action.loop")
            R.id.imageLock -> finish()
            R.id.imageEqualizer -> {
                val intent = Intent(this, EqualizerActivity::class.java)
                startActivity(intent)
            }
            else -> {
            }
        }
    }

    /**
     * Window flags are set before super.onCreate and inflation, so the window opens over the
     * keyguard and full screen with no enter animation.
     */
    @TargetApi(19)
    override fun onCreate(savedInstanceState: Bundle?) {
        val window = window
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_FULLSCREEN
                or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        )
        window.setWindowAnimations(0)

        // From API 19 the navigation bar is translucent and hidden in immersive mode. From 21 the
        // status bar is drawn transparent, and from M it can use dark icons if the theme asks for
        // it.
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            val decorView = getWindow().decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE)
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ResourceUtils.resolveBooleanAttr(
                        R.attr.lockscreenLightStatusBar,
                        this
                    )
                ) {
                    ResourceUtils.setLightStatusBar(true, this)
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        super.onCreate(savedInstanceState)

        bindPlayingService()

        // Phones are kept in portrait. Tablets may rotate.
        if (!ResourceUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The layout comes from the theme. If it cannot be set, the rest of the setup is skipped
        // and all views stay null.
        if (!setLayoutSafe(ResourceUtils.resolveAttributeResourceId(R.attr.lockscreenRes, this))) {
            return
        }
        backgroundColors = ResourceUtils.resolveResourceIdArray(
            R.attr.lockscreenBackgroundRes,
            this
        )
        coverTintEnabled = ResourceUtils.resolveBooleanAttr(
            R.attr.lockscreenCoverTintEnabled,
            this
        )
        iconTintEnabled = ResourceUtils.resolveBooleanAttr(
            R.attr.lockscreenIconTintEnabled,
            this
        )
        defaultLoopIcon = ResourceUtils.resolveDrawable(R.attr.lockscreenDefaultLoopRes, this)
        blurRadius = ResourceUtils.resolveInteger(R.attr.lockscreenBlurRadius, this)
        showColon = ResourceUtils.resolveBooleanAttr(R.attr.lockscreenShowColon, this, true)
        coverAlpha = ResourceUtils.resolveFraction(R.attr.lockscreenImageAlpha, this)
        placeholderRes =
            ResourceUtils.resolveAttributeResourceId(R.attr.lockscreenPlaceholderRes, this)
        bindViews()
        // If any core view is missing by id, every view is bound again by tag. Views with no tag
        // there, such as the cover image and seek bar, keep their id lookup.
        if (dateText == null || backgroundImage == null || titleText == null || nextButton == null ||
            previousButton == null || playButton == null || artistText == null
        ) {
            bindViewsFromDecorView()
        }
        setupViews(savedInstanceState)

        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On a secure device the screen closes once the user unlocks, so it does not stay over
            // the home screen.
            if (keyguardManager.isDeviceSecure) {
                userPresentReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        finish()
                    }
                }

                registerReceiver(
                    userPresentReceiver, IntentFilter(Intent.ACTION_USER_PRESENT)
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        userPresentReceiver?.let {
            unregisterReceiver(it)
        }
        handler.removeCallbacksAndMessages(null)
        // The service is stopped only when neither the main activity nor the service marks itself
        // as in use.
        if (!MainActivity.isAlive && !PlayingService.isActive) {
            stopService(Intent(this, PlayingService::class.java))
        }
        // Both Fresco handles are released, so the decoded cover's memory is freed with the
        // activity.
        coverDataSource?.close()

        coverImageRef?.close()
        coverImageRef = null
    }

    /**
     * Back is always consumed, so it cannot close the lock screen. Other keys go first to the
     * volume handler and then to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK &&
            !keyHandler!!.onKeyDown(keyCode, event) &&
            !super.onKeyDown(keyCode, event)) {
            return false
        }
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Registration is paired with onResume through the flag. Messages that arrive while paused
        // are not received.
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this)
            eventBusRegistered = false
        }
    }

    private fun bindViews() {
        timeHour = findViewById(R.id.textTime)
        timeMinute = findViewById(R.id.textMinute)
        artistText = findViewById(R.id.textArtist)
        titleText = findViewById(R.id.toolbarTitle)
        nextButton = findViewById(R.id.imageNext)
        previousButton = findViewById(R.id.imagePrevious)
        dateText = findViewById(R.id.textDate)
        backgroundImage = findViewById(R.id.imageBackground)
        coverImage = findViewById(R.id.coverImage)
        shuffleButton = findViewById(R.id.imageShuffle)
        equalizerButton = findViewById(R.id.imageEqualizer)
        loopButton = findViewById(R.id.imageLoop)
        lockButton = findViewById(R.id.imageLock)
        playButton = findViewById(R.id.imagePlay)
        helpText = findViewById(R.id.textHelp)

        // Optional: layouts without a seek bar get the clock-only loop.
        seekBar = findViewById<View>(R.id.seekBar) as? SeekableView
        totalTimeText = findViewById(R.id.timeTotal)
        currentTimeText = findViewById(R.id.timeCurrent)
        trackCounter = findViewById(R.id.counterText)
    }

    private fun bindViewsFromDecorView() {
        val decorView = window.decorView
        timeHour = decorView.findViewWithTag("textTime")
        timeMinute = decorView.findViewWithTag("textMinute")
        artistText = decorView.findViewWithTag("textArtist")
        titleText = decorView.findViewWithTag("toolbarTitle")
        nextButton = decorView.findViewWithTag("imageNext")
        previousButton = decorView.findViewWithTag("imagePrevious")
        dateText = decorView.findViewWithTag("textDate")
        backgroundImage = decorView.findViewWithTag("imageBackground")
        shuffleButton = decorView.findViewWithTag("imageShuffle")
        loopButton = decorView.findViewWithTag("imageLoop")
        lockButton = decorView.findViewWithTag("imageLock")
        playButton = decorView.findViewWithTag("imagePlay")
        helpText = decorView.findViewWithTag("textHelp")
    }

    /**
     * Builds a multiply filter from the given colour, or from the track's index colour when it is
     * null. The filter is applied to the seek bar and, when enabled, to the shuffle, loop and play
     * icons. Without cover tint or a seek bar the filter is not rebuilt, and the play button gets
     * whatever filter is already stored.
     */
    private fun applyTint(image: Int?) {
        if (coverTintEnabled || seekBar != null) {
            tintFilter = if (image == null) {
                ColorUtils.createMultiplyFilter(AbsMainActivity.getColorByIndex(PlayingService.indexTrack))
            } else {
                ColorUtils.createMultiplyFilter(image)
            }
            seekBar?.run {
                setColor(image ?: AbsMainActivity.getColorByIndex(PlayingService.indexTrack), tintFilter)
            }
            if (coverTintEnabled) {
                updateShuffleIcon(PlayingService.isShuffle)
                updateLoopIcon(PlayingService.loop)
            }
        }
        if (iconTintEnabled) {
            playButton?.background?.colorFilter = tintFilter
        }
    }

    private fun sendPrevious() {
        sendServiceAction("io.landaria.player.action.previous")
    }

    /**
     * Actions reach the service as a startService intent with an explicit class and the action
     * string.
     */
    private fun sendServiceAction(serviceAction: String) {
        val intent = Intent(serviceAction).setClass(this, PlayingService::class.java)
        startService(intent)
    }

    private fun sendNext() {
        sendServiceAction("io.landaria.player.action.next")
    }

    private fun updateShuffleIcon(shuffle: Boolean) {
        shuffleButton?.let { PlaybackFragment.setShuffleImage(it, shuffle, coverTintEnabled, tintFilter) }
    }

    private fun updateTrackInfo() {
        val list = PlayingService.audios
        val position = PlayingService.indexTrack
        // An index past the list end counts as no track, and the counter shows 0 of 0.
        if (list.size() > position) {
            val item = list.getItem(position)
            loadCover(item)
            artistText?.text = getArtistOrDefault(item.artist2)
            titleText?.text = item.artistName
            updateTrackCounter(position, list.size())
        } else {
            updateTrackCounter(0, 0)
        }
        playButton?.isSelected = PlayingService.isPlaying
    }

    /**
     * On a buffering message the position shows 0 again, unless the user is dragging the seek bar.
     * In that case the label follows the thumb against the new duration.
     */
    private fun updateTimeLabels() {
        if (!seeking) {
            currentTimeText?.text = DeviceUtils.formatSeconds(0)
            seekBar?.progress = 0
        } else if (seekBar != null && currentTimeText != null) {
            currentTimeText!!.text = DeviceUtils.formatSeconds(
                PlayingService.player.duration * seekBar!!.progress / 2000
            )
        }
        totalTimeText?.text = DeviceUtils.formatSeconds(PlayingService.player.duration)
    }

    /**
     * Alpha depends on the dragOffset field, not on offset. With screenHeight 300, fading starts
     * at 210, and a dragOffset of 255 gives 1 - 45 / 90 = 0.5 alpha.
     */
    private fun applyTranslation(offset: Int) {
        val complOffset = offset / 2
        for (v in complTranslateViews) {
            v.translationY = complOffset.toFloat()
        }
        val alphaStart = 7 * screenHeight / 10
        var alphaRatio = 1f
        if (dragOffset > alphaStart) {
            val ratioDist = dragOffset - alphaStart
            alphaRatio = 1f - ratioDist.toFloat() / (screenHeight - alphaStart).toFloat()
        }
        for (v in semiTranslateViews) {
            v.translationY = offset.toFloat()
            v.alpha = alphaRatio
        }
    }

    /**
     * Player messages from EventBus, received only while resumed. Each action refreshes the
     * matching part of the screen.
     */
    @Subscribe
    fun onReceiveMessage(event: BundleBuilder) {
        when (event.message) {
            "io.landaria.player.action.loop" -> refreshLoop()
            "io.landaria.player.action.TrackChanged" -> refreshTrack()
            "io.landaria.player.action.shuffle" -> refreshShuffle()
            "io.landaria.player.action.reload_image" -> refreshCover()
            "io.landaria.player.action.play" -> onPlayChanged(
                event.bundle.getBoolean("hide_notif", false)
            )
            "io.landaria.player.action.TrackBuffered" -> updateTimeLabels()

            "io.landaria.player.action.SHOW_CASE_FINISHED" -> if (!App.preferences.getBoolean("lockscreen", false)) {
                finish()
            }

            "android.media.VOLUME_CHANGED_ACTION" -> refreshShowcase()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this)
            eventBusRegistered = true
        }
    }

    /**
     * Each start refreshes the clock thread, the track details, the button states and the date.
     * These may have changed while the screen was hidden.
     */
    override fun onStart() {
        super.onStart()
        AppLogger.warn("onStartLockscreen called! startCalled = $startCalled")
        if (startCalled) {
            restartAnimations()
        } else {
            startCalled = true
        }
        startClockThread()
        updateTrackInfo()
        playButton?.isSelected = PlayingService.isPlaying

        refreshShuffle()
        refreshLoop()
        // The date is formatted in the app's chosen language, not the system locale.
        dateText?.text =
            SimpleDateFormat("EEE, dd MMM yyyy", Locale(PrefFragment.getLanguageCode())).format(Date())

        showcaseHelper?.refreshProgress()
        updateCounterText()
    }

    private fun updateTrackCounter(position: Int, size: Int) {
        trackCounter?.run {
            // Shows a one-based position. For position 2 of 10 it shows 3, the "of" string, then
            // 10. An empty list shows 0 and 0.
            text = (if (size == 0) 0 else position + 1).toString() + " " + getString(R.string.of) + " " + size
        }
    }

    private fun updateCounterText() {
        trackCounter ?: return
        val size = PlayingService.audios.size()
        updateTrackCounter(PlayingService.indexTrack, size)
    }

    /**
     * Interrupting the loop makes its sleep throw, which ends the thread. The field is cleared so
     * the next onStart makes a new one.
     */
    override fun onStop() {
        super.onStop()
        stopClockThread()
    }

    /**
     * Every touch on the root goes to the gesture detector first. The up event then either springs
     * a partial drag back or treats a tap on a target as a hint. It always returns true, so the
     * root keeps getting the rest of the gesture.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector!!.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pressedOnTarget = isTouchOnTarget(event)
            MotionEvent.ACTION_UP -> {
                // A drag let go before reaching screenHeight springs back instead of finishing.
                if (!swiping && dragOffset != 0) {
                    animateSnapBack()
                } else if (pressedOnTarget && !swiping && isTouchOnTarget(event)) {
                    if (helpText != null) {
                        helpShown = true
                        handler.removeCallbacks(hideHelpTask)
                        helpText!!.visibility = View.VISIBLE
                        handler.postDelayed(hideHelpTask, 3000)
                    }
                    // A tap on the lock hints at swiping by lifting the views half way
                    dragOffset = screenHeight / 2
                    val animator = ValueAnimator.ofInt(0, dragOffset)
                    val duration = calcSnapDuration(0, dragOffset) / 2
                    animator.duration = duration.toLong()
                    animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            val offset = animation.animatedValue as Int
                            dragOffset = offset
                            applyTranslation(-dragOffset)
                        }
                    })

                    animator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            animateSnapBack()
                        }

                        override fun onAnimationStart(animation: Animator) {
                            swiping = true
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    animator.start()
                }
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Bounces the views from the current lift back to 0. A lift nearer screenHeight leaves less
     * distance and so takes longer. With screenHeight 300 and dragOffset 150: 150 remains, 0.5 *
     * 400 + 50 = 250, and 100 more gives 350 ms.
     */
    private fun animateSnapBack() {
        val snapStart = -dragOffset
        val snapEnd = 0
        val animator = ValueAnimator.ofInt(snapStart, snapEnd)
        val distRemaining = screenHeight - dragOffset
        animator.duration = (calcSnapDuration(distRemaining, screenHeight) + 100).toLong()
        animator.interpolator = BounceInterpolator()

        animator.addUpdateListener { animation ->
            val offset = animation.animatedValue as Int
            dragOffset = -offset
            applyTranslation(offset)
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Clearing swiping on end lets drags start again.
                dragOffset = 0
                swiping = false
            }

            override fun onAnimationStart(animation: Animator) {
                swiping = true
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    /**
     * The hour follows the system 24-hour setting. In 12-hour mode 0 shows as 12. Both parts get a
     * leading zero, so 9:05 shows as 09 and 05. With no separate minute view the whole time goes
     * in the hour view.
     */
    fun updateClock() {
        calendar.timeInMillis = System.currentTimeMillis()
        val hour = if (DateFormat.is24HourFormat(this)) calendar.get(Calendar.HOUR_OF_DAY)
            else calendar.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        var hourString = hour.toString()
        if (hour < 10) {
            hourString = "0$hourString"
        }
        val minute = calendar.get(Calendar.MINUTE)
        var minuteString = minute.toString()
        if (minute < 10) {
            minuteString = "0$minuteString"
        }

        if (timeMinute == null) {
            timeHour?.text = hourString + (if (showColon) ":" else "") + minuteString
        } else {
            timeHour?.text = hourString
            timeMinute?.text = (if (showColon) ": " else "") + minuteString
        }
    }

    private fun startClockThread() {
        if (clockThread == null) {
            // The clock-only loop is used only when there is no seek bar and no current-time text.
            val runnable = if (seekBar == null && currentTimeText == null)
                createClockLoop()
            else
                createProgressLoop()

            clockThread = Thread(runnable)
            clockThread!!.start()
        }
    }

    private fun stopClockThread() {
        if (clockThread != null) {
            clockThread!!.interrupt()
            clockThread = null
        }
    }

    /**
     * Maps the position to the 0–2000 scale. A position of 60 on a duration of 240 gives 500, and
     * a zero duration gives 0. It does nothing while the user is seeking.
     */
    private fun updateSeekProgress() {
        if (seeking) {
            return
        }
        val duration = PlayingService.player.duration
        val position = PlayingService.player.position
        val progress = if (duration == 0) 0 else 2000 * position / duration
        seekBar?.progress = progress
        currentTimeText?.text = DeviceUtils.formatSeconds(position)
    }

    fun setPendingTint(pendingTint: Int?) {
        this.pendingTint = pendingTint
    }

    companion object {

        val showcaseKey = "showcase_lockscreen1"

        val hideDelay = 2500L
        val shortDelay = 300L

        /**
         * The touch point must lie strictly inside the box made from the view's left, its global
         * visible top and its measured size. Points on the edge do not count.
         */
        private fun isPointInView(event: MotionEvent, view: View): Boolean {
            val origX = event.x
            val origY = event.y
            val x = view.left
            val y = getViewTop(view)
            val width = view.measuredWidth
            val height = view.measuredHeight

            return origX > x && origX < x + width && origY > y && origY < y + height
        }

        fun getViewTop(v: View): Int {
            val r = Rect()
            v.getGlobalVisibleRect(r)
            return r.top
        }
    }

    fun getBlurRadius(): Int {
        return blurRadius
    }

    fun getCoverDataSource(): DataSource<CloseableReference<CloseableImage>>? {
        return coverDataSource
    }

    fun setCoverDataSource(coverDataSource: DataSource<CloseableReference<CloseableImage>>?
    ) {
        this.coverDataSource = coverDataSource
    }

    fun getResetNextTask(): Runnable {
        return resetNextTask
    }

    fun getResetPreviousTask(): Runnable {
        return resetPreviousTask
    }

    fun refreshShuffle() {
        updateShuffleIcon(PlayingService.isShuffle)
    }

    /**
     * Turns drags into the lift gesture and horizontal flings into track skips. Both thresholds
     * are 1.5 times the system values, so small movements do not trigger them.
     */
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        private val pagingSlop = (ViewConfiguration.get(this@LockScreenActivity).scaledPagingTouchSlop * 1.5f).toInt()
        private val minFlingVelocity = (ViewConfiguration.get(this@LockScreenActivity)
            .scaledMinimumFlingVelocity * 1.5f).toInt()

        /**
         * Returning true on down lets the detector report later scroll and fling events.
         */
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        // Dragging up lifts the views; reaching screenHeight closes the lock screen
        override fun onScroll(
            e1: MotionEvent?, e2: MotionEvent,
            distanceX: Float, distanceY: Float
        ): Boolean {
            if (swiping) {
                return false
            }
            // A purely sideways move leaves the lift unchanged.
            if (distanceY == 0f) {
                return false
            }

            val wasZero = dragOffset == 0

            // distanceY is positive when the finger moves up, so an upward drag raises dragOffset.
            dragOffset += distanceY.toInt()

            val belowStart = dragOffset <= 0

            if (belowStart) {
                dragOffset = 0
            }

            // A downward drag that starts from rest is not consumed.
            if (belowStart && wasZero) {
                return false
            }

            // A drag hides the tap hint at once instead of waiting for its timer.
            if (helpShown) {
                handler.removeCallbacks(hideHelpTask)
                hideHelpTask.run()
            }

            applyTranslation(-dragOffset)

            if (dragOffset >= screenHeight) {
                finish()
            }

            return true
        }

        override fun onFling(
            e1: MotionEvent?, e2: MotionEvent,
            velocityX: Float, velocityY: Float
        ): Boolean {
            e1 ?: return false
            val deltaY = e1.y - e2.y
            val deltaX = e1.x - e2.x
            val absDeltaX = Math.abs(deltaX)
            val absDeltaY = Math.abs(deltaY)
            val absVelocityX = Math.abs(velocityX)
            val absVelocityY = Math.abs(velocityY)

            // deltaX is start minus end, so a positive value is a leftward fling and goes to the
            // next track. The horizontal distance must be more than twice the vertical one.
            if (deltaX > pagingSlop &&
                absVelocityX > minFlingVelocity &&
                deltaX > absDeltaY * 2
            ) {
                sendNext()
                handler.removeCallbacks(resetNextTask)
                nextButton!!.isPressed = true
                handler.postDelayed(resetNextTask, 200)
                return true
            } else if (absDeltaX > pagingSlop &&
                absVelocityX > minFlingVelocity &&
                absDeltaX > absDeltaY * 2
            ) {
                sendPrevious()
                handler.removeCallbacks(resetPreviousTask)
                previousButton!!.isPressed = true
                handler.postDelayed(resetPreviousTask, 200)
                return true
            }

            return false
        }
    }

    fun refreshCover() {
        val list = PlayingService.audios
        val position = PlayingService.indexTrack
        if (list.size() > position) {
            loadCover(list.getItem(position))
        }
        playButton!!.isSelected = PlayingService.isPlaying
    }

    fun refreshLoop() {
        updateLoopIcon(PlayingService.loop)
    }

    fun refreshTrack() {
        updateTrackInfo()
    }

    fun refreshShowcase() {
        showcaseHelper?.refreshProgress()
    }

    /**
     * True comes from the hide_notif flag and closes the lock screen. Otherwise only the play
     * button's selected state follows the service.
     */
    fun onPlayChanged(justPause: Boolean) {
        if (justPause) {
            finish()
        } else {
            playButton!!.isSelected = PlayingService.isPlaying
        }
    }
}
