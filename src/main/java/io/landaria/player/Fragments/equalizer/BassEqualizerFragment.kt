/*
 * Shows a 12-band equalizer with a preamp slider, a response chart and limit and pro toggles, and
 * keeps the sliders, dB labels, chart, player and stored preferences in step. When the user drags
 * a slider, the new level goes straight to PlayingService.player and the chart; releasing it saves
 * the level, notifies the host and may raise the bass warning. Stored or preset state reaches the
 * screen through applyEnabledState and applyPreset, which set sliders, labels, chart and toggles
 * together. initView fills the lateinit views and lists, so it must run before any other method
 * here. Levels are kept as progress 0–100, which the companion maps to -15..15 dB.
 */
package io.landaria.player.Fragments.equalizer

import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.R
import io.landaria.player.Helpers.SeekBarTouchBlocker
import io.landaria.player.Helpers.ViewPressSetter
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Views.ChartView

import java.util.Arrays

class BassEqualizerFragment : AbsEqFragment(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    lateinit var seekBands: MutableList<SeekBar>
    lateinit var textBands: MutableList<TextView>

    lateinit var chartView: ChartView
    lateinit var seekPreamp: SeekBar

    lateinit var buttonLimit: View
    private lateinit var textPro: View
    lateinit var viewPro: View

    override val layoutId: Int
        get() = R.layout.frag_equalizer_bass

    /**
     * Lists the 12 band sliders followed by the preamp slider, so the preamp is always last.
     */
    override val controlViews: List<View>
        get() {
            val list = ArrayList<View>(bandCount + 1)
            list.addAll(seekBands)
            list.add(seekPreamp)
            return list
        }

    override val preferenceKey: String
        get() = "keyPrefBandsShowAlertBass"

    override val showCaseMode: ShowCaseDialog.ShowCaseMode
        get() = ShowCaseDialog.ShowCaseMode.EqualizerBands

    /**
     * Turns the limit on only when it is off, so confirming twice does not write the preference or
     * call the player again.
     */
    override fun onBassWarningConfirmed() {
        if (!buttonLimit.isSelected) {
            setLimitEnabled(true)
        }
    }

    /**
     * Only changes the user makes reach the player and the chart level, so setting progress in
     * code does not send the volume back to the player.
     */
    private val preampListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                PlayingService.player.setVolume(progress.toFloat())
                chartView.setLevel(progress.toFloat())
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        // Sends the release to the fragment's own handler, so the preamp is saved and reported the
        // same way as a band, with its index read from the preamp slider's tag.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            this@BassEqualizerFragment.onStopTrackingTouch(seekBar)
        }
    }

    private var chartInverted: Boolean = false
    private var levelColored: Boolean = false
    private var textProTinted: Boolean = false

    /**
     * Compares the window height in pixels with 540 dp; activity!! throws if the fragment is not
     * attached.
     */
    private val isTallDisplay: Boolean
        get() {
            val defaultDisplay = activity!!.windowManager.defaultDisplay

            val outSize = Point()
            defaultDisplay.getSize(outSize)
            val minTallPx = ResourceUtils.dpToPxInt(540)
            return outSize.y > minTallPx
        }

    /**
     * Does nothing unless the theme sets eqTextProTinted. When it is set, the filter is applied
     * while selected and cleared otherwise; background!! throws if textPro has no background.
     */
    private fun tintTextPro(selected: Boolean, colorFilter: ColorFilter?) {
        if (textProTinted) {
            textPro.background!!.colorFilter = if (selected) colorFilter else null
        }
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        chartInverted = ResourceUtils.resolveBooleanAttr(R.attr.eqChartInverted, activity!!)
        levelColored = ResourceUtils.resolveBooleanAttr(R.attr.eqLevelChartColored, activity!!)
        textProTinted = ResourceUtils.resolveBooleanAttr(R.attr.eqTextProTinted, activity!!)

        // Chart colours are set only when the theme defines eqChartColor. The fill falls back to
        // the line colour when eqChartFillColor is missing, and the level drawable is set only if
        // eqChartLevelColor is defined.
        val chartResId = ResourceUtils.resolveAttributeResourceId(R.attr.eqChartColor, activity!!)
        if (chartResId != 0) {
            val fillResId = ResourceUtils.resolveAttributeResourceId(R.attr.eqChartFillColor, activity!!)

            chartView.setColors(
                    resources.getColor(chartResId),
                     resources.getColor(if (fillResId != 0) fillResId else chartResId),
                    !chartInverted)
            val levelResId = ResourceUtils.resolveAttributeResourceId(R.attr.eqChartLevelColor, activity!!)
            if (levelResId != 0) {
                chartView.setLevelForeground(ContextCompat.getDrawable(activity!!, levelResId))
            }
        }
    }

    /**
     * Reads fields band0 to band11 by reflection, so PresetData must declare them as Int. A
     * missing or unreadable field becomes an IllegalStateException, and bands already applied
     * before it stay changed. band12 is the preamp and the chart level; btn13 and btn27 select
     * limit and pro.
     */
    override fun applyPreset(preset: PresetData) {
        val list = ArrayList<PointF>()
        for (i in 0 until bandCount) {
            try {
                val progress = preset.javaClass.getDeclaredField("band$i").get(preset) as Int
                seekBands[i].progress = progress
                textBands[i].text = formatDb(progress)
                list.add(PointF(i.toFloat(), progress.toFloat()))
            } catch (e: IllegalAccessException) {
                throw IllegalStateException(e)
            } catch (e: NoSuchFieldException) {
                throw IllegalStateException(e)
            }

        }
        seekPreamp.progress = preset.band12
        chartView.setPoints(list, preset.band12.toFloat())

        buttonLimit.isSelected = preset.btn13
        viewPro.isSelected = preset.btn27
        tintTextPro(preset.btn27, AbsMainActivity.colorFilter)
    }

    /**
     * Sliders are tinted only in the dark theme, and thumbs only when lightTheme is also set. The
     * progress layer is looked up by android.R.id.progress, so any other progress drawable is
     * skipped.
     */
    override fun applyColorFilter(colorFilter: ColorFilter?) {
        tintTextPro(viewPro.isSelected, colorFilter)
        if (darkTheme) {
            setSeekBarColorFilter(seekPreamp, colorFilter, lightTheme)
            for (i in 0 until bandCount) {
                val seekBar = seekBands[i]
                if (lightTheme) {
                    getSeekBarThumb(seekBar)?.colorFilter = colorFilter
                }
                (seekBar.progressDrawable as LayerDrawable?)?.findDrawableByLayerId(android.R.id.progress)?.colorFilter = colorFilter
            }
        }
        if (levelColored) {
            chartView.setColors(AbsMainActivity.themeColor, AbsMainActivity.themeColor, chartInverted)
        }
    }

    /**
     * The order of these lists is the band index used everywhere else, so seekN and textSeekN must
     * sit at index N-1. Each slider's tag read by readTagInt must match that position.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        seekBands = ArrayList()
        seekBands.add(view.findViewById(R.id.seek1)!!)
        seekBands.add(view.findViewById(R.id.seek2)!!)
        seekBands.add(view.findViewById(R.id.seek3)!!)
        seekBands.add(view.findViewById(R.id.seek4)!!)
        seekBands.add(view.findViewById(R.id.seek5)!!)
        seekBands.add(view.findViewById(R.id.seek6)!!)
        seekBands.add(view.findViewById(R.id.seek7)!!)
        seekBands.add(view.findViewById(R.id.seek8)!!)
        seekBands.add(view.findViewById(R.id.seek9)!!)
        seekBands.add(view.findViewById(R.id.seek10)!!)
        seekBands.add(view.findViewById(R.id.seek11)!!)
        seekBands.add(view.findViewById(R.id.seek12)!!)

        textBands = ArrayList()
        textBands.add(view.findViewById(R.id.textSeek1)!!)
        textBands.add(view.findViewById(R.id.textSeek2)!!)
        textBands.add(view.findViewById(R.id.textSeek3)!!)
        textBands.add(view.findViewById(R.id.textSeek4)!!)
        textBands.add(view.findViewById(R.id.textSeek5)!!)
        textBands.add(view.findViewById(R.id.textSeek6)!!)
        textBands.add(view.findViewById(R.id.textSeek7)!!)
        textBands.add(view.findViewById(R.id.textSeek8)!!)
        textBands.add(view.findViewById(R.id.textSeek9)!!)
        textBands.add(view.findViewById(R.id.textSeek10)!!)
        textBands.add(view.findViewById(R.id.textSeek11)!!)
        textBands.add(view.findViewById(R.id.textSeek12)!!)

        viewPro = view.findViewById(R.id.viewPro)!!
        viewPro.setOnClickListener(this)
        textPro = view.findViewById(R.id.textPro)!!

        chartView = view.findViewById(R.id.chartView)!!

        seekPreamp = view.findViewById(R.id.seekPreamp)!!
        seekPreamp.setOnSeekBarChangeListener(preampListener)
        buttonLimit = view.findViewById(R.id.button13)!!
        buttonLimit.setOnClickListener(this)
        view.findViewById<View>(R.id.btnReset)!!.setOnClickListener(this)

        for (i in 0 until bandCount) {
            val seekBar = seekBands[i]
            // Saved-state restore is turned off so that progress always comes from preferences or
            // a preset, not from the view's saved state.
            seekBar.isSaveEnabled = false
            seekBar.setOnTouchListener(SeekBarTouchBlocker())
            seekBar.setOnSeekBarChangeListener(this)
        }
        seekPreamp.isSaveEnabled = false
        seekPreamp.setOnTouchListener(ViewPressSetter(seekPreamp, view.findViewById(R.id.textPreamp)!!))

        addExtraBands(view)
    }

    /**
     * When enabled, loads the 13 stored levels and both toggles. When disabled, every level is 50
     * (0 dB), both toggles are off, and the sliders are dimmed to half alpha and made inert. Index
     * 12 is always the preamp.
     */
    override fun applyEnabledState(enabled: Boolean) {
        val values: IntArray
        var limit = false
        var pro = false
        if (enabled) {
            values = loadBands(App.preferences)
            limit = App.preferences.getBoolean("btn13", false)
            pro = App.preferences.getBoolean("btnPro", false)

        } else {
            values = IntArray(bandCount + 1)
            Arrays.fill(values, 50)
        }
        updateChart(values)
        for (i in 0 until bandCount) {
            val seekBar = seekBands[i]
            seekBar.isEnabled = enabled
            seekBar.alpha = if (enabled) 1f else 0.5f

            val value = values[i]
            seekBar.progress = value
            textBands[i].text = formatDb(value)
        }
        buttonLimit.isSelected = limit
        viewPro.isSelected = pro
        tintTextPro(pro, AbsMainActivity.colorFilter)

        seekPreamp.progress = values[12]
        seekPreamp.isEnabled = enabled
        seekPreamp.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * While the host reports the equalizer as off, a click only refreshes the power icon and
     * changes nothing else.
     */
    override fun onClick(v: View) {
        if (!isEqualizerEnabledInHost) {
            updatePowerIcon()
            return
        }
        when (v.id) {
            R.id.button13 -> setLimitEnabled(!v.isSelected)
            R.id.viewPro -> setProEnabled(!v.isSelected)
            R.id.btnReset -> resetEqualizer()
        }
    }

    /**
     * The band index comes from the slider's tag, not the list. For example, progress 80 on tag 3
     * moves chart point 3 to y 80, labels it "9.0 db" and sends 80 to the player.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val position = EqualizerFragment2.readTagInt(seekBar)
            chartView.setPoint(position, PointF(position.toFloat(), progress.toFloat()))
            textBands[position].text = formatDb(progress)
            PlayingService.player.setEqBand(progress.toFloat(), position)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Saves and notifies first, then returns unless bassWarningShown is true. The dialog appears
     * only with the limit off and progress above LIMIT_LEVEL (66, about 4.8 dB) on bands 0–2; a
     * release at 66 itself does not trigger it.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val bandIndex = EqualizerFragment2.readTagInt(seekBar)
        EqualizerFragment2.saveBandLevel(seekBar.progress, bandIndex)
        notifyHostChanged()
        if (!bassWarningShown) {
            return
        }
        if (!buttonLimit.isSelected && seekBar.progress > LIMIT_LEVEL && (bandIndex == 0 || bandIndex == 1 || bandIndex == 2)) {
            showBassWarningDialog()
        }
    }

    /**
     * Fixes the chart axes at x 0–11 (one per band) and y 0–100 (progress), with values[12] as the
     * preamp level line.
     */
    private fun updateChart(values: IntArray) {
        val pointList = ArrayList<PointF>()
        for (i in 0 until bandCount) {
            pointList.add(PointF(i.toFloat(), values[i].toFloat()))
        }
        chartView.setData(0f, 11f,
                0f, 100f, pointList, values[12].toFloat())
    }

    /**
     * Stores and applies progress 50 (0 dB) for every band and the preamp, clears both toggles in
     * preferences and the player, then redraws through applyPreset with the same flat values
     * before notifying the host.
     */
    private fun resetEqualizer() {
        for (j in 0 until bandCount) {
            EqualizerFragment2.saveBandLevel(50, j)
        }
        PlayingService.player.clearEqualizer()
        PlayingService.player.setVolume(50f)
        App.preferences.edit()
                .putInt("equal12", 50)
                .putBoolean("btn13", false)
                .putBoolean("btnPro", false)
                .apply()
        PlayingService.player.setReducedEqEnabled(false)
        PlayingService.player.setProVolume(false, -1)
        applyPreset(PresetData(50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, false, false))
        notifyHostChanged()
    }

    /**
     * Runs only in portrait on a display taller than 540 dp, and only when the theme names a band
     * layout. It adds 11 inflated views at child indices 2, 4, … 22. Each insert goes above the
     * earlier ones, so they end up alternating with the original children from index 2 on, and the
     * container must already hold at least 12 children.
     */
    private fun addExtraBands(view: View) {
        if (ResourceUtils.isLandscape() || !isTallDisplay) {
            return
        }
        val bandId = ResourceUtils.resolveAttributeResourceId(R.attr.eqBandLayoutId, activity!!)
        if (bandId == 0) {
            return
        }
        var hasWeights = false
        val layoutInflater = LayoutInflater.from(activity)
        val verticalSliders = view.findViewById<View>(R.id.verticalSliders) as LinearLayout
        for (i in 2..22 step 2) {
            val band = layoutInflater.inflate(bandId, verticalSliders, false)
            val params = band.layoutParams
            verticalSliders.addView(band, i, params)
            // Only the first inflated view is checked; if it carries a nonzero weight, every
            // slider's parent drops its weight and wraps its content, so the added views take the
            // spare height.
            if (i == 2) {
                hasWeights = params is LinearLayout.LayoutParams && params.weight != 0f
            }
        }

        if (hasWeights) {
            for (seekBar in seekBands) {
                val lp = (seekBar.parent as ViewGroup).layoutParams
                if (lp is LinearLayout.LayoutParams) {
                    lp.weight = 0f
                    lp.height = FrameLayout.LayoutParams.WRAP_CONTENT
                }
            }
        }
    }

    /**
     * Updates the button, the stored "btn13" flag and the player, then notifies the host, so all
     * four agree afterwards.
     */
    private fun setLimitEnabled(enabled: Boolean) {
        buttonLimit.isSelected = enabled
        App.preferences.edit().putBoolean("btn13", enabled).apply()
        PlayingService.player.setReducedEqEnabled(enabled)
        notifyHostChanged()
    }

    /**
     * Passes the current preamp progress so the player can apply pro volume at that level.
     */
    private fun setProEnabled(enabled: Boolean) {
        viewPro.isSelected = enabled
        tintTextPro(enabled, AbsMainActivity.colorFilter)
        App.preferences.edit().putBoolean("btnPro", enabled).apply()
        val player = PlayingService.player
        player.setProVolume(enabled, seekPreamp.progress)
        notifyHostChanged()
    }

    companion object {
        /**
         * loadBands always reads exactly 13 keys and writes indices 0–12, so bandCount must stay
         * 12 or loadBands and the index-12 reads elsewhere would go out of step.
         */
        private var bandCount = 12
        private var LIMIT_LEVEL = 66

        /**
         * The 12 peak bands as the player reads them: stored progress, its gain in dB, and the
         * band count.
         */
        val bandValues = BandValues()

        class BandValues {
            // Drops index 12, so callers get only the band levels without the preamp.
            fun load(prefs: SharedPreferences): IntArray = loadBands(prefs).copyOf(bandCount)

            fun convert(progress: Float): Float = progressToDb(progress)

            fun count(): Int = bandCount
        }

        /**
         * Maps progress 0–100 linearly to -15..15 dB: 0 gives -15, 50 gives 0, 66 gives 4.8 and
         * 100 gives 15.
         */
        fun progressToDb(value: Float): Float {
            return 3 * value / 10 - 15
        }

        /**
         * The ±15 ends are printed as whole numbers. Other values get one decimal, or none in
         * legacy mode, so progress 66 shows as "4.8 db", or "5 db" in legacy mode.
         */
        private fun formatDb(progress: Int): String {
            val value = progressToDb(progress.toFloat())
            return if (value == 15f) "15 db" else if (value == -15f) "-15 db" else if (!EqualizerFragment2.isLegacyMode) {
                String.format("%.1f db", value)
            } else {
                String.format("%.0f db", value)
            }
        }

        fun getBandCount(): Int {
            return bandCount
        }

        /**
         * Every missing key defaults to 50 (0 dB), and a null prefs throws at the first read.
         */
        fun loadBands(prefs: SharedPreferences?): IntArray {
            val values = IntArray(getBandCount() + 1)
            values[0] = prefs!!.getInt("equal0", 50)
            values[1] = prefs.getInt("equal1", 50)
            values[2] = prefs.getInt("equal2", 50)
            values[3] = prefs.getInt("equal3", 50)
            values[4] = prefs.getInt("equal4", 50)
            values[5] = prefs.getInt("equal5", 50)
            values[6] = prefs.getInt("equal6", 50)
            values[7] = prefs.getInt("equal7", 50)
            values[8] = prefs.getInt("equal8", 50)
            values[9] = prefs.getInt("equal9", 50)
            values[10] = prefs.getInt("equal10", 50)
            values[11] = prefs.getInt("equal11", 50)
            values[12] = prefs.getInt("equal12", 50)
            return values
        }

    }
}
