/*
 * Draws an audio waveform as a row of bars and lets the user seek by touching it. Level data comes
 * from a second BASS stream on the playing file (the vis channel). A single background thread
 * samples that stream and posts the levels back to the main thread, where an appear animation
 * scales them in. In scroll mode the waveform spans 1.5 screen widths and slides under a fixed
 * centre point: `setProgress` starts a `CountDownTimer` whose ticks let `onDraw` advance the
 * scroll position. Otherwise the bars fill the view and a touch at x maps straight to progress.
 * Bars left of the playhead use the playing colour, and later bars switch between a buffered
 * palette and `secondaryColor` at `secondaryProgress`.
 */
package io.landaria.player.Views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import com.un4seen.bass.BASS
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.NamedThreadFactory
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils
import java.util.Arrays
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A `SeekableView` that reports seeks through `SeekCallbacks` and receives progress, max progress
 * and secondary (buffered) progress from outside; it also handles its own gestures.
 */
class LandariaWave(context: Context, attrs: AttributeSet
) : View(context, attrs), GestureDetector.OnGestureListener, SeekableView {

    /**
     * Tick period, in milliseconds, of the move timer started by `startMoveOnDraw`; each tick
     * triggers one redraw step.
     */
    val ANIM_UPDATE_INTERVAL = 35L

    /**
     * On each `ON_START` of the hosting activity, clears `progressInitialized` so that the next
     * positive `setProgress` snaps the scroll position to the playhead instead of keeping a stale
     * offset.
     */
    val lifecycleObserver by lazy {
        GenericLifecycleObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                progressInitialized = false
            }
        }
    }

    /**
     * One height per bar, in the units returned by the BASS level read; `onDraw` reads a local
     * copy so a swap from the load callback cannot change the array mid-draw.
     */
    private var levels = arrayOf<Float>()
        set(value) {
            field = value
        }

    /**
     * True between `ACTION_DOWN` and `ACTION_UP`/`ACTION_CANCEL`; while set, the auto-move timer
     * is not started and reaching the end during a fling does not report a stop.
     */
    var inTouchMode = false

    /**
     * Pixels per level unit, set by `updateBarScale` so that a bar of `maxHeight` fills the height
     * between the paddings.
     */
    private var decreasedRatio = 1f
    /**
     * Based on the screen width, not the view width, so the playhead sits at the screen centre
     * when the view spans the screen.
     */
    private val halfWidth = ResourceUtils.getScreenWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) / 2
    /**
     * Full scroll range in pixels, 1.5 screen widths; scroll position 0 is the start of the track
     * and `maxScrollDistance` is its end.
     */
    private val maxScrollDistance = (ResourceUtils.getScreenWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) * 1.5).toInt()
    private var colorRatio = 1f
    private var appearAnimator = ValueAnimator()
    private var scrollAnimator = ValueAnimator()
    /**
     * Multiplies every bar height; the appear animation moves it between 0.1 and 1, the disappear
     * animation between 1 and 0.05.
     */
    private var appearanceRatio = 1f
    private var firstLayout = true
    /**
     * Number of bars, recomputed in `onMeasure`; the 300 only applies until the first measure.
     */
    private var levelsCount = 300
    /**
     * Reused by every level read on the loader thread; it has room for two values and
     * `getLevelsFromChannel` keeps the larger.
     */
    private val levelBuffer = FloatArray(2)
    /**
     * Placeholder level used before real data arrives; with `maxHeight` at 20, placeholder bars
     * are 1/20 of full height.
     */
    val DATA_EMPTY_VAL = 1f
    val loadDataOnlineRunnable = Runnable {
        loadData()
        waitingToLoadDataOnline = false
    }
    /**
     * Horizontal offset subtracted from each bar's x; in fixed mode `onDraw` pins it to
     * `halfWidth`, which cancels the centre shift so bar 0 starts at x = 0.
     */
    private var scrollPosition = halfWidth.toFloat()
    /**
     * Scroll position at the end of the last drag, fling or snap; drags in scroll mode are
     * measured from it.
     */
    private var lastScrollPosition = scrollPosition
    private var gap = 0
    private var centerGap = 0f
    private var barWidth = 0
    /**
     * Selects the bar shape in `drawBar`: 0 draws upward bars only, 1 draws downward bars only,
     * and 2 draws both halves around `centerGap`.
     */
    private var progressDefault = 0
    /**
     * Share of the bar height above the centre line (`rationUp`) and below it (`rationDown`), as
     * read from attributes.
     */
    private var rationUp = 0f
    private var rationDown = 0f
    private var primaryColor = 0
    private var secondaryColor = 0
    private var secondaryProgress = 0
    private var progress = 0
    private var maxProgress = 0
    /**
     * Largest level in the loaded data, used as the reference height in `updateBarScale`; 20 while
     * only placeholder bars are shown.
     */
    private var maxHeight = 0f
    private var primaryPaint = Paint()
    private var secondaryPaint = Paint()
    private var adjustColors = false
    private var scrollMode = false
    private var color = 0
    private var touchStartX = 0f
    /**
     * Drift, 10 dp in pixels, between the drawn scroll position and the one implied by a new
     * progress value beyond which `setProgress` snaps.
     */
    val MAX_DIFF_PROGRESS = ResourceUtils.dpToPxInt(10)
    /**
     * Set by each move-timer tick and consumed by the next `onDraw`, which advances the scroll by
     * the time elapsed since `moveOnDrawLastTime`.
     */
    var moveOnDraw = false
    var moveOnDrawDuration = 0L
    var moveOnDrawLastTime = 0L
    var moveOnDrawWholePath = 0f
    /**
     * The audio whose levels are currently shown; null means no levels are loaded for the playing
     * track, which makes the load paths run again.
     */
    private var currentAudio_: AbsAudio? = null
    private var callbacks_: SeekableView.SeekCallbacks? = null
    /**
     * True while the current appear animation grows the bars (mode 1), false while it shrinks them
     * (mode 0).
     */
    var animAppearOrDissapear = false
    private var moveTimer: CountDownTimer? = null
    /**
     * Set by `setProgress` in scroll mode once progress is positive; it allows `startMoveOnDraw`
     * to run on later progress updates and is cleared on touch and on a track change.
     */
    private var moveOnDrawPending = false
    /**
     * Until set, the appear animator's updates do not change `appearanceRatio`, so bars keep their
     * last scale.
     */
    private var trackBuffered = false
    private lateinit var gestureDetector: GestureDetectorCompat
    private var progressInitialized = false
    private var pressTimer: CountDownTimer? = null
    private var pendingLoad = false
    /**
     * The latest queued or running `LoadDataThread`; a finished load applies its result only if it
     * is still this value, and `loadVisualization` does nothing while it is non-null.
     */
    private var loadTask: Runnable? = null
    var waitingToLoadDataOnline = false

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.LandariaWave, 0, 0)

        // Attributes are read by index within R.styleable.LandariaWave, so the indices must follow
        // that array's order.
        try {
            gap = a.getDimension(4, 3f).toInt()
            centerGap = a.getDimension(10, 0f)
            barWidth = a.getDimension(3, 2f).toInt()
            progressDefault = a.getInteger(8, 0)
            rationUp = a.getFloat(1, 0f)
            rationDown = a.getFloat(0, 0f)
            primaryColor = a.getColor(2, Color.TRANSPARENT)
            secondaryColor = a.getColor(5, Color.TRANSPARENT)
            colorRatio = a.getFloat(9, 1f)
            adjustColors = a.getBoolean(6, false)
            scrollMode = a.getBoolean(7, false)
        } finally {
            a.recycle()
        }

        // Placeholder bars are created later, in `onMeasure`, once the bar count is known.
        levels = arrayOf()
        maxHeight = 20f

        initAnimators()
        // Linear timing, so `appearanceRatio` changes evenly over the animation.
        appearAnimator.interpolator = LinearInterpolator()
    }

    /**
     * Divides by the number of pixels in one millimetre on this display, so a velocity in px/s
     * becomes mm/s.
     */
    private fun pxToUnits(px: Float) = px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, context.resources.displayMetrics)

    /**
     * Goes through `scrollAnimator`, whose update listener clamps the position, recomputes
     * progress and reports it as a user seek on each frame.
     */
    private fun animateScroll(fromPosition: Int, toPosition: Int) {
        scrollAnimator.setIntValues(fromPosition, toPosition)
        scrollAnimator.start()
    }

    /**
     * Only configures the animator; callers must call `start()` themselves. Mode 1 grows bars from
     * 0.1 to 1, any other mode shrinks them from 1 to 0.05.
     */
    private fun startAppearAnimation(duration: Long, mode: Int) {
        appearAnimator.cancel()
        animAppearOrDissapear = mode == 1
        if (animAppearOrDissapear) {
            appearAnimator.setFloatValues(0.1f, 1f)
        } else {
            appearAnimator.setFloatValues(1f, 0.05f)
        }
        // The listener removes itself on end, so repeated calls never stack listeners. After a
        // shrink with no audio loaded it flattens the bars to 20 and rewinds the scroll position.
        appearAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                if (mode == 0 && currentAudio_ == null) {
                    if (appearanceRatio < 0.1f) {
                        resetLevels(20f)
                    }
                }
                appearAnimator.removeListener(this)
            }
        })
        appearAnimator.duration = duration
    }

    /**
     * The bar's left edge is `halfWidth + shift - scrollPosition`. For example, with `halfWidth`
     * 540 and `scrollPosition` 540, a bar at shift 90 starts at x = 90. Heights scale by
     * `decreasedRatio` and `appearanceRatio`.
     */
    private fun drawBar(canvas: Canvas, level: Float, shift: Int, width: Int) {
        when (progressDefault) {
            // Upward bar: the bottom is fixed at the centre line (`maxHeight * rationUp` below the
            // top padding), and the top rises by the level.
            0 -> canvas.drawRect(Rect(halfWidth + shift - scrollPosition.toInt(),
                    (paddingTop + (maxHeight - level * appearanceRatio) * rationUp * decreasedRatio).toInt(),
                    halfWidth + shift + width - scrollPosition.toInt(),
                    (paddingTop + maxHeight * rationUp * decreasedRatio).toInt()),
                    primaryPaint)
            // Downward bar hanging from the top padding.
            1 -> canvas.drawRect(Rect(halfWidth + shift - scrollPosition.toInt(), paddingTop,
                    halfWidth + shift + width - scrollPosition.toInt(),
                    (paddingTop + level * rationDown * decreasedRatio * appearanceRatio).toInt()),
                    secondaryPaint)
            // Mirrored bar: the upper half in `primaryPaint` ends at the centre line, and the
            // lower half in `secondaryPaint` starts `centerGap` pixels below it.
            2 -> {
                // draw top part
                canvas.drawRect(Rect(halfWidth + shift - scrollPosition.toInt(),
                        (paddingTop + (maxHeight - appearanceRatio * level) * rationUp * decreasedRatio).toInt(),
                        halfWidth + shift + width - scrollPosition.toInt(),
                        (paddingTop + maxHeight * rationUp * decreasedRatio).toInt()),
                        primaryPaint)

                // draw bottom part with secondary color
                canvas.drawRect(Rect(halfWidth + shift - scrollPosition.toInt(),
                        (paddingTop + maxHeight * rationUp * decreasedRatio + centerGap).toInt(),
                        halfWidth + shift + width - scrollPosition.toInt(),
                        (paddingTop + centerGap + (maxHeight * rationUp + level * rationDown * appearanceRatio) * decreasedRatio).toInt()),
                        secondaryPaint)
            }
        }
    }

    /**
     * Caps the position at the buffered point when `secondaryProgress` is set. With `maxProgress`
     * 2000, a range of 1620 and secondary 1000, position 1500 maps to progress 1851, which is over
     * 1000, so the position becomes 1000*1620/2000 = 810 in integer math.
     */
    fun setScrollPosition(position: Float, fromUser: Boolean) {
        if (secondaryProgress != 0 && (maxProgress * position / maxScrollDistance).toInt() > secondaryProgress) {
            scrollPosition = (secondaryProgress * maxScrollDistance / maxProgress).toFloat()
            // A user-driven animation that hits the buffered limit is stopped so it does not keep
            // pushing against it.
            if (fromUser) {
                scrollAnimator.cancel()
            }
        } else {
            scrollPosition = position
        }
    }

    /**
     * Fills every level with the value and rewinds progress and scroll to 0; `maxHeight` returns
     * to 20, so the bar scale matches placeholder data.
     */
    private fun resetLevels(value: Float) {
        Arrays.fill(levels, value)
        maxHeight = 20f
        progress = 0
        scrollPosition = 0f
        lastScrollPosition = 0f
        updateBarScale()
        invalidate()
    }

    /**
     * Each frame of a fling scroll clamps the position, recomputes progress and reports it as a
     * user change. `callbacks_` must be set before any fling runs.
     */
    private fun initAnimators() {
        scrollAnimator.addUpdateListener {
            setScrollPosition((it.animatedValue as Int).toFloat(), true)
            updateScrollPosition()
            callbacks_!!.onProgressChanged(this, progress, true)
            invalidate()
        }
        // When a fling ends, the final position becomes the base for the next drag, and the stop
        // is reported unless a finger is down; in that case `ACTION_UP` reports it.
        scrollAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                lastScrollPosition = scrollPosition
                if (!inTouchMode) {
                    callbacks_?.onStopTrackingTouch(this@LandariaWave)
                }
            }
        })
    }

    /**
     * With `adjustColors` on, scales R, G and B by `colorRatio` and caps each at 255, keeping
     * alpha. For example, ratio 1.2 turns red 220 into 264, which is capped to 255, and green 100
     * into 120.
     */
    fun tintColor(c: Int): Int {
        if (adjustColors) {
            val a = Color.alpha(c)
            var red = Math.round(Color.red(c) * colorRatio)
            var green = Math.round(Color.green(c) * colorRatio)
            var blue = Math.round(Color.blue(c) * colorRatio)
            red = Math.min(red, 255)
            green = Math.min(green, 255)
            blue = Math.min(blue, 255)
            return Color.argb(a, red, green, blue)
        }

        return c
    }

    /**
     * Drops pending loads, timers and the scroll animation and rewinds to the start. Clearing
     * `loadTask` makes any in-flight load discard its result.
     */
    fun onTrackChanged() {
        AppLogger.debug("wave: onTrackChanged")

        cancelLoad()

        moveOnDrawPending = false

        moveTimer?.cancel()
        moveTimer = null
        scrollAnimator.cancel()

        // Any result posted by a running load no longer matches and is dropped.
        loadTask = null

        progress = 0
        scrollPosition = 0f
        lastScrollPosition = 0f
        invalidate()

        // если звучит другой
        if (currentAudio_ != PlayingService.currentAudio) {
            // Forgetting the shown audio lets `loadVisualization` and `onTrackBuffered` load again
            // for the new track.
            currentAudio_ = null
            // если видимый на экране - то показываем анимацию
            if (appearanceRatio > 0.1f
                    && (!appearAnimator.isRunning || animAppearOrDissapear)) {
                startAppearAnimation(200L, 0)
                appearAnimator.start()
            }
        }
    }

    /**
     * Called when no levels are shown yet; loading with `onlyChan` lets the loader create the vis
     * channel if the player has none.
     */
    fun onTrackPrepared() {
        if (currentAudio_ == null) {
            trackBuffered = true
            loadData(true)
        }
    }

    /**
     * Loads levels for a new track when it plays from a file, then syncs the playhead to the
     * player. Progress is set on a 0–2000 scale: a position ratio of 0.25 gives progress 500 and
     * scroll 0.25 * 1620 = 405.
     */
    fun onTrackBuffered(isVisible: Boolean = false) {

        AppLogger.debug("wave: onTrackBuffered")

        cancelLoad()

        trackBuffered = true

        if (currentAudio_ != PlayingService.currentAudio) {
            currentAudio_ = null
            // Levels are loaded only when the audio is played from a file, not streamed.
            if (isPlayedFromFile()) {
                loadData(isVisible)
            }
        }
        progress = (PlayingService.player.positionRatio * 2000).toInt()
        scrollPosition = maxScrollDistance * PlayingService.player.positionRatio
        invalidate()
    }

    /**
     * Computes the pixels per level unit from the layout height. With height 120, paddings 10 and
     * 10, `maxHeight` 20 and both ratios 0.5 in mode 2, `maxHalf` is 20, so `decreasedRatio` is
     * 100/20 = 5 and a bar of level 20 is 50 px tall per half.
     */
    fun updateBarScale() {
        val maxHalf = when (progressDefault) {
            0 -> maxHeight * rationUp
            1 -> maxHeight * rationDown
            2 -> maxHeight * (rationDown + rationUp)
            else -> 0f
        }

        // Uses `layoutParams.height`, not the measured height, so the layout must declare a
        // height.
        decreasedRatio = (layoutParams.height - paddingTop - paddingBottom) / maxHalf
    }

    /**
     * The levels are read from a second stream on the same file, so a streamed track has none.
     */
    private fun isPlayedFromFile() = PlayingService.player.channel?.source?.isStreaming == false

    /**
     * Removes the posted online-load runnable, if any, and clears its flag.
     */
    fun cancelLoad() {
        waitingToLoadDataOnline = false
        removeCallbacks(loadDataOnlineRunnable)
    }

    override fun getProgress(): Int {
        return progress
    }

    /**
     * Returns 0 when there is no channel or it has no vis channel; `loadVisualization` treats 0 as
     * a missing vis channel.
     */
    fun getVisChan(): Int {
        val chan = PlayingService.player.channel
        return chan?.visChan ?: 0
    }

    /**
     * The observer is only registered when the context is a `FragmentActivity`.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (context as? androidx.fragment.app.FragmentActivity)?.lifecycle?.addObserver(lifecycleObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Clearing `loadTask` makes any load finishing after detach discard its levels.
        loadTask = null

        moveTimer?.cancel()
        moveTimer = null
        pressTimer?.cancel()
        scrollAnimator.cancel()
        // `end()` jumps to the final value rather than stopping midway, so a detached view keeps a
        // settled scale.
        if (appearAnimator.isRunning) {
            appearAnimator.end()
        }

        (context as? androidx.fragment.app.FragmentActivity)?.lifecycle?.removeObserver(lifecycleObserver)
    }

    /**
     * If a fling is running, restarts the 50 ms press timer; if the finger stays down that long,
     * the timer cancels the fling.
     */
    override fun onDown(e: MotionEvent): Boolean {
        if (scrollAnimator.isRunning) {
            pressTimer?.cancel()
            pressTimer?.start()
        }
        return true
    }

    /**
     * First advances the auto-scroll if a timer tick is pending, then draws bars in three passes:
     * fully played bars, the bar split at the playhead, and the rest, coloured by buffered state.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val levels_ = this.levels

        if (moveOnDraw && progress != 0) {
            moveOnDraw = false

            val curTime = System.currentTimeMillis()
            val delta = curTime - moveOnDrawLastTime
            moveOnDrawLastTime = curTime

            // Moves a share of the remaining path equal to the elapsed share of the duration. With
            // path 810, duration 135000 ms and delta 35 ms, it moves 810 * 35 / 135000 = 0.21 px.
            val scrollDelta = moveOnDrawWholePath / (moveOnDrawDuration / delta.toFloat())
            setScrollPosition(scrollPosition + scrollDelta, false)
            // Reaching either end stops the timer, so no further ticks are scheduled.
            if (scrollPosition <= 0) {
                scrollPosition = 0f
                moveTimer?.cancel()
                moveTimer = null
            }
            if (scrollPosition > maxScrollDistance) {
                scrollPosition = maxScrollDistance.toFloat()
                moveTimer?.cancel()
                moveTimer = null
            }
            lastScrollPosition = scrollPosition
        }

        val lenLevels_ = levels_.size
        val narrowLevelsCount = lenLevels_
        // The playhead as a fractional bar index. With progress 501, 300 bars and max 2000, it is
        // 75.15: bars 0–74 are played, and 15% of bar 75 is drawn in the played colour.
        val transformedProgress = progress * narrowLevelsCount / maxProgress.toFloat()
        var startWithPartialWidth = transformedProgress.toInt()
        val startPartWidth = transformedProgress - startWithPartialWidth
        // Played bars use the plain colour, with the tinted variant for the lower half.
        primaryPaint.color = color
        secondaryPaint.color = tintColor(color)

        // In fixed mode this cancels the `halfWidth` shift in `drawBar`, so bars are laid out from
        // x = 0.
        if (!scrollMode) {
            scrollPosition = halfWidth.toFloat()
        }

        for (i in 0 until startWithPartialWidth) {
            val shift = i * (barWidth + gap)

            if (lenLevels_ > i) {
                // Skips bars whose left edge is more than one slot off the left side or beyond
                // twice `halfWidth`.
                if (shift + halfWidth - scrollPosition >= -(barWidth + gap) && shift + halfWidth - scrollPosition <= halfWidth * 2) {
                    val level = levels_[i]
                    drawBar(canvas, level, shift, barWidth)
                }
            }
        }
        // Only runs when the playhead falls inside the level array; at or past the end, the first
        // loop has drawn every bar.
        if (startWithPartialWidth <= lenLevels_ - 1 && startWithPartialWidth >= 0) {
            // start partial
            var colorIsSecondary: Boolean? = null
            // Buffered progress as a fractional bar index, compared with each bar index to choose
            // its palette.
            val transformedSecondaryProgress = secondaryProgress * narrowLevelsCount / maxProgress.toFloat()

            // Sets the paints for an unplayed bar: the buffered palette (`primaryColor`, or a
            // darkened blend of `color` with `secondaryColor` when it is transparent), or
            // `secondaryColor` past the buffered point. `colorIsSecondary` is true once the
            // buffered palette is set and false for the other, so repeated bars skip resetting the
            // paints.
            val applyColor: (Int) -> Unit = applyColor@{ levelIndex ->
                if (transformedSecondaryProgress > levelIndex) {
                    if (colorIsSecondary == true) return@applyColor

                    if (primaryColor != Color.TRANSPARENT) {
                        primaryPaint.color = primaryColor
                        secondaryPaint.color = tintColor(primaryColor)
                    } else {
                        primaryPaint.color = ColorUtils.blendColors(ColorUtils.multiplyColor(color, 0.25f), secondaryColor, 0.7f)
                        secondaryPaint.color = ColorUtils.blendColors(ColorUtils.multiplyColor(tintColor(color), 0.25f), secondaryColor, 0.7f)
                    }
                    colorIsSecondary = true
                } else {
                    if (colorIsSecondary == false) return@applyColor
                    primaryPaint.color = secondaryColor
                    secondaryPaint.color = tintColor(secondaryColor)
                    colorIsSecondary = false
                }
            }

            // `beginX` starts at the split bar's slot; `endX` is where its played share ends.
            var beginX = startWithPartialWidth * (barWidth + gap)
            val endX = beginX + (barWidth * startPartWidth).toInt()

            // The played share keeps the played-colour paints set at the top of `onDraw`.
            if (beginX + halfWidth - scrollPosition >= -(barWidth + gap)
                    && beginX + halfWidth - scrollPosition <= halfWidth * 2) {
                drawBar(canvas, levels_[startWithPartialWidth], beginX, (barWidth * startPartWidth).toInt())
            }

            if (endX + halfWidth - scrollPosition >= -(barWidth + gap)
                    && endX + halfWidth - scrollPosition <= halfWidth * 2) {

                // The paints switch only after the played share is drawn, so the rest of the bar
                // uses the unplayed palette.
                applyColor(startWithPartialWidth)
                val level = levels_[startWithPartialWidth]
                drawBar(canvas, level, endX, (barWidth - (barWidth * startPartWidth).toInt()))
            }

            // Advances past the unplayed share and the gap, to the next slot.
            beginX = endX + barWidth - (barWidth * startPartWidth).toInt()

            beginX += gap
            // end partial
            startWithPartialWidth++

            if (startWithPartialWidth <= lenLevels_ - 1) {
                // all else
                for (i in startWithPartialWidth..lenLevels_ - 1) {
                    if (beginX + halfWidth - scrollPosition >= -(barWidth + gap) && beginX + halfWidth - scrollPosition <= halfWidth * 2) {
                        applyColor(i)
                        drawBar(canvas, levels_[i], beginX, barWidth)
                    }
                    beginX += barWidth + gap
                }
            }
        }
    }

    /**
     * In scroll mode, starts an animated scroll whose distance and duration depend on fling speed
     * in mm/s. A fling while one is already running only tightens the deceleration and changes the
     * duration. It returns false so the event is not consumed.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (scrollMode) {
            if (scrollAnimator.isRunning) {
                scrollAnimator.interpolator = DecelerateInterpolator(3f)
            } else {
                scrollAnimator.interpolator = DecelerateInterpolator(1.5f)
            }
            val pxVelocityX = pxToUnits(velocityX)
            // The first matching range wins, so boundary values such as 100 use the earlier row.
            // Speeds below 25 mm/s give no movement.
            val scrollAmountDuration = when (Math.abs(pxVelocityX).toInt()) {
                in 25..100 -> 0.01f to 1000L
                in 100..200 -> 0.05f to 900L
                in 200..300 -> 0.1f to 1000L
                in 300..400 -> 0.2f to 1100L
                in 400..500 -> 0.3f to 1100L
                in 500..600 -> 0.4f to 1100L
                in 600..700 -> 0.5f to 1100L
                in 700..800 -> 0.8f to 1100L
                in 800..900 -> 0.9f to 1100L
                in 900..10000 -> 1f to 1300L
                else -> 0f to 500L
            }

            // A leftward fling (negative velocity) moves forward in the track. For example, -150
            // mm/s gives 0.05 * -1 * 1620 = -81, so the target is `scrollPosition` + 81.
            val diff = (scrollAmountDuration.first * Math.signum(pxVelocityX) * maxScrollDistance).toInt()
            scrollAnimator.duration = scrollAmountDuration.second

            if (!scrollAnimator.isRunning) {
                animateScroll(scrollPosition.toInt(), (scrollPosition - diff).toInt())
            }
        }

        return false
    }

    /**
     * One-time setup on the first layout. `gestureDetector` is created here, so touch events must
     * not arrive before it runs. The appear listener is also added here, so animations started
     * earlier do not change the scale.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (firstLayout) {
            firstLayout = false

            // A 50 ms one-shot; `onDown` restarts it, and when it finishes it stops any running
            // fling.
            pressTimer = object : CountDownTimer(50L, 50L) {
                override fun onFinish() {
                    scrollAnimator.cancel()
                    pendingLoad = true
                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }

            gestureDetector = GestureDetectorCompat(context, this)

            appearAnimator.addUpdateListener {
                if (trackBuffered) {
                    appearanceRatio = it.animatedValue as Float
                    invalidate()
                }
            }

            AppLogger.debug("wave: onLayoutFirstTime call")
            // Tries to load levels right away when the view first appears.
            loadVisualization(true)
        }
    }

    override fun onLongPress(e: MotionEvent) {

    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Fixed mode fits as many bar slots as the view width allows; scroll mode fits them in the
        // scroll range. With a width of 1080, bar 6 and gap 3, that is 120 bars, or 1620/9 = 180
        // in scroll mode. A zero bar width gives no bars.
        levelsCount = if (barWidth == 0) {
            0
        } else if (!scrollMode) {
            measuredWidth / (barWidth + gap)
        } else {
            maxScrollDistance / (gap + barWidth)
        }

        // Placeholders are created only when there is no data, so remeasuring never discards
        // loaded levels.
        if (levels.isEmpty()) {
            levels = Array(levelsCount) { DATA_EMPTY_VAL }
        }

        updateBarScale()
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    /**
     * Every event first goes to the gesture detector for fling and press handling. All events are
     * consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)

        if (scrollMode) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    inTouchMode = true
                    moveTimer?.cancel()
                    moveTimer = null
                    parent.requestDisallowInterceptTouchEvent(true)
                    touchStartX = event.rawX
                    moveOnDrawPending = false
                    callbacks_?.onStartTrackingTouch(this)
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Dragging left advances: the finger's travel from `touchStartX` is added to
                    // the position saved at the last release.
                    scrollPosition = lastScrollPosition + (touchStartX - event.rawX).toInt()
                    updateScrollPosition()
                    callbacks_?.onProgressChanged(this, progress, true)
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    inTouchMode = false
                    // If a fling started from this gesture is still running, its end listener
                    // saves the position and reports the stop instead.
                    if (!scrollAnimator.isRunning) {
                        lastScrollPosition = scrollPosition
                        parent.requestDisallowInterceptTouchEvent(false)
                        callbacks_?.onStopTrackingTouch(this)
                    }
                    return true
                }
            }
            return true
        } else {
            // Maps x to progress over the full bar row. With 120 slots of 9 px (1080 px), x = 270
            // gives 0.25 * 2000 = 500. The result is clamped to 0..`maxProgress` and to
            // `secondaryProgress` when that is non-zero.
            val clampAndSeek = {
                progress = (event.x / ((barWidth + gap) * levels.size) * maxProgress).toInt()
                if (progress < 0) {
                    progress = 0
                }
                if (progress > maxProgress) {
                    progress = maxProgress
                }
                if (progress >= this.secondaryProgress && this.secondaryProgress != 0) {
                    progress = this.secondaryProgress
                }
                callbacks_?.onProgressChanged(this, progress, true)
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    inTouchMode = true
                    parent.requestDisallowInterceptTouchEvent(true)
                    callbacks_?.onStartTrackingTouch(this)
                    clampAndSeek()
                    invalidate()

                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    clampAndSeek()
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    lastScrollPosition = scrollPosition
                    parent.requestDisallowInterceptTouchEvent(false)
                    callbacks_?.onStopTrackingTouch(this)
                    inTouchMode = false
                    return true
                }
            }
        }

        return true
    }

    /**
     * Clamps the scroll position to the range, derives progress from it and holds both at the
     * buffered limit. A fling that reaches the end is cancelled and reported as a seek to
     * `maxProgress` with a stop.
     */
    private fun updateScrollPosition() {
        if (scrollPosition <= 0) {
            scrollPosition = 0f
        }
        if (scrollPosition >= maxScrollDistance) {
            scrollPosition = maxScrollDistance.toFloat()
            if (!inTouchMode) {
                if (scrollAnimator.isRunning) {
                    scrollAnimator.cancel()
                    progress = maxProgress
                    callbacks_!!.onProgressChanged(this, progress, true)
                    callbacks_!!.onStopTrackingTouch(this)
                }
            }
        }
        // For example, scroll 405 of 1620 with max 2000 gives progress 500.
        progress = (scrollPosition * maxProgress / maxScrollDistance).toInt()

        // The position is recomputed from the capped progress so drawing and reported progress
        // agree.
        if (progress >= secondaryProgress && secondaryProgress != 0) {
            progress = secondaryProgress
            scrollPosition = progress.toFloat() / maxProgress * maxScrollDistance
        }
    }

    override fun setColor(color: Int, colorFilter: ColorFilter?) {
        this.color = color
    }

    override fun setFaded(value: Boolean) {

    }

    override fun getMaxProgress() = maxProgress

    override fun setMaxProgress(maxProgress: Int) {
        this.maxProgress = maxProgress
    }

    /**
     * External progress update, such as playback. It snaps the scroll position on the first
     * positive value after init or `ON_START`, or when the drift exceeds `MAX_DIFF_PROGRESS` while
     * no appear animation runs. It then starts or stops the auto-move timer depending on play
     * state.
     */
    override fun setProgress(progress: Int) {
        this.progress = progress
        // The scroll position this progress implies; for example, 500 of 2000 gives 405 with a
        // range of 1620.
        val lastScrollPositionNotNormalized = progress.toFloat() / maxProgress * maxScrollDistance
        val isFarFromScrollPosition = {
            Math.abs(scrollPosition - lastScrollPositionNotNormalized) > MAX_DIFF_PROGRESS
        }
        val needUpdatePosition =
                if (!progressInitialized && progress > 0 || isFarFromScrollPosition() && !appearAnimator.isRunning) {
                    moveTimer?.cancel()
                    moveTimer = null
                    scrollPosition = progress.toFloat() / maxProgress * maxScrollDistance
                    lastScrollPosition = scrollPosition
                    progressInitialized = true
                    invalidate()
                    true
                } else {
                    false
                }
        // Marks scroll mode as ready for auto-move once playback has moved past 0.
        if (progress > 0 && scrollMode) {
            moveOnDrawPending = true
        }
        // The timer is not restarted during a fling or drag, or while one is already running.
        if (!PlayingService.isPlaying) {
            moveTimer?.cancel()
            moveTimer = null
        } else if (moveTimer == null && moveOnDrawPending && !scrollAnimator.isRunning && !inTouchMode) {
            startMoveOnDraw()
        }
        // In fixed mode each update redraws to move the playhead, unless the snap above already
        // invalidated.
        if (!scrollMode && !needUpdatePosition) {
            invalidate()
        }
    }

    /**
     * Scrolls smoothly to the end over the remaining play time. The size is read as seconds and
     * the remainder is scaled by `getBand21Speed()`. For a size of 180, progress 500/2000 and
     * speed 1, that gives 180000 * 0.75 = 135000 ms.
     */
    private fun startMoveOnDraw() {
        if (maxScrollDistance <= scrollPosition) {
            return
        }

        val audio = PlayingService.currentAudio
        val duration = audio?.size?.toDouble() ?: 0.0
        val rationP = progress.toDouble()
        val volume = maxProgress.toDouble()
        val real_duration = duration * 1000.0 * (1.0 - rationP / volume) / EqualizerFragment.getBand21Speed()

        moveOnDrawDuration = (real_duration).toLong()

        // минимум 1 интервал обновления
        if (moveOnDrawDuration > ANIM_UPDATE_INTERVAL * 2) {
            // The remaining distance to the end; `onDraw` covers it in proportion to elapsed time.
            moveOnDrawWholePath = maxScrollDistance - scrollPosition
            moveOnDrawLastTime = System.currentTimeMillis()
            moveTimer?.cancel()
            // Each 35 ms tick only requests a draw; the actual step happens in `onDraw`.
            moveTimer = object : CountDownTimer(moveOnDrawDuration, ANIM_UPDATE_INTERVAL) {
                override fun onFinish() {
                    moveTimer = null
                }

                override fun onTick(l: Long) {
                    moveOnDraw = true
                    invalidate()
                }
            }
            moveTimer?.start()
        }
    }

    /**
     * In scroll mode during playback, the timer-driven redraws already pick up the new value.
     */
    override fun setSecondaryProgress(secondaryProgress: Int) {
        this.secondaryProgress = secondaryProgress
        if (!scrollMode || !PlayingService.isPlaying) {
            invalidate()
        }
    }

    override fun setSeekableViewCallbacks(callbacks: SeekableView.SeekCallbacks?) {
        callbacks_ = callbacks
    }

    /**
     * Starts a load when a track plays from a file, no load is pending, and the service is active.
     * On the visible path, with no levels shown, it either asks the service to reload the track
     * when there is no vis channel or, if playing, runs `onTrackBuffered`. Otherwise it resets and
     * loads for a track that differs from the shown one.
     */
    fun loadVisualization(isVisible: Boolean = false) {
        val currentAudio = PlayingService.currentAudio

        if (currentAudio == null || !PlayingService.isActive || loadTask != null || !isPlayedFromFile()) return

        if (isVisible) {

            if (currentAudio_ != null) return

            if (getVisChan() == 0) {
                val reloadTrackIntent = Intent(App.instance, PlayingService::class.java)
                reloadTrackIntent.action = "io.landaria.player.action.reload_track"
                App.instance.startService(reloadTrackIntent)
            } else {
                if (PlayingService.isPlaying)
                    onTrackBuffered()
            }

        } else {
            if (currentAudio == currentAudio_) return

            onTrackChanged()

            // Passing true makes the loader create the vis channel if needed.
            onTrackBuffered(true)
        }
    }

    /**
     * Replaces any queued loads with this one. Because the executor has a single thread, at most
     * one load runs while the newest waits. `loadTask` tracks the newest, so older running loads
     * discard their results.
     */
    private fun loadData(onlyChan: Boolean = false) {
        cancelLoad()

        // удаляем все предыдущие незапущенные задания
        loadExecutor.queue.removeAll { it is LoadDataThread }

        loadTask = LoadDataThread(onlyChan)
        loadExecutor.execute(loadTask)
    }

    /**
     * Samples `levelsReq` evenly spaced positions on the vis channel, each over a window of up to
     * 1 second. It runs on the loader thread and moves the vis channel's position.
     */
    fun getLevelsFromChannel(levelsReq: Int, visChannel: Int, track: AbsAudio): Array<Float> {
        val readLevel: (Float) -> Float = { sampleLength ->
            BASS.BASS_ChannelGetLevelEx(visChannel, levelBuffer, sampleLength, 5)
            levelBuffer.max()!!
        }
        val setPosition: (Long) -> Unit = { position ->
            BASS.BASS_ChannelSetPosition(visChannel, position, BASS.BASS_POS_BYTE)
        }

        // For a `LocalAudioCue`, sampling covers the size in seconds from `timeStart`; otherwise
        // it covers the whole channel.
        val start = (track as? LocalAudioCue)?.timeStart ?: 0
        val finish = (track as? LocalAudioCue)?.timeEnd ?: 0
        // Spacing is the byte span divided by `levelsReq + 1`, in Long division. For example,
        // 10,000,000 bytes and 300 levels give 33222 bytes.
        val duration = track.size

        // define length that track in single audioByte
        // we have length of one levels array, that divided between track duration
        val channelShiftBytes = (if (start == 0 && finish == 0) {
            BASS.BASS_ChannelGetLength(visChannel, BASS.BASS_POS_BYTE)
        } else {
            BASS.BASS_ChannelSeconds2Bytes(visChannel, duration.toDouble())
        }) / (levelsReq + 1)

        // define length that track in seconds
        val shiftSeconds = Math.min(1f, BASS.BASS_ChannelBytes2Seconds(visChannel, channelShiftBytes).toFloat())

        AppLogger.debug("wave: channelShiftBytes = $channelShiftBytes, shiftSeconds = $shiftSeconds, levelsReq = $levelsReq")

        // The read window is the spacing in seconds, capped at 1 second, so windows do not
        // overlap.
        val levels = FloatArray(levelsReq)

        // define start position, if first track part is not started from beginning
        var startPosition = if (start == 0) {
            0L
        } else {
            BASS.BASS_ChannelSeconds2Bytes(visChannel, start.toDouble())
        }

        // Each sample seeks to its byte position and then reads the level over the window.
        setPosition(startPosition)
        levels[0] = readLevel(shiftSeconds)

        for (i in 1 until levelsReq) {
            startPosition += channelShiftBytes
            setPosition(startPosition)
            levels[i] = readLevel(shiftSeconds)
        }

        return levels.toTypedArray()
    }

    companion object {
        /**
         * Shared by every wave view: one thread and an unbounded queue, so loads from all
         * instances run one at a time in order.
         */
        val loadExecutor = ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory(),
                ThreadPoolExecutor.AbortPolicy())

    }

    /**
     * Extends `Thread` but is only run as a `Runnable` on `loadExecutor`; `loadData` uses its type
     * to find queued copies.
     */
    inner class LoadDataThread(private val onlyChan: Boolean) : Thread() {
        override fun run() {
            val chan = PlayingService.player.channel

            val audio = PlayingService.currentAudio

            var visChan = chan?.visChan ?: 0

            // With `onlyChan`, a missing vis channel is created by opening a second stream on the
            // source URL and stored on the channel for later loads.
            if (chan != null && visChan == 0) {
                if (onlyChan) {
                    if (audio != null && isPlayedFromFile()) {
                        val resolverUrl = chan.source.url

                        if (resolverUrl.isEmpty()) {
                            AppLogger.debug("wave: empty url on when create vis chan")
                            return
                        }

                        visChan = PlayingService.player.createStream(resolverUrl)

                        if (visChan == 0) {
                            AppLogger.debug("wave: error to create visChan")
                            return
                        }

                        // присваиваем новый канал визуализации
                        chan.visChan = visChan
                    }
                }
            } else if (chan == null) {
                AppLogger.debug("wave: empty chan")
                return
            }

            // Sampling needs the audio, a non-zero bar count and a vis channel; otherwise the task
            // only clears itself from `loadTask`.
            if (audio != null && levelsCount != 0 && visChan != 0) {
                val baseLine = getLevelsFromChannel(levelsCount, visChan, audio)

                AppLogger.debug("wave: onLoaded, start = ${loadTask == this}, rationUp = $rationUp, baseLine = ${baseLine.max()}, decreasedRation = $decreasedRatio, appearanceRatio = $appearanceRatio")

                // Results are applied only if this thread is still the latest task. Track changes
                // and detaching set loadTask to null or to a newer task, which discards stale
                // levels.
                // переносим в основной поток
                post {
                    if (loadTask == this@LoadDataThread) {
                        loadTask = null

                        levels = baseLine
                        // The largest sample becomes the reference height, so the loudest bar
                        // fills the view.
                        maxHeight = baseLine.max()!!
                        updateBarScale()
                        startAppearAnimation(300, 1)
                        appearAnimator.start()
                        currentAudio_ = audio
                    }
                }
            } else {
                // Clears `loadTask` without touching levels, so `loadVisualization` can try again.
                post {
                    if (loadTask == this@LoadDataThread) {
                        loadTask = null
                    }
                }
            }
        }
    }
}
