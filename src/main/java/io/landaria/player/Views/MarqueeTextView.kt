/*
 * Shows a row of child TextViews as one line of text that scrolls sideways when it is wider than
 * the view. On attach, and after any watched text changes, it applies anchor visibility, measures
 * the visible TextViews and records two copies of their text, separated by a gap, into a Picture.
 * onDraw clips to the text size and draws that Picture shifted left by the Marquee's offset.
 * Marquee is a small state machine stepped by Choreographer frame callbacks: prepare moves idle to
 * waiting, start moves waiting to scrolling, and stop returns to idle.
 */
package io.landaria.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Picture
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.landaria.player.R
import java.lang.ref.WeakReference

class MarqueeTextView : ViewGroup {

    private var textWidth: Float = 0f
    private var textHeight: Float = 0f
    private var maxAscent: Float = 0f
    /**
     * Blank space between the two recorded copies of the text, a third of textWidth.
     */
    private var gap: Float = 0f
    /**
     * True when the view is narrower than textWidth, so the text must scroll.
     */
    private var running: Boolean = false
    private lateinit var picture: Picture
    private lateinit var marquee: Marquee
    /**
     * Speed in pixels per second before density scaling, and the pause in milliseconds, used when
     * no attributes are given.
     */
    private val defaultSpeed = 30
    private val defaultDelay = 1200
    private val textWatcher = TextChangeListener()

    constructor(context: Context) : super(context) {
        this.initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.initAttributes(context, attrs)
    }

    /**
     * Draws the visible TextViews in child order from startX, advancing by each text's width plus
     * horizontal padding, and returns the x after the last one; child positions from layout are
     * not used.
     */
    private fun drawTextViews(canvas: Canvas, startX: Float): Float {
        var x = startX
        // Baseline that centres the text vertically, e.g. textHeight 40 and maxAscent 30 give y =
        // 35.
        val y = textHeight / 2 + maxAscent / 2

        (0 until childCount).forEach { i ->
            val child = getChildAt(i)

            if (child is TextView && child.visibility == View.VISIBLE) {
                val paint = child.paint
                paint.color = child.currentTextColor

                val text = child.text.toString()
                val startXi = x + child.paddingLeft

                canvas.drawText(text, startXi, y, paint)

                x += paint.measureText(text) + child.paddingLeft + child.paddingRight
            }
        }
        return x
    }

    /**
     * Works like View.resolveSize but takes a float: size 250.7 with AT_MOST 200 gives 200,
     * EXACTLY gives the spec size, and UNSPECIFIED truncates to 250.
     */
    private fun resolveSize(size: Float, spec: Int): Int {
        val mode = MeasureSpec.getMode(spec)
        val specSize = MeasureSpec.getSize(spec)

        return when (mode) {
            MeasureSpec.AT_MOST -> Math.min(size.toInt(), specSize)
            MeasureSpec.EXACTLY -> specSize
            else -> size.toInt()
        }
    }

