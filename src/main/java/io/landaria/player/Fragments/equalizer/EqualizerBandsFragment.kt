/*
 * Hosts four circular equalizer-effect controls (tags 16 to 19 drive bass, compressor, mid and
 * treble in the player), a balance seek bar and one toggle button. Each change is written to
 * App.preferences and sent to PlayingService.player. initView must run first: it binds the views
 * and listeners that every other method uses. applyEnabledState and applyPreset fill the views
 * from saved or preset values. User input flows through onProgressChanged2 and setBandEnabled to
 * the player's setup, remove and gain calls, and through onStopTracking to the saved gains. The
 * companion reads the saved button states and gains.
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

class EqualizerBandsFragment : AbsEqFragment(), CompoundCircleEqualizer.Listener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Captured once, in applyEnabledState, when the equalizer is supported; while it is null, the
     * balance label's color is never changed.
     */
    private var defaultTextColors: ColorStateList? = null
    lateinit var textBalance: TextView

    lateinit var text15: TextView
    lateinit var button14: View
    lateinit var seek15: SeekBar
    lateinit var seeks: MutableList<CompoundCircleEqualizer>

    override val layoutId: Int
        get() = 2130903152

    override val bassWarningMessageResId: Int
        get() = 2131231204

    /**
     * Assumes initView has run: returns the bound bands (four after initView) followed by the
     * balance bar, sized for exactly that many.
     */
    override val controlViews: List<View>
        get() {
            val controls = ArrayList<View>(seeks.size + 1)
            controls.addAll(seeks)
            controls.add(seek15)
            return controls
        }

    override val preferenceKey: String
        get() = "keyPrefEffects1ShowAlertBass"

    override val showCaseMode: ShowCaseDialog.ShowCaseMode
        get() = ShowCaseDialog.ShowCaseMode.EqualizerEff1

    /**
     * Resets the second band bound in initView to centerLevel and saves that gain. If its effect
     * was off, it is switched on at that level; otherwise only the compressor gain is updated.
     */
    override fun onBassWarningConfirmed() {
        val band = seeks[1]
        band.setProgress(centerLevel.toFloat(), false)
        EqualizerFragment2.saveBandGain(centerLevel.toFloat(), band.tagInt)
        if (!band.isButtonSelected) {
            setBandEnabled(band, true, centerLevel.toFloat())
        } else {
            PlayingService.player.setCompressorGain(centerLevel.toFloat())
        }
    }

    /**
     * Updates the views only; no player call or preference write happens here. A band's button
     * ends up selected exactly when its preset gain is above 0, so a 0f gain shows as off.
     */
    override fun applyPreset(data: PresetData) {
        button14.isSelected = data.btn14
        seek15.progress = data.band15
        updateBalanceText(data.band15)
        seeks[0].setProgress(data.band16, false)
        seeks[1].setProgress(data.band17, false)
        seeks[2].setProgress(data.band18, false)
        seeks[3].setProgress(data.band19, false)

        seeks[0].isButtonSelected = data.band16 > 0f
        seeks[1].isButtonSelected = data.band17 > 0f
        seeks[2].isButtonSelected = data.band18 > 0f
        seeks[3].isButtonSelected = data.band19 > 0f
    }

    override fun onButtonClick(view: CompoundCircleEqualizer) {
        setBandEnabled(view, !view.isButtonSelected, -1f)
    }

    /**
     * With overdriveLevel and centerLevel both 50, the test reduces to level > 50 on tag 16. For
     * example, releasing band 16 at 60 while seeks[1] sits at 30 opens the dialog, but at 50 it
     * does not.
     */
    override fun onStopTracking(view: CompoundCircleEqualizer, level: Float) {
        EqualizerFragment2.saveBandGain(level, view.tagInt)
        notifyHostChanged()
        // Warn when the first band is pushed high while the second one stays low
        if (bassWarningShown && level > centerLevel && view.tagInt == 16 && level >= overdriveLevel) {
            if (seeks[1].progress < centerLevel) {
                showBassWarningDialog()
            }
        }
    }

    override fun applyColorFilter(cf: ColorFilter?) {
        if (equalizerEnabled) {
            for (v in seeks) {
                v.setColorFilter(cf)
            }
        }
        if (darkTheme) {
            setSeekBarColorFilter(seek15, cf, lightTheme)
        }
        if (defaultTextColors != null) {
            val activated = textBalance.isActivated
            if (false != activated) {
                textBalance.setTextColor(AbsMainActivity.themeColor)
            }
        }
    }

    /**
     * Every lateinit field except textBalance is assigned before any listener is attached, so
     * callbacks never see an uninitialized field.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        seek15 = view.findViewById<SeekBar>(R.id.balance)!!
        // Turns off the view's automatic state saving, so a restored instance keeps the progress
        // set from preferences instead of an older saved one.
        seek15.isSaveEnabled = false
        seeks = ArrayList()
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.band1)!!)
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.band2)!!)
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.band3)!!)
        seeks.add(view.findViewById<CompoundCircleEqualizer>(R.id.band4)!!)
        text15 = view.findViewById<TextView>(R.id.gain_text)!!
        button14 = view.findViewById(R.id.button14)!!
        button14.setOnClickListener(this)
        val resetButton: View = view.findViewById(R.id.reset)!!
        resetButton.setOnClickListener(this)
        seek15.setOnSeekBarChangeListener(this)
        for (v in seeks) {
            v.setListener(this)
        }

        textBalance = view.findViewById<TextView>(R.id.balance_text)!!
        val otherViews = arrayOf<View>(text15, textBalance, seek15)

        seek15.setOnTouchListener(ViewPressSetter(*otherViews))
    }

    /**
     * Keeps three things in step for the toggle: its selected look, the "btn14" preference, and
     * the player's damp setting.
     */
    private fun setToggleState(button: View, checked: Boolean) {
        button.isSelected = checked
        App.preferences.edit().putBoolean("btn14", checked).apply()
        PlayingService.player.setDampEnabled(checked)
    }

    /**
     * When disabled, the views show neutral values (balance 100, all gains 0, toggle off) without
     * writing preferences, so the saved values come back when re-enabled.
     */
    override fun applyEnabledState(enabled: Boolean) {
        var progress: Int
        var levels: FloatArray
        var checked: Boolean
        if (this.equalizerSupported && defaultTextColors == null) {
            defaultTextColors = textBalance.textColors
        }
        if (enabled) {
            checked = App.preferences.getBoolean("btn14", false)
            progress = App.preferences.getInt("equal15", 100)
            // levels[i] holds the value saved under "equalF" + (16 + i) and is applied to the i-th
            // band bound in initView.
            levels = loadBandValues(App.preferences)
        } else {
            checked = false
            progress = 100
            levels = FloatArray(seeks.size)
            levels.fill(0f)
        }
        seek15.progress = progress
        seek15.isEnabled = enabled
        seek15.alpha = if (enabled) 1f else 0.5f
        updateBalanceText(progress)
        button14.isSelected = checked
        val buttonStates = loadButtonStates(App.preferences)
        val size = seeks.size
        for (i in 0 until size) {
            val level = levels[i]
            val band = seeks[i]
            band.isEnabled = enabled
            band.setProgress(level, false)
            // The button follows the saved "btn<tag>" state, and stays off while disabled.
            band.isButtonSelected = enabled && buttonStates[i]
            band.alpha = if (enabled) 1f else 0.5f
        }
    }

    /**
     * Brings every control back to the all-neutral PresetData. Each preference and player call is
     * made only for controls whose current state differs from the default. The band gains are
     * committed together at the end.
     */
    private fun resetAllBands() {
        val preferences = App.preferences
        val editor = preferences.edit()
        val data = PresetData(false, 100, 0f, 0f, 0f, 0f)

        if (data.btn14 != button14.isSelected) {
            editor.putBoolean("btn14", data.btn14).apply()
            setToggleState(button14, data.btn14)
        }

        if (data.band15 != seek15.progress) {
            seek15.progress = data.band15
            updateBalanceText(data.band15)
            PlayingService.player.setPan(data.band15.toFloat(), PlayingService.player.getStreamHandle())
            editor.putInt("equal15", data.band15)
        }

        var i = 0
        while (i <= 3) {
            try {
                val band = seeks[i]
                val tag = i + 16
                // Preset fields band16..band19 are read by name
                val f = PresetData::class.java.getDeclaredField("band$tag")
                val progress = f.getFloat(data)
                band.setProgress(progress, false)
                editor.putFloat("equalF$tag", progress)
                // This reads as (progress == 0f) == isButtonSelected, so the button is flipped
                // exactly when its state disagrees with its gain. With the default 0f gains, every
                // selected band is switched off and unselected bands are left alone.
                if (progress == 0f == band.isButtonSelected) {
                    // Passing -1f makes setBandEnabled read the saved gain if it turns a band on.
                    setBandEnabled(band, band.isButtonSelected xor true, -1f)
                }
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }

            i++
        }
        editor.commit()
    }

    /**
     * Only button14 and the reset view use this listener, so the non-reset branch always acts on
     * button14. While the host's equalizer is off, a click only refreshes the power icon.
     */
    override fun onClick(v: View) {
        if (!isEqualizerEnabledInHost) {
            updatePowerIcon()
            return
        }
        if (v.id == R.id.reset) {
            resetAllBands()
        } else {
            notifyHostChanged()
            setToggleState(v, !v.isSelected)
        }
    }

    /**
     * Only user drags pan the stream live. Saving is deferred to onStopTrackingTouch, so
     * programmatic progress changes neither pan nor save.
     */
    override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
        if (fromUser) {
            PlayingService.player.setPan(i.toFloat(), PlayingService.player.getStreamHandle())
            updateBalanceText(i)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        EqualizerFragment2.saveBandLevel(seekBar.progress, EqualizerFragment2.readTagInt(seekBar))
        notifyHostChanged()
    }


    /**
     * A zero level switches the effect off. On a selected band, a non-zero level only changes that
     * effect's gain. On an unselected band, the effect is created directly at the new level.
     */
    override fun onProgressChanged2(cView: CompoundCircleEqualizer, level: Float) {
        if (isZero(level)) {
            setBandEnabled(cView, false, level)
        } else if (cView.isButtonSelected) {
            when (cView.tagInt) {
                16 -> PlayingService.player.setBassGain(level)
                17 -> PlayingService.player.setCompressorGain(level)
                18 -> PlayingService.player.setMidGain(level)
                19 -> PlayingService.player.setTrebleGain(level)
            }
        } else {
            setBandEnabled(cView, true, level)
        }
    }

    /**
     * A level of -1f tells this method to use the gain saved under "equalF<tag>" (default 0f) when
     * enabling. The "btn<tag>" preference is written for any tag, but only tags 16 to 19 reach the
     * player.
     */
    private fun setBandEnabled(band: CompoundCircleEqualizer, enabled: Boolean, level: Float) {
        band.isButtonSelected = enabled
        val index = band.tagInt
        App.preferences.edit().putBoolean("btn$index", enabled).apply()
        @Suppress("NAME_SHADOWING") var level = level
        if (enabled && level == -1f) {
            level = App.preferences.getFloat("equalF$index", 0f)
        }
        when (index) {
            16 -> if (enabled) {
                PlayingService.player.setupBass(PlayingService.player.getStreamHandle(), level)
            } else {
                PlayingService.player.removeBassFx()
            }
            17 -> if (enabled) {
                PlayingService.player.setupCompressor2(PlayingService.player.getStreamHandle(), level)
            } else {
                PlayingService.player.removeCompressor2Fx()
            }
            18 -> if (enabled) {
                PlayingService.player.setupMidFx(PlayingService.player.getStreamHandle(), level)
            } else {
                PlayingService.player.removeMidFx()
            }
            19 -> if (enabled) {
                PlayingService.player.setupTreble(PlayingService.player.getStreamHandle(), level)
            } else {
                PlayingService.player.removeTrebleFx()
            }
        }
        notifyHostChanged()
    }

    /**
     * The center is taken as max / 2, and the label shows the distance from it. With a max of 200
     * the center is 100, so a value of 130 or 70 shows "30" and colors the label; 100 shows "0"
     * with the default color.
     */
    private fun updateBalanceText(value: Int) {
        val max = seek15.max
        val zero = max / 2
        text15.text = Math.abs(value - zero).toString()
        val changed = value != zero
        if (defaultTextColors != null) {
            val active = textBalance.isActivated
            // The color is changed only on a transition of the activated flag, which is updated
            // right after, so repeated values do not reapply the color.
            if (active != changed) {
                if (changed) {
                    textBalance.setTextColor(AbsMainActivity.themeColor)
                } else {
                    textBalance.setTextColor(defaultTextColors)
                }
            }
        }
        textBalance.isActivated = changed
    }

    companion object {
        /**
         * Both thresholds equal 50, and centerLevel is also the gain that onBassWarningConfirmed
         * restores.
         */
        private var overdriveLevel = 50
        private var centerLevel = 50

        /**
         * The result is indexed 0 to 3 for tags 16 to 19; a button with no saved state reads as
         * false.
         */
        fun loadButtonStates(pref: SharedPreferences): BooleanArray {
            val states = BooleanArray(4)
            for (i in 0 until 4) {
                states[i] = pref.getBoolean("btn" + (i + 16), false)
            }
            return states
        }

        /**
         * The gains the player applies to bands 16..19: a band whose button is off counts as 0
         * (off).
         */
        fun loadBandGains(preferences: SharedPreferences): FloatArray {
            val on = loadButtonStates(preferences)
            val levels = loadBandValues(preferences)
            return FloatArray(4) { if (on[it]) levels[it] else 0f }
        }

        /**
         * Returns the raw saved gains whether or not each band's button is on; a missing key reads
         * as 0f.
         */
        fun loadBandValues(preferences: SharedPreferences): FloatArray {
            val levels = FloatArray(4)
            for (i in 0 until 4) {
                levels[i] = preferences.getFloat("equalF" + (i + 16), 0f)
            }
            return levels
        }
    }

}
