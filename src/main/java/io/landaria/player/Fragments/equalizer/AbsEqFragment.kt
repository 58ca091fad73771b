/*
 * Base class for the equalizer screens that sit inside an EqualizerFragment2 parent. onCreate
 * reads the power-saving flags and the per-screen bass-warning flag. onViewCreated and
 * onDestroyView add and remove the subclass's controls from the activity's sliding menu ignore
 * list. onActivityCreated resolves theme and support state, applies the shared color filter, runs
 * the one-time showcase or reattaches a restored bass dialog, and applies the host's enabled
 * state. Subclasses supply the controls, showcase mode, preset and filter handling. The companion
 * tints seek bars.
 */
package io.landaria.player.Fragments.equalizer

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsSeekBar
import android.widget.SeekBar

import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.Dialogs.AlertDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper

abstract class AbsEqFragment : BaseFragment() {
    protected open val bassWarningMessageResId: Int
        get() = 2131231205
    protected val equalizerEnabled: Boolean
        get() = isEqualizerEnabled
    protected val equalizerSupported: Boolean
        get() = isEqualizerSupported
    protected val darkTheme: Boolean
        get() = isDarkTheme
    protected val lightTheme: Boolean
        get() = isLightTheme
    protected abstract val controlViews: List<View>

    private var powerSaving: Boolean = false
    private var isLightTheme: Boolean = false
    private var isDarkTheme: Boolean = false
    private var isEqualizerSupported: Boolean = false
    private var isEqualizerEnabled: Boolean = false

    protected open val preferenceKey: String?
        get() = null
    /**
     * Starts false. It is loaded from preferenceKey with default true, and becomes false once the
     * warning dialog has been shown.
     */
    private var isBassWarningShown = false
    protected val bassWarningShown: Boolean
        get() = isBassWarningShown
    /**
     * The cast fails if the fragment has no parent or the parent is another type.
     */
    val hostFragment: EqualizerFragment2
        get() = parentFragment as EqualizerFragment2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when "powersaving" is set and "powereffects" is set or absent.
        powerSaving = App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("powereffects", true)
        setHasOptionsMenu(true)
        // Screens that keep the default null key skip the load, so the flag stays false.
        preferenceKey?.let {
            isBassWarningShown = App.preferences.getBoolean(it, true)
        }
    }

    /**
     * Registering each control as ignored keeps the sliding menu from reacting to touches on it.
     */
    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super<BaseFragment>.onViewCreated(root, savedInstanceState)
        val list = controlViews
        val menu = absActivity?.slidingMenu
        for (v in list)
            menu?.addIgnoredView(v)
    }

    /**
     * controlViews is read again here, so it must return the same views that were registered in
     * onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val list = controlViews
        val menu = absActivity!!.slidingMenu
        for (v in list)
            menu.removeIgnoredView(v)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isLightTheme = ResourceUtils.resolveBooleanAttr(2130772135, activity!!)
        isDarkTheme = ResourceUtils.resolveBooleanAttr(2130772279, activity!!)
        isEqualizerSupported = (activity as EqualizerActivity).updateVisuals()
        // The equalizer counts as enabled when this attribute resolves to resource id 0.
        isEqualizerEnabled = ResourceUtils.resolveAttributeResourceId(2130772346, activity!!) == 0
        applyColorFilter(AbsMainActivity.colorFilter)
        // On a fresh start, each showcase mode is shown once; mode ordinal 2 uses
        // "showcase_equalizer_2", which is then set to false. After recreation, a restored bass
        // dialog has no listener, so it is found by tag and rewired.
        if (savedInstanceState == null) {
            val m = showCaseMode
            if (App.preferences.getBoolean("showcase_equalizer_${m.ordinal}", true)) {
                absActivity!!.showShowCase(m)
                App.preferences.edit().putBoolean("showcase_equalizer_${m.ordinal}", false).apply()
            }
        } else
            (activity!!.supportFragmentManager.findFragmentByTag("AlertBassDialog") as AlertDialog?)?.resultListener = { onBassWarningConfirmed() }
        // The host fragment's state decides the control state, not the theme-derived flag.
        applyEnabledState(isEqualizerEnabledInHost)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_show_case) {
            absActivity!!.showShowCase(showCaseMode)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(2131755022, menu)
    }

    /**
     * Picks the toast from the power-saving value read in onCreate.
     */
    protected fun updatePowerIcon() {
        if (powerSaving)
            ToastHelper.showResource(2131231065)
        else
            ToastHelper.showResource(2131231219)
    }

    protected val isEqualizerEnabledInHost: Boolean
        get() = hostFragment.isEqualizerEnabled()

    abstract val showCaseMode: ShowCaseDialog.ShowCaseMode

    /**
     * Math.round rounds half up, so 0.49f and -0.5f count as zero, while 0.5f and -0.6f do not.
     */
    protected fun isZero(f: Float) = Math.round(f) == 0

    abstract fun applyEnabledState(enabled: Boolean)

    /**
     * Lets the host re-check whether the current settings still match the selected preset.
     */
    fun notifyHostChanged() {
        hostFragment.checkPresetChanged()
    }

    /**
     * Clears and persists the flag before showing, so the warning appears only once for this key.
     * The tag matches the lookup in onActivityCreated.
     */
    protected fun showBassWarningDialog() {
        isBassWarningShown = false
        App.preferences.edit().putBoolean(preferenceKey, false).apply()
        AlertDialog.newInstance(2130903126, bassWarningMessageResId).apply {
            resultListener = { onBassWarningConfirmed() }
            showDialog(this@AbsEqFragment.activity!!.supportFragmentManager, "AlertBassDialog")
        }
    }

    /**
     * No-op by default; subclasses override it to act once the warning is confirmed.
     */
    protected open fun onBassWarningConfirmed() = Unit

    abstract fun applyPreset(data: PresetData)

    abstract fun applyColorFilter(filter: ColorFilter?)

    companion object {
        fun getSeekBarThumb(seekBar: SeekBar): Drawable? =
            if (Build.VERSION.SDK_INT >= 16) {
                seekBar.thumb
            } else
                // Before API 16 the thumb is only reachable through the private mThumb field
                try {
                    val field = AbsSeekBar::class.java.getDeclaredField("mThumb")
                    field.isAccessible = true
                    field.get(seekBar) as Drawable
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                } catch (e: NoSuchFieldException) {
                    throw RuntimeException(e)
                }

        // The progress drawable must be a LayerDrawable with a progress layer, or the cast fails.
        // A layered thumb gets only its equalizer_background layer tinted, a plain thumb is tinted
        // whole, and a null thumb is skipped.
        fun setSeekBarColorFilter(seekBar: SeekBar, filter: ColorFilter?, setThumb: Boolean) {
            var d = (seekBar.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress)
            d.colorFilter = filter
            if (setThumb) {
                d = AbsEqFragment.getSeekBarThumb(seekBar)
                if (d is LayerDrawable) {
                    d.findDrawableByLayerId(R.id.equalizer_background).colorFilter = filter
                } else
                    d?.colorFilter = filter
            }
        }
    }
}