    /**
     * textHeight and maxAscent are not reset here, so they keep the largest values seen since
     * construction, while textWidth is summed afresh.
     */
    private fun calculateTextSize() {
        textWidth = 0f

        (0 until childCount).forEach { i ->
            val child = getChildAt(i)

            if (child is TextView && child.getVisibility() == View.VISIBLE) {
                val paint = child.paint

                val fontMetrics = paint.fontMetrics
                val text = child.text.toString()

                textWidth += paint.measureText(text) + child.paddingLeft + child.paddingRight
                textHeight = Math.max(textHeight, fontMetrics.bottom - fontMetrics.top)
                maxAscent = Math.max(maxAscent, -fontMetrics.ascent)
            }
        }

        // For example, a textWidth of 300 gives a gap of 100, so the recorded Picture is 700 wide.
        gap = textWidth / 3
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // Canvas.drawPicture is not supported on hardware-accelerated canvases before API 23, so
        // older devices draw this view in a software layer.
        if (Build.VERSION.SDK_INT < 23) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // ViewGroups skip onDraw by default; clearing the flag lets onDraw paint the recorded
        // Picture.
        setWillNotDraw(false)

        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.MarqueeTextView).apply {
                try {
                    // Attributes are read by position in the MarqueeTextView styleable: the first
                    // is the speed, the second the delay.
                    val speed = getInteger(0, defaultSpeed)
                    val delay = getInteger(1, defaultDelay)

                    marquee = Marquee(this@MarqueeTextView, speed, delay.toLong())
                } finally {
                    recycle()
                }
            }
        } else {
            marquee = Marquee(this, defaultSpeed, defaultDelay.toLong())
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return super.generateDefaultLayoutParams() as LayoutParams
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    /**
     * Sets each child's visibility from its anchor; callers run it before calculateTextSize so
     * that hidden children are not measured.
     */
    private fun applyChildLayoutParams() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val layoutParams = getChildAt(i).layoutParams as LayoutParams

            layoutParams.applyAnchorVisibility(this, child)
        }
    }

    /**
     * The second copy starts at textWidth + gap, so after scrolling exactly that far it sits where
     * the first copy began and the loop looks seamless.
     */
    private fun recordPicture() {
        picture = Picture()
        val recordingCanvas = picture.beginRecording(textWidth.toInt() * 2 + gap.toInt(), textHeight.toInt())
        drawTextViews(recordingCanvas, 0f)
        drawTextViews(recordingCanvas, textWidth + gap)
        picture.endRecording()
    }

    private fun prepareMarquee() {
        marquee.prepare()
    }

    private fun startMarquee() {
        // Allows three passes, each scrolling textWidth + gap pixels.
        marquee.start(3, textWidth + gap)
    }

    private fun stopMarquee() {
        marquee.stop()
        running = false
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (hasWindowFocus) {
            // Recomputes whether the text overflows before arming and starting the marquee; start
            // does nothing unless prepare left it waiting.
            running = measuredWidth < textWidth
            prepareMarquee()
            startMarquee()
        } else {
            stopMarquee()
        }
    }

    /**
     * Only children that are visible at attach time get the watcher; the text size and Picture are
     * built here because onMeasure and onDraw depend on them.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (0 until childCount)
                .map { getChildAt(it) }
                .filterIsInstance<TextView>()
                .filter { it.visibility == View.VISIBLE }
                .forEach { it.addTextChangedListener(textWatcher) }

        applyChildLayoutParams()
        calculateTextSize()
        recordPicture()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Do nothing, the children are recorded to the picture and drawn in onDraw
    }

    override fun onDraw(canvas: Canvas) {
        canvas.run {
            // When the text fits, this clip hides the second recorded copy.
            clipRect(0f, 0f, textWidth, textHeight)
            // A waiting marquee is started here once onMeasure has prepared it, a scrolling one
            // shifts the Picture left, and an idle one means the passes ended, so running is
            // cleared.
            if (running) {
                if (marquee.isWaiting()) {
                    startMarquee()
                } else if (marquee.isScrolling()) {
                    translate(-marquee.offset, 0f)
                } else if (marquee.isIdle()) {
                    stopMarquee()
                }
            }
            drawPicture(picture)
        }
    }


    /**
     * The width comes from the text width; if the spec forces it narrower, the marquee is prepared
     * so that the next onDraw can start it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(textWidth, widthMeasureSpec)
        val willRun = width < textWidth

        if (willRun) {
            prepareMarquee()
        }

        running = willRun
        val height = resolveSize(textHeight, heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    /**
     * Children are never positioned, because they are drawn only through the Picture.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    class LayoutParams(context: Context, attrs: AttributeSet) : ViewGroup.LayoutParams(context, attrs) {

        /**
         * -1 means no anchor was given.
         */
        private var anchorId: Int = -1

        init {

            context.obtainStyledAttributes(attrs, R.styleable.MarqueeTextView_Layout).apply {
                try {
                    anchorId = getResourceId(0, -1)
                } finally {
                    recycle()
                }
            }
        }

        /**
         * With an anchor TextView the child copies its visibility if the text is non-blank and
         * becomes GONE if it is blank; any other anchor view passes on its own visibility, and a
         * missing anchor leaves the child unchanged.
         */
        fun applyAnchorVisibility(parent: MarqueeTextView, child: View) {
            if (anchorId != -1) {
                val anchor = parent.findViewById<View>(anchorId)

                if (anchor != null) {
                    child.visibility = (anchor as? TextView)?.run {
                        val text = this.text
                        if (!text.isNullOrBlank()) visibility
                        else View.GONE
                    } ?: anchor.visibility
                }
            }
        }
    }

    private inner class TextChangeListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Stops any scrolling, rebuilds sizes and the Picture, then requests layout so onMeasure
         * decides again whether to scroll.
         */
        override fun afterTextChanged(s: Editable?) {
            if (!marquee.isIdle()) {
                marquee.stop()
            }

            applyChildLayoutParams()
            calculateTextSize()
            recordPicture()
            requestLayout()
        }

    }

    /**
     * Scrolls the owning view horizontally, driven by Choreographer frame callbacks.
     */
    class Marquee(view: MarqueeTextView, pixelsPerSecond: Int, private val delayMillis: Long) {

        private val stateIdle: Byte = 0x0
        private val stateScrolling: Byte = 0x1
        private val stateWaiting: Byte = 0x2
        /**
         * Nanoseconds per second; Choreographer frame times are in nanoseconds, so elapsedTime /
         * speed is in seconds.
         */
        private val speed = 1e9.toFloat()

        private var state: Byte = stateIdle
        var offset: Float = 0f
            private set
        private var maxOffset: Float = 0f
        /**
         * Pixels per second scaled by screen density, e.g. 30 at density 2.0 gives 60 px/s.
         */
        private var distance = pixelsPerSecond * view.resources.displayMetrics.density
        private var repeatCount: Int = 0
        private lateinit var choreographer: Choreographer
        /**
         * A weak reference keeps the Marquee from holding the view in memory; once the view is
         * collected, advance does nothing.
         */
        private val viewRef = WeakReference(view)
        /**
         * Zero marks the first frame of a pass, which adds no step.
         */
        private var lastFrameTime = 0L

        private val stepCallback by lazy {
            Choreographer.FrameCallback { advance(it) }
        }

        /**
         * Runs at the start of each pass and after each pause at maxOffset: it jumps back to 0
         * and, while repeats remain, uses one and begins advancing; at zero repeats the offset
         * stays 0 and no further frames are posted.
         */
        private val restartCallback by lazy {
            Choreographer.FrameCallback {
                if (state == stateScrolling) {
                    offset = 0.0f

                    if (repeatCount > 0) {
                        lastFrameTime = 0
                        repeatCount--

                        advance(it)
                    }
                }
            }
        }

        private fun advance(frameTime: Long) {
            if (state == stateScrolling) {
                val view = viewRef.get()
                if (view != null) {
                    val elapsedTime: Long = if (lastFrameTime != 0L) frameTime - lastFrameTime else 0L
                    lastFrameTime = frameTime

                    // For example, 16,666,667 ns at 60 px/s gives a step of about 1 pixel.
                    val step = elapsedTime / speed * distance
                    offset += step

                    // Clamps at maxOffset and pauses delayMillis before restartCallback jumps
                    // back; otherwise the next frame is requested.
                    if (offset > maxOffset) {
                        offset = maxOffset
                        choreographer.postFrameCallbackDelayed(restartCallback, delayMillis)
                    } else {
                        choreographer.postFrameCallback(stepCallback)
                    }

                    view.invalidate()
                }
            }
        }

        /**
         * Acts only from waiting and with a non-zero limit; the first pass also consumes a repeat,
         * so a limit of 3 gives three passes.
         */
        fun start(repeatLimit: Int, maxOffset: Float) {
            if (repeatLimit == 0 || state != stateWaiting)
                return

            state = stateScrolling
            repeatCount = repeatLimit
            offset = 0.0f
            this.maxOffset = maxOffset
            choreographer.postFrameCallback(restartCallback)
        }

        /**
         * Acts only from idle, and takes the Choreographer of the calling thread, which start and
         * stop use, so prepare must run first.
         */
        fun prepare() {
            if (state != stateIdle)
                return

            state = stateWaiting

            choreographer = Choreographer.getInstance()
        }

        fun isScrolling(): Boolean = state == stateScrolling

        fun isWaiting(): Boolean = state == stateWaiting

        fun isIdle(): Boolean = state == stateIdle

        /**
         * Acts only while scrolling and while the view still exists; removes both pending
         * callbacks so no frame runs after the reset.
         */
        fun stop() {
            if (state != stateScrolling)
                return

            val view = viewRef.get()
            if (view != null) {
                state = stateIdle

                choreographer.removeFrameCallback(restartCallback)
                choreographer.removeFrameCallback(stepCallback)

                offset = 0.0f
                view.invalidate()
            }
        }
    }
}
