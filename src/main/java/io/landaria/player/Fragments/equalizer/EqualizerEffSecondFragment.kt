/*
 * Runs the second equalizer effects page: a tone slider (seek20), a speed slider (seek21), three
 * circle controls for echo, autowah and reverb (tags 22 to 24), and a flanger toggle (button25).
 * User changes go straight to PlayingService.player. Values are stored in App.preferences under
 * keys such as "equal20", "equal21", "equalF<tag>" and "btn<tag>", either here or through
 * EqualizerFragment2 when a drag ends. applyEnabledState loads the stored values into the views,
 * or shows neutral ones while disabled, and applyPreset copies a PresetData into them. Finished
 * drags, clicks and resets end with notifyHostChanged.
 */
package io.landaria.player.Fragments.equalizer

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.Helpers.ViewPressSetter
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Views.Compound.CompoundCircleEqualizer

class EqualizerEffSecondFragment : AbsEqFragment(), CompoundCircleEqualizer.Listener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * seek20 sets the pitch and seek21 the playback rate; text20 and text21 show their numeric
     * values, while textTone and textSpeed are labels recolored whenever a slider leaves its
     * centre.
     */
    lateinit var textSpeed: TextView
    lateinit var textTone: TextView
    lateinit var text20: TextView
    lateinit var text21: TextView
    lateinit var seek20: SeekBar
    lateinit var seek21: SeekBar
    /**
     * Positions 0, 1 and 2 are matched to keys 22, 23 and 24 in applyEnabledState and
     * resetPresets, so the order built in initView must follow each view's tagInt.
     */
    lateinit var seeks: MutableList<CompoundCircleEqualizer>
    lateinit var button25: View
    /**
     * Default label colors are captured once in applyEnabledState; until then updateTone and
     * updateSpeed only toggle isActivated and leave the color alone.
     */
    private var toneTextColors: ColorStateList? = null
    private var speedTextColors: ColorStateList? = null

    override val showCaseMode: ShowCaseDialog.ShowCaseMode
        get() = ShowCaseDialog.ShowCaseMode.EqualizerEff2

    override val layoutId: Int
        get() = R.layout.equalizer_effects2

    /**
     * The five controls the base class works with, in the order sliders first, then circles for
     * tags 22, 23 and 24.
     */
    override val controlViews: List<View>
        get() = listOf<View>(seek20, seek21, seeks[0], seeks[1], seeks[2])

    /**
     * Setting SeekBar progress from code reaches onProgressChanged with fromUser false, so the
     * sliders only update their display here and never touch the player. A circle's button counts
     * as on whenever its preset gain is above zero.
     */
    override fun applyPreset(data: PresetData) {
        seek20.progress = data.band20
        updateTone(data.band20)
        seek21.progress = data.band21
        updateSpeed(data.band21)
        seeks[0].setProgress(data.band22, false)
        seeks[1].setProgress(data.band23, false)
        seeks[2].setProgress(data.band24, false)
        seeks[0].isButtonSelected = data.band22 > 0f
        seeks[1].isButtonSelected = data.band23 > 0f
        seeks[2].isButtonSelected = data.band24 > 0f
        button25.isSelected = data.btn25
    }

    override fun applyEnabledState(enabled: Boolean) {
        // Captured before any recoloring, so the stored colors are the theme defaults that a
        // slider returns to at its centre.
        if (equalizerSupported && speedTextColors === null) {
            speedTextColors = textSpeed.textColors
            toneTextColors = textTone.textColors
        }

        // 100 is the neutral slider position: progressToSpeed(100) is 1.0 and updateTone(100)
        // shows 0.0.
        var savedSeekBar21 = 100
        var savedSeekBar20 = 100
        val savedEqualizers: FloatArray
        var savedButton25 = false
        if (enabled) {
            savedSeekBar21 = App.preferences.getInt("equal21", 100)
            savedSeekBar20 = App.preferences.getInt("equal20", 100)

            savedEqualizers = loadBandGains(App.preferences)
            savedButton25 = App.preferences.getBoolean("btn25", false)
        } else {
            // While disabled the circles show zero gain, but preferences are left alone, so
            // enabling again restores the saved values.
            savedEqualizers = FloatArray(seeks.size)
            savedEqualizers.fill(0f)
        }

        seek20.isEnabled = enabled
        seek21.isEnabled = enabled
        seek20.alpha = if (enabled) 1f else 0.5f
        seek21.alpha = if (enabled) 1f else 0.5f

        seek21.progress = savedSeekBar21
        seek20.progress = savedSeekBar20

        updateSpeed(savedSeekBar21)
        updateTone(savedSeekBar20)

        for (index in seeks.indices) {
            val view = seeks[index]
            view.isEnabled = enabled
            val saved = savedEqualizers[index]
            view.setProgress(saved, false)
            // The button follows the saved "btn<tag>" flag, as the player does, with any gain.
            view.isButtonSelected = enabled && loadButtonStates(App.preferences)[index]
            view.alpha = if (enabled) 1f else 0.5f
        }

        // Only ever true when enabled, because savedButton25 is read from preferences only in that
        // branch.
        button25.isSelected = savedButton25
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        seek21 = view.findViewById(R.id.equal21)!!
        seek20 = view.findViewById(R.id.equal20)!!
        // Stops the sliders from restoring their own saved progress, so their positions come only
        // from preferences or presets.
        seek20.isSaveEnabled = false
        seek21.isSaveEnabled = false
        seeks = mutableListOf(view.findViewById(R.id.seekEqual22)!!,
                view.findViewById(R.id.seekEqual23)!!,
                view.findViewById(R.id.seekEqual24)!!)
        text21 = view.findViewById(R.id.text21)!!
        text20 = view.findViewById(R.id.text20)!!
        button25 = view.findViewById(R.id.button25)!!
        button25.setOnClickListener(this)
        val resetText = view.findViewById<View>(R.id.textReset)!!
        resetText.setOnClickListener(this)
        seeks.forEach {
            it.setListener(this)
        }
        seek21.setOnSeekBarChangeListener(this)
        seek20.setOnSeekBarChangeListener(this)

        textTone = view.findViewById(R.id.textTone)!!
        textSpeed = view.findViewById(R.id.textSpeed)!!

        seek20.setOnTouchListener(ViewPressSetter(text20, textTone, seek20))
        seek21.setOnTouchListener(ViewPressSetter(text21, textSpeed, seek21))
    }

    override fun onButtonClick(view: CompoundCircleEqualizer) {
        // -1f tells setBandEffect to switch on using the stored "equalF<tag>" gain instead of a
        // new value.
        setBandEffect(view, !view.isButtonSelected, -1f)
    }

    override fun onProgressChanged2(view: CompoundCircleEqualizer, value: Float) {
        // Three cases: a zero gain switches the effect off, a nonzero gain on an active effect
        // only changes its mix, and a nonzero gain on an inactive effect switches it on at that
        // gain.
        if (isZero(value)) {
            setBandEffect(view, false, value)
        } else {
            if (view.isButtonSelected) {
                when (view.tagInt) {
                    22 -> PlayingService.player.setEchoMix(value)
                    23 -> PlayingService.player.setAutowahFeedback(value)
                    24 -> PlayingService.player.setReverbMix(value)
                }
            } else {
                setBandEffect(view, true, value)
            }
        }
    }

    override fun onStopTracking(view: CompoundCircleEqualizer, value: Float) {
        // The gain is stored only when the drag ends, not on every intermediate value.
        EqualizerFragment2.saveBandGain(value, view.tagInt)
        notifyHostChanged()
    }

    override fun onClick(v: View) {
        // When the host equalizer is off, clicks change nothing here and only refresh the power
        // icon.
        if (!isEqualizerEnabledInHost) {
            updatePowerIcon()
            return
        }
        if (v.id == R.id.textReset) {
            resetPresets()
        } else {
            setEffectEnabled(!v.isSelected)
        }
        notifyHostChanged()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Programmatic changes are ignored so that restoring views never pushes values to the
        // player.
        if (!fromUser) return
        when (seekBar.id) {
            R.id.equal21 -> {
                // The rate is passed as speed times 100: progress 150 gives 2.0 and 200, progress
                // 50 gives 0.65 and 65.
                PlayingService.player.setRate(PlayingService.player.getStreamHandle(), Math.round(progressToSpeed(progress) * 100))
                updateSpeed(progress)
            }
            R.id.equal20 -> {
                PlayingService.player.setPitch(progress, PlayingService.player.getStreamHandle())
                updateTone(progress)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The preference key comes from the tag that EqualizerFragment2.readTagInt reads from the
        // slider.
        EqualizerFragment2.saveBandLevel(seekBar.progress, EqualizerFragment2.readTagInt(seekBar))
        notifyHostChanged()
    }

    private fun resetPresets() {
        // Neutral values: both sliders at 100, no effect gain and flanger off.
        val resetPresets = PresetData(100,
                100,
                0f,
                0f,
                0f,
                false)
        val editor = App.preferences.edit()
        // Only sliders that moved are changed; onProgressChanged is called with fromUser true
        // because setting progress from code reports false and would skip the player.
        if (resetPresets.band20 != seek20.progress) {
            seek20.progress = resetPresets.band20
            onProgressChanged(seek20, resetPresets.band20, true)
            editor.putInt("equal20", resetPresets.band20)
        }
        if (resetPresets.band21 != seek21.progress) {
            seek21.progress = resetPresets.band21
            onProgressChanged(seek21, resetPresets.band21, true)
            editor.putInt("equal21", resetPresets.band21)
        }

        // Each gain is read by reflection from PresetData's "band22" to "band24" fields;
        // reflection failures are rethrown unchecked.
        for (i in 0..2) {
            val bandView = seeks[i]
            val index = i + 22
            try {
                val field = PresetData::class.java.getDeclaredField("band" + index)
                val value = field.getFloat(resetPresets)
                bandView.setProgress(value, false)
                editor.putFloat("equalF" + index, value)
                // меняем только если изменилась позиция относительно 0
                if ((value != 0f) != bandView.isButtonSelected) {
                    setBandEffect(bandView, !bandView.isButtonSelected, -1f)
                }
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }

        }
        // All reset values are written in one asynchronous commit.
        editor.apply()
        if (button25.isSelected) {
            setEffectEnabled(false)
        }
        notifyHostChanged()
    }

    private fun setBandEffect(equalizer: CompoundCircleEqualizer, isActivated: Boolean, value: Float) {
        var mValue = value
        val tag = equalizer.tagInt
        equalizer.isButtonSelected = isActivated
        App.preferences.edit().putBoolean("btn" + tag, isActivated).apply()

        // A gain passed in is kept; only the -1f marker from a button toggle falls back to the
        // saved gain, and that gain defaults to 0.
        if (isActivated && mValue == -1f) {
            mValue = App.preferences.getFloat("equalF" + tag, 0f)
        }
        when (tag) {
            22 -> {
                if (isActivated) {
                    PlayingService.player.setupEcho(PlayingService.player.getStreamHandle(), mValue)
                } else {
                    PlayingService.player.removeEchoFx()
                }
            }
            23 -> {
                if (isActivated) {
                    PlayingService.player.setupAutowah(PlayingService.player.getStreamHandle(), mValue)
                } else {
                    PlayingService.player.removeAutowahFx()
                }
            }
            24 -> {
                if (isActivated) {
                    PlayingService.player.setupReverb(PlayingService.player.getStreamHandle(), mValue)
                } else {
                    PlayingService.player.removeReverbFx()
                }
            }
        }
    }

    private fun updateTone(value: Int) {
        // Maps progress onto the displayed tone: 0 gives -12.0, 100 gives 0.0 and 200 gives 12.0.
        val dTone = value.toFloat() * 3 / 25 - 12
        text20.text = String.format("%.1f", dTone)
        // The label is highlighted whenever the slider is away from half its maximum.
        val isActivated = value != seek20.max / 2
        // The color is changed only when the activated state flips, and only after the default
        // colors were captured.
        if (toneTextColors !== null && textTone.isActivated != isActivated) {
            if (isActivated) {
                textTone.setTextColor(AbsMainActivity.themeColor)
            } else {
                textTone.setTextColor(toneTextColors)
            }
        }
        textTone.isActivated = isActivated
    }

    private fun updateSpeed(value: Int) {
        val dSpeed = progressToSpeed(value)
        // For example progress 150 shows "x2.00" and 50 shows "x0.65".
        text21.text = String.format("x%.2f", dSpeed)
        val isActivated = value != seek21.max / 2
        if (speedTextColors !== null && textSpeed.isActivated != isActivated) {
            if (isActivated) {
                textSpeed.setTextColor(AbsMainActivity.themeColor)
            } else {
                textSpeed.setTextColor(speedTextColors)
            }
        }
        textSpeed.isActivated = isActivated
    }

    private fun setEffectEnabled(isActivated: Boolean) {
        button25.isSelected = isActivated
        // The flag is stored before the player effect is set up or removed.
        App.preferences.edit().putBoolean("btn25", isActivated).apply()
        if (isActivated) {
            PlayingService.player.setupFlanger(PlayingService.player.getStreamHandle())
        } else {
            PlayingService.player.removeFlangerFx()
        }
    }

    override fun applyColorFilter(colorFilter: ColorFilter?) {
        // Circles are tinted only while the equalizer is enabled; sliders only in dark theme, with
        // lightTheme passed along.
        if (equalizerEnabled) {
            for (bandView in seeks) {
                bandView.setColorFilter(colorFilter)
            }
        }
        if (darkTheme) {
            setSeekBarColorFilter(seek20, colorFilter, lightTheme)
            setSeekBarColorFilter(seek21, colorFilter, lightTheme)
        }
    }

    companion object {

        /**
         * Reads the stored speed slider; an absent value gives progress 100 and so 1.0.
         */
        val savedSpeed: Float
            get() = progressToSpeed(App.preferences.getInt("equal21", 100))

        /**
         * Piecewise mapping around 100: above it each 50 steps add 1.0 (200 gives 3.0); below it
         * the range starts at 0.3 for 0 and reaches about 0.99 at 99.
         */
        fun progressToSpeed(progress: Int): Float {
            return when {
                progress > 100 -> 1f + (progress - 100) / 50f
                progress < 100 -> 0.3f + progress / 142.84f
                else          -> 1f
            }
        }

        fun loadButtonStates(pref: SharedPreferences): BooleanArray {
            // Reads four flags, "btn22" to "btn25", so index 3 holds the flanger toggle while the
            // circles use indices 0 to 2.
            val booleans = BooleanArray(4)
            for (i in 0..3) {
                booleans[i] = pref.getBoolean("btn" + (i + 22), false)
            }
            return booleans
        }


        fun loadBandGains(preferences: SharedPreferences): FloatArray {
            // Missing gains read as 0, which leaves that effect's circle at zero.
            val bands = FloatArray(3)
            for (i in 0..2) {
                bands[i] = preferences.getFloat("equalF" + (i + 22), 0f)
            }
            return bands
        }
    }
}
