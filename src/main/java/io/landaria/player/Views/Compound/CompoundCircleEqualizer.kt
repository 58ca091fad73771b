/*
 * Combines a SeekableView, a title, a value label and a button into one equalizer control whose
 * value is a percentage from 0 to 100. The seek bar works on an integer range from 0 to
 * maxProgress, and every conversion scales by 100 / maxProgress. User drags update the label and
 * call the listener's onProgressChanged2, and releasing the bar calls onStopTracking. The button
 * either resets a selected control to zero or reports a click through onButtonClick. The selection
 * state drives fading and the theme colors that applyColors switches.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.ThemedActivity
import io.landaria.player.Fragments.equalizer.EqualizerFragment2
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.ViewPressSetter
import io.landaria.player.R
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Views.SeekableView

class CompoundCircleEqualizer : RelativeLayout {

    /**
     * Converts raw progress to a percentage: with maxProgress 1000, raw 250 becomes 25.0. Changes
     * not made by the user are ignored here, because setProgress updates the label itself.
     */
    private val seekCallbacks = object : SeekableView.SeekCallbacks {
        override fun onStartTrackingTouch(view: SeekableView) {}

        override fun onStopTrackingTouch(view: SeekableView) {
            this@CompoundCircleEqualizer.onStopTrackingTouch(view.progress * 100f / maxProgress)
        }

        override fun onProgressChanged(view: SeekableView, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                updateProgress(progress * 100f / maxProgress)
            }
        }
    }

    private var listener: Listener? = null
    /**
     * A required non-negative integer from the attributes; the constructor throws otherwise.
     */
    private val tag: Int
    private val titleView: TextView
    private val seekableView: SeekableView
    private val valueView: TextView
    private val buttonView: ImageView
    /**
     * Original text colors, kept for restoring when the control is deselected. Each is null when
     * the context isn't an EqualizerActivity or the activity's flag is off, and then applyColors
     * leaves that view untouched.
     */
    private val titleActiveColor: ColorStateList?
    private val valueActiveColor: ColorStateList?

    interface Listener {
        fun onButtonClick(equalizer: CompoundCircleEqualizer)
        fun onStopTracking(equalizer: CompoundCircleEqualizer, progress: Float)
        fun onProgressChanged2(equalizer: CompoundCircleEqualizer, progress: Float)
    }


    private fun updateProgress(progress: Float) {
        listener?.onProgressChanged2(this, progress)
        valueView.text = formatValue(progress)
    }

    /**
     * The title's saved color also decides whether the button gets the color filter, so the button
     * and title recolor together.
     */
    private fun applyColors(active: Boolean) {
        titleActiveColor?.let {
            buttonView.colorFilter = if (active) AbsMainActivity.colorFilter else null
            if (active) {
                titleView.setTextColor(AbsMainActivity.themeColor)
            } else {
                titleView.setTextColor(titleActiveColor)
            }
        }

        valueActiveColor?.let {
            if (active) {
                valueView.setTextColor(AbsMainActivity.themeColor)
            } else {
                valueView.setTextColor(valueActiveColor)
            }
        }
    }

    /**
     * Rounds the raw progress in steps of 10: with maxProgress 1000, raw values 0 to 4 count as
     * zero, which is below 0.5%.
     */
    private val isProgressZero: Boolean
        get() = Math.round(seekableView.progress / 10f) == 0


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        clipChildren = false
        clipToPadding = false

        val attributesArray = context.obtainStyledAttributes(attrs, Styleables.CompoundCircleEqualizer, 0, 0)
        tag = attributesArray.getInteger(0, -1)
        val title = attributesArray.getString(1)

        // Both a non-empty title and a tag >= 0 are required, and the exception stops
        // construction.
        if (TextUtils.isEmpty(title) || tag < 0) {
            throw IllegalArgumentException("CompoundCircleEqualizer should contains tag >= 0 and title != null")
        }

        attributesArray.recycle()

        val view = ThemedActivity.inflate(ResourceUtils.resolveAttributeResourceId(2130772299, context), this, true, context)

        titleView = view!!.findViewById(R.id.equalizer_title_pref)!!
        seekableView = view.findViewById<View>(R.id.equalizer_seek_bar) as SeekableView
        valueView = view.findViewById(R.id.textEqual)!!
        buttonView = view.findViewById(R.id.imageButton)!!

        seekableView.setOnTouchListener(ViewPressSetter(valueView))

        seekableView.setSeekableViewCallbacks(seekCallbacks)
        buttonView.setOnClickListener { onClickButton() }

        // The seek bar's range must equal maxProgress so that the percentage conversions line up.
        seekableView.maxProgress = maxProgress
        titleView.text = title

        // The current text colors are captured only when the activity flags ask for active
        // coloring.
        if (context is EqualizerActivity) {
            titleActiveColor = if (context.hasSpecialLayout) titleView.textColors else null
            valueActiveColor = if (context.isEqualizerEnabled) valueView.textColors else null
        } else {
            titleActiveColor = null
            valueActiveColor = null
            AppLogger.info("WHAT THE FUCK, WHERE IS EqualizerActivity? for getting attrButtonActiveColored")
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    val tagInt
        get() = tag

    val progress: Float
        get() = seekableView.progress * 100f / maxProgress

    /**
     * Selecting fades the seek bar, marks the title and value as selected, then switches colors.
     * The getter reads only the button.
     */
    var isButtonSelected: Boolean
        get() = buttonView.isSelected
        set(value) {
            buttonView.isSelected = value
            seekableView.setFaded(value)
            titleView.isSelected = value
            valueView.isSelected = value
            applyColors(value)
        }

    /**
     * Does nothing while the progress rounds to zero. A selected control is reset to 0 and
     * reported both as a change and as a stop; an unselected one only notifies the listener.
     */
    fun onClickButton() {
        if (isProgressZero) return
        if (isButtonSelected) {
            seekableView.progress = 0
            updateProgress(0f)
            onStopTrackingTouch(0f)
        } else {
            listener?.onButtonClick(this)
        }
    }

    fun onStopTrackingTouch(progress: Float) {
        listener?.onStopTracking(this, progress)
    }

    /**
     * The seek bar is always recolored with the theme color. The title, value and button are
     * recolored only while the control is selected.
     */
    fun setColorFilter(filter: ColorFilter?) {
        val backColor = AbsMainActivity.themeColor

        seekableView.setColor(backColor, filter)

        if (isButtonSelected) {
            applyColors(true)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        seekableView.isEnabled = enabled
        buttonView.isEnabled = enabled
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setProgress(progress: Float, notifyListener: Boolean) {
        // The percentage is converted to raw steps and truncated: 33.37 * 1000 / 100 = 333.7
        // becomes 333. The label still shows the value that was passed in.
        seekableView.progress = (progress * maxProgress / 100).toInt()
        if (!notifyListener) {
            valueView.text = formatValue(progress)
        } else {
            updateProgress(progress)
        }
    }

    companion object {
        /**
         * Shared by all instances. With 1000 raw steps the resolution is 0.1%.
         */
        private var maxProgress = 1000
        /**
         * In non-legacy mode the value shows one decimal in the default locale, except that
         * exactly 100 prints as "100". Legacy mode rounds to a whole number, so 42.5 becomes "43".
         */
        fun formatValue(progress: Float): String {
            return if (!EqualizerFragment2.isLegacyMode) {
                if (progress == 100f) "100" else String.format("%.1f", progress)
            } else {
                Math.round(progress).toString()
            }
        }
    }
}
