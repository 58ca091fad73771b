/*
 * Drives a pitch slider, a speed slider, three circular controls mapped to echo, autowah and
 * reverb, and a flanger toggle, sending each change to PlayingService.player and keeping it in
 * App.preferences. Slider moves set pitch or rate live through onProgressChanged, and the level is
 * saved via EqualizerFragment2 only on release. Circle controls go through onProgressChanged2 and
 * setBandState, which start an effect when its level leaves zero and remove it when the level
 * returns to zero. applyEnabledState and applyPreset only refill the views. The preference keys
 * "equal20", "equal21", "equalF22".."equalF24" and "btn22".."btn25" tie the companion helpers to
 * the instance code.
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
import java.util.Arrays

class EqualizerFragment: AbsEqFragment(), CompoundCircleEqualizer.Listener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private var speedTextColors: ColorStateList? = null
    private var toneTextColors: ColorStateList? = null
    private lateinit var equalizers: List<@JvmSuppressWildcards CompoundCircleEqualizer>
    private lateinit var enableButton: View
    private lateinit var seekBand21: SeekBar
    private lateinit var seekBand20 : SeekBar
    private lateinit var labelBand21: TextView
    private lateinit var labelBand20: TextView
    private lateinit var textSpeed: TextView
    private lateinit var textTone: TextView

    /**
     * Lists the pitch and speed seek bars first, then the three circle controls.
     */
    override val controlViews get() = listOf<View>(
        seekBand20, seekBand21,
        equalizers[0], equalizers[1], equalizers[2]
    )

    override val showCaseMode get() = ShowCaseDialog.ShowCaseMode.EqualizerEff2

    override fun initView(view: View, savedInstanceState: Bundle?) {

        seekBand21 = view.findViewById(R.id.equal21)!!
        seekBand20 = view.findViewById(R.id.equal20)!!

        // With view state saving off, the framework does not restore the old progress over the
        // values that applyEnabledState and applyPreset set.
        seekBand20.isSaveEnabled = false
        seekBand21.isSaveEnabled = false

        equalizers = listOf(
            view.findViewById(R.id.band_22)!!,
            view.findViewById(R.id.band_23)!!,
            view.findViewById(R.id.band_24)!!
        )

        labelBand21 = view.findViewById(R.id.text21)!!

        labelBand20 = view.findViewById(R.id.text20)!!

        enableButton = view.findViewById(R.id.button25)!!
        enableButton.setOnClickListener(this)
        view.findViewById<View>(R.id.reset_button)!!.setOnClickListener(this)

        equalizers.forEach {
            it.setListener(this)
        }

        seekBand21.setOnSeekBarChangeListener(this)
        seekBand20.setOnSeekBarChangeListener(this)

        textTone = view.findViewById(R.id.textTone)!!
        textSpeed = view.findViewById(R.id.textSpeed)!!

        seekBand20.setOnTouchListener(ViewPressSetter(labelBand20, textTone, seekBand20))
        seekBand21.setOnTouchListener(ViewPressSetter(labelBand21, textSpeed, seekBand21))
    }

    override val layoutId: Int
        get() = R.layout.fragment_equalizer

    // Restores the default preset on the controls and the player and stores it
    private fun resetToDefault() {
        // Progress 100 is neutral for both sliders: updateToneLabel maps it to 0.0 and
        // progressToSpeed maps it to x1.00.
        val data = PresetData(100, 100, 0f, 0f, 0f, false)
        val editor = App.preferences.edit()
        // Only a slider that actually moves is updated. Setting progress in code reports fromUser
        // as false, so onProgressChanged is called by hand with true to reach the player.
        if (data.band20 != seekBand20.progress) {
            seekBand20.progress = data.band20
            onProgressChanged(seekBand20, data.band20, true)
            editor.putInt("equal20", data.band20)
        }
        if (data.band21 != seekBand21.progress) {
            seekBand21.progress = data.band21
            onProgressChanged(seekBand21, data.band21, true)
            editor.putInt("equal21", data.band21)
        }
        for (i in 0..2) {
            try {
                val equalizer = equalizers[i]
                val band = i + 22
                // the preset fields band22..band24 are read by name
                val value = PresetData::class.java.getDeclaredField("band" + band).getFloat(data)
                equalizer.setProgress(value, false)
                editor.putFloat("equalF" + band, value)
                // Toggles when the button disagrees with the level. With the default 0f, a
                // selected button is switched off, which removes its effect and stores "btn" as
                // false.
                if ((value == 0f) == equalizer.isButtonSelected) {
                    setBandState(equalizer, !equalizer.isButtonSelected, -1F)
                }
            } catch (e: NoSuchFieldException) {
                // Reflection failures are rethrown unchecked, so a preset field missing for 22..24
                // ends the reset with an exception.
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
        }
        editor.apply()
        // The flanger is removed only when it is on, so an idle reset makes no player call for it.
        if (enableButton.isSelected) {
            setButton25Selected(false)
        }
        notifyHostChanged()
    }

    /**
     * Stores the "btn"+tag flag, then sets up or removes the effect for tags 22, 23 and 24. A
     * progress of -1 means use the stored level. For example, tag 23 with value true and -1 reads
     * "equalF23" and passes it to setupAutowah. Any other tag only stores the flag.
     */
    private fun setBandState(view: CompoundCircleEqualizer, value: Boolean, progress: Float = -1F) {
        val band: Int = view.tagInt
        view.isButtonSelected = value
        App.preferences.edit().putBoolean("btn" + band, value).apply()
        val playerValue = if (value && progress == -1F) App.preferences.getFloat("equalF" + band, 0f) else progress
        when(band) {
            22 -> {
                if(value) {
                    PlayingService.player.setupEcho(PlayingService.player.getStreamHandle(), playerValue)
                } else {
                    PlayingService.player.removeEchoFx()
                }
            }
            23 -> {
                if(value) {
                    PlayingService.player.setupAutowah(PlayingService.player.getStreamHandle(), playerValue)
                } else {
                    PlayingService.player.removeAutowahFx()
                }
            }
            24 -> {
                if(value) {
                    PlayingService.player.setupReverb(PlayingService.player.getStreamHandle(), playerValue)
                } else {
                    PlayingService.player.removeReverbFx()
                }
            }
        }
    }

    override fun onClick(v: View) {
        // While the host has the equalizer off, a click changes no state and only refreshes the
        // power icon.
        if(!isEqualizerEnabledInHost) {
            updatePowerIcon()
            return
        }
        val id = v.id
        if (id == R.id.reset_button) {
            resetToDefault()
        } else {
            // Only enableButton and reset_button use this listener, so this branch flips the
            // flanger.
            setButton25Selected(!v.isSelected)
        }
        notifyHostChanged()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress set by applyPreset or applyEnabledState arrives with fromUser false and never
        // reaches the player.
        if (!fromUser) {
            return
        }
        when(seekBar.id) {
            R.id.equal20 -> {
                PlayingService.player.setPitch(progress, PlayingService.player.getStreamHandle())
                updateToneLabel(progress)
            }
            R.id.equal21 -> {
                // The rate is passed as a percentage: progress 150 gives speed 2.0, which is sent
                // as 200.
                PlayingService.player.setRate(PlayingService.player.getStreamHandle(), Math.round(progressToSpeed(progress) * 100))
                updateSpeedLabel(progress)
            }
        }
    }

    override fun onButtonClick(view: CompoundCircleEqualizer) {
        setBandState(view, !view.isButtonSelected, -1F)
    }

    override fun onProgressChanged2(view: CompoundCircleEqualizer, progress: Float) {
        // A level that isZero treats as zero turns the effect off. A nonzero level on an active
        // effect only adjusts its mix or feedback. A nonzero level on an inactive effect starts it
        // with that level.
        if (isZero(progress)) {
            setBandState(view, false, progress)
        } else if (view.isButtonSelected) {
            when(view.tagInt) {
                22 -> PlayingService.player.setEchoMix(progress)
                23 -> PlayingService.player.setAutowahFeedback(progress)
                24 -> PlayingService.player.setReverbMix(progress)
            }
        } else {
            setBandState(view, true, progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // The slider level is saved once on release rather than on every move.
        EqualizerFragment2.saveBandLevel(seekBar.progress, EqualizerFragment2.readTagInt(seekBar))
        notifyHostChanged()
    }

    override fun onStopTracking(view: CompoundCircleEqualizer, progress: Float) {
        EqualizerFragment2.saveBandGain(progress, view.tagInt)
        notifyHostChanged()
    }

    private fun updateSpeedLabel(newValue: Int) {
        // For example, progress 150 shows "x2.00".
        labelBand21.text = java.lang.String.format("x%.2f", progressToSpeed(newValue))
        // Any progress other than half of max counts as changed. The theme colour is applied only
        // when the activated state flips, and the captured original colours are restored on the
        // way back. Until applyEnabledState captures those colours, only the activated flag is
        // updated.
        val newSpeed = newValue != seekBand21.max / 2
        if (speedTextColors != null) {
            if (textSpeed.isActivated != newSpeed) {
                if (newSpeed)
                    textSpeed.setTextColor(AbsMainActivity.themeColor)
                else
                    textSpeed.setTextColor(speedTextColors)
            }
        }
        textSpeed.isActivated = newSpeed
    }

    private fun updateToneLabel(newValue: Int) {
        // Linear in steps of 0.12: progress 0 gives -12.0, 100 gives 0.0 and 200 gives 12.0.
        val value: Float = (newValue.toFloat() * 3 / 25 - 12)

        labelBand20.text = java.lang.String.format("%.1f", value)
        val newTone = newValue != seekBand20.max / 2
        if (toneTextColors != null) {
            if (textTone.isActivated != newTone) {
                if (newTone)
                    textTone.setTextColor(AbsMainActivity.themeColor)
                else
                    textTone.setTextColor(toneTextColors)
            }
        }
        textTone.isActivated = newTone
    }

    /**
     * Persists the flanger flag under "btn25" and starts or removes the flanger to match.
     */
    private fun setButton25Selected(value: Boolean) {
        enableButton.isSelected = value
        App.preferences.edit().putBoolean("btn25", value).apply()
        if (value) {
            PlayingService.player.setupFlanger(PlayingService.player.getStreamHandle())
        } else {
            PlayingService.player.removeFlangerFx()
        }
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        // The circle controls are tinted only while the equalizer is enabled. The seek bars are
        // tinted only in the dark theme, and the lightTheme flag is passed through.
        if (equalizerEnabled) {
            for (equalizer in equalizers) {
                equalizer.setColorFilter(filter)
            }
        }
        if (darkTheme) {
            setSeekBarColorFilter(seekBand20, filter, lightTheme)
            setSeekBarColorFilter(seekBand21, filter, lightTheme)
        }
    }

    /**
     * Changes only the views and labels, with no player calls or preference writes. Each circle's
     * button is selected exactly when its preset level is above 0.
     */
    override fun applyPreset(data: PresetData) {
        seekBand20.progress = data.band20
        updateToneLabel(data.band20)

        seekBand21.progress = data.band21
        updateSpeedLabel(data.band21)

        equalizers[0].setProgress(data.band22, false)
        equalizers[1].setProgress(data.band23, false)
        equalizers[2].setProgress(data.band24, false)
        equalizers[0].isButtonSelected = data.band22 > 0
        equalizers[1].isButtonSelected = data.band23 > 0
        equalizers[2].isButtonSelected = data.band24 > 0

        enableButton.isSelected = data.btn25
    }

    override fun applyEnabledState(enabled: Boolean) {
        // The original label colours are captured once, the first time the equalizer is supported,
        // so later theme tints can be undone.
        if (equalizerSupported && speedTextColors == null) {
            speedTextColors = textSpeed.textColors
            toneTextColors = textTone.textColors
        }


        val b21: Int
        val b20: Int
        val equals: FloatArray
        val isAllButtonsDisabled: Boolean

        // When disabled, neutral values are shown (100, 100, zero levels, flanger off) while the
        // stored preferences stay untouched.
        if (enabled) {
            b21 = App.preferences.getInt("equal21", 100)
            b20 = App.preferences.getInt("equal20", 100)
            equals = loadBandFloats(App.preferences)
            // isAllButtonsDisabled holds the saved flanger flag "btn25".
            isAllButtonsDisabled = App.preferences.getBoolean("btn25", false)
        } else {
            b21 = 100
            b20 = 100
            equals = FloatArray(equalizers.size)
            Arrays.fill(equals, 0f)
            isAllButtonsDisabled = false
        }

        seekBand20.isEnabled = enabled
        seekBand21.isEnabled = enabled
        seekBand20.alpha = if (enabled) 1f else 0.5f
        seekBand21.alpha = if (enabled) 1f else 0.5f

        seekBand21.progress = b21
        seekBand20.progress = b20
        updateSpeedLabel(b21)
        updateToneLabel(b20)

        val size = equalizers.size
        // loadButtonStates returns four flags, and only the first three, for tags 22..24, are read
        // here.
        val buttons = loadButtonStates(App.preferences)
        for (i in 0 until size) {
            val e = equalizers[i]
            e.isEnabled = enabled
            val f = equals[i]
            e.setProgress(f, false)
            // The button follows its saved flag rather than the stored level.
            e.isButtonSelected = enabled && buttons[i]
            e.alpha = if (enabled) 1f else 0.5f
        }
        enableButton.isSelected = isAllButtonsDisabled
    }

    companion object {

        /**
         * Index i holds "btn"+(i+22), so index 3 is the flanger flag "btn25". A missing key reads
         * as false.
         */
        fun loadButtonStates(pref: SharedPreferences): BooleanArray {
            val result = BooleanArray(4)

            for (i in 0..3) {
                result[i] = pref.getBoolean("btn" + (i + 22), false)
            }

            return result
        }

        /**
         * The gains the player applies to bands 22..24: a band whose button is off counts as 0
         * (off).
         */
        fun loadValues(preferences: SharedPreferences): FloatArray {
            val on = loadButtonStates(preferences)
            val values = loadBandFloats(preferences)
            // For example, levels [0.4, 0.7, 0.2] with flags [true, false, true] give [0.4, 0,
            // 0.2].
            return FloatArray(3) { if (on[it]) values[it] else 0f }
        }

        /**
         * Reads the stored levels for tags 22..24, with a missing key giving 0f.
         */
        fun loadBandFloats(preferences: SharedPreferences): FloatArray {
            val result = FloatArray(3)

            for (i in 0..2) {
                result[i] = preferences.getFloat("equalF" + (i + 22), 0f)
            }

            return result
        }

        /**
         * Above 100 the speed rises by 0.02 per step, so 150 gives 2.0 and 200 gives 3.0. Below
         * 100 it is 0.3 plus progress/142.84, so 0 gives 0.3 and 50 gives about 0.65. Exactly 100
         * gives 1.0.
         */
        fun progressToSpeed(progress: Int): Float {
            val v: Float
            if (progress > 100) {
                v = 1f + (progress - 100f) / 50
            } else if (progress < 100) {
                v = 0.3f + (progress) / 142.84f
            } else {
                v = 1f
            }
            return v
        }

        /**
         * Reads the saved speed slider position, where a missing value gives 100 and so a speed of
         * 1.0.
         */
        fun getBand21Speed(): Float {
            val progress = App.preferences.getInt("equal21", 100)
            return progressToSpeed(progress)
        }
    }
}
