/*
 * Hosts a three-tab equalizer screen (bands and two effect pages) and applies, saves and deletes
 * presets. Each preset value is written into the shared App.preferences and pushed to
 * PlayingService.audio(). onCreate reads the enabled and power-saving flags first, and these
 * decide which menu item is shown. initView builds tabHost, which onActivityCreated then uses for
 * the action bar preset title, the tab dividers, the color filter listener and any restored
 * dialogs. Selecting a preset runs applyPresetBasics, applyFirstEffects and applySecondEffects on
 * one editor. Each step only changes effects whose stored value differs from the preset's.
 */
package io.landaria.player.Fragments.equalizer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.media.audiofx.AudioEffect
import android.os.Bundle
import android.support.annotation.AttrRes
import android.support.v7.app.ActionBar
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.un4seen.bass.BASS

import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.PresetsDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.DisplayUtils
import io.landaria.player.Utils.MessageHelper
import io.landaria.player.Views.AnimFragmentTabHost
import io.landaria.player.Views.ViewTint

class EqualizerHostFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, View.OnClickListener, NewPlaylistDialog.NewPlaylistListener, PresetsDialog.PresetsListener {
    companion object {
        /**
         * Preference key for the selected preset's list position; it is readable from outside but
         * can only be set inside this class.
         */
        var presetPosKey = "preset_pos"
            private set
        var presetNameKey = "preset_name"
            private set
        /**
         * Position stored when the current settings match no saved preset, as set by
         * showUnsavedPreset.
         */
        var noPresetPos = -1
            private set
        val disabledFlag = false
        private var equalizerKey = "equalizer"

        private var enableMenuId = 294034
        private var disableMenuId = 948753
        private var systemEqMenuId = 486480

        /**
         * Float band values use the key prefix "equalF" followed by the band number, e.g.
         * saveBandFloat(0.4f, 16) writes "equalF16"; applyFirstEffects and savePreset read those
         * same keys.
         */
        fun saveBandFloat(value: Float, bandNumber: Int) {
            val sp = App.preferences
            val editor = sp.edit()
            editor.putFloat("equalF" + bandNumber, value)
            editor.apply()
        }

        /**
         * Integer band values use the prefix "equal", e.g. saveBandInt(70, 3) stores 70 under
         * "equal3".
         */
        fun saveBandInt(progress: Int, bandNumber: Int) {
            val sp = App.preferences
            val ed = sp.edit()
            ed.putInt("equal" + bandNumber, progress)
            ed.apply()
        }

        /**
         * Accepts a tag that is an Int or a numeric String; a non-numeric String makes parseInt
         * throw NumberFormatException, and a null tag or any other type throws
         * IllegalArgumentException.
         */
        fun parseTagId(view: View): Int {
            val tag = view.tag
            return when (tag) {
                is String -> Integer.parseInt(tag)
                is Int -> tag
                else -> throw IllegalArgumentException("tag not instance of Integer and String")
            }
        }
    }

    private var powerSaving = false
    var equalizerEnabled = false
        private set
    lateinit var tabHost: AnimFragmentTabHost
    lateinit var presetText: String
    private var unselectedTextColors: ColorStateList? = null
    lateinit var editPresetsView: TextView
    private var tabsColored = false

    /**
     * Maps the selected tab index to the tag given in initView, so the order of addTab calls there
     * must match these indices; the result is null if that child fragment is not attached yet.
     */
    val currentEqFragment: AbsEqFragment?
        get() {
            return when (tabHost.currentTab) {
                0 -> childFragmentManager.findFragmentByTag("Bands") as AbsEqFragment?
                1 -> childFragmentManager.findFragmentByTag("Effects1") as AbsEqFragment?
                2 -> childFragmentManager.findFragmentByTag("Effects2") as AbsEqFragment?
                else -> throw IllegalArgumentException("unknown page")
            }
        }

    override val layoutRes: Int
        get() = R.layout.equalizer_host


    override fun onColorFilterChanged(filter: ColorFilter?) {
        // Headless instances have no tab views to recolor, so they return before touching tabHost.
        if (isHeadlessFragment) return
        currentEqFragment?.updateColorFilter(filter)
        applyTabGradient()
    }

    /**
     * кроме задания ColorFilter для устанавливаемого градиентом drawable'а нужно обновить цвета текста
     * для табов
     */
    private fun applyTabGradient() {
        // Text colors are refreshed even when tabs are not gradient-colored; only the gradient
        // tint below depends on tabsColored.
        refreshTabTextColors()

        if (!tabsColored) return

        val tabWidget = tabHost.tabWidget
        val filter = AbsMainActivity.colorFilter
        for (i in 0..2) {
            var view = tabWidget.getChildTabViewAt(i)
            // Tab layouts that contain a viewGradient child get the tint on that child; otherwise
            // the whole tab view is tinted.
            val tempView = view.findViewById<View>(R.id.viewGradient)
            if (tempView != null) {
                view = tempView
            }

            ViewTint.applyColorFilter(view, filter)
            view.invalidate()
        }
    }

    /**
     * подсвечивает текст и иконку текущей вкладки, у остальных вкладок сбрасывает цвета
     */
    private fun refreshTabTextColors() {
        // unselectedTextColors is only captured in initView when the theme asks for a colored
        // active tab, so with the attribute off this does nothing.
        if (unselectedTextColors == null) {
            return
        }

        val tabWidget = tabHost.tabWidget

        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)

            val tv = tabView.findViewById<TextView>(R.id.textTab)
            val iv = tabView.findViewById<ImageView>(R.id.imageIcon)
            if (i == tabHost.currentTab) {
                tv.setTextColor(AbsMainActivity.themeColor)
                iv.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                tv.setTextColor(unselectedTextColors)
                iv.clearColorFilter()
            }
        }
    }


    /**
     * Persists name and position together so the preset dialog can reopen on the same row;
     * editPresetsView is lateinit and set in onActivityCreated, so this must not run earlier.
     */
    private fun setPresetName(string: String, position: Int) {
        presetText = string
        val ed = App.preferences.edit()
        ed.putString(presetNameKey, presetText).putInt(presetPosKey, position).apply()
        editPresetsView.text = presetText
    }

    /**
     * создаёт вкладку для тав хоста
     * @param iconId иконка для вкладки
     * @param sName название вкладки
     * @param backgroundId ресурс для бэкраунда вкладки, 0 для дефолтного значения
     * @return готовая кнопка для таб хоста
     */
    private fun createTabView(@AttrRes iconId: Int, sName: String, @AttrRes backgroundId: Int): View {
        val layoutInflater = getMainActivity()

        // Inflates with tabHost.tabWidget as parent but does not attach, because addTab attaches
        // the indicator itself.
        val tabView = layoutInflater!!.inflateView(DisplayUtils.resourceIdFromAttr(R.attr.layout_tabs_equalizer, activity!!), tabHost.tabWidget, false)!!

        val icon = tabView.findViewById<ImageView>(R.id.imageIcon)
        icon.setImageResource(DisplayUtils.resourceIdFromAttr(iconId, activity!!))

        val textTab = tabView.findViewById<TextView>(R.id.textTab)
        textTab.text = sName

        val height = DisplayUtils.dimensionFromAttr(R.attr.equalizer_tab_height, activity!!)
        // Width 0 with weight 1 makes the three tabs share the widget width equally.
        val layoutParams = LinearLayout.LayoutParams(0, height)
        layoutParams.weight = 1f
        tabView.layoutParams = layoutParams

        // A zero backgroundId means the default tab background, which is applied only if the theme
        // defines it; a given attribute falls back to the default when it resolves to no drawable.
        if (backgroundId == 0) {
            val background = DisplayUtils.drawableFromAttr(R.attr.equalizer_tab_background, activity!!)
            if (background != null) {
                tabView.setBackgroundDrawable(background)
            }
        } else {
            val background = DisplayUtils.drawableFromAttr(backgroundId, activity!!) ?: DisplayUtils.drawableFromAttr(R.attr.equalizer_tab_background, activity!!)
            tabView.setBackgroundDrawable(background)
        }
        return tabView
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.bar_equalizer, menu)

        // Only one of enable and disable is added, chosen by equalizerEnabled; the toggle handlers
        // call invalidateOptionsMenu so the menu is rebuilt with the other item.
        if (equalizerEnabled) {
            menu!!.add(0, disableMenuId, 0, getString(R.string.disable)).setIcon(DisplayUtils.resourceIdFromAttr(R.attr.context_menu_ic_disable, context!!)).isVisible = false
        } else {
            menu!!.add(0, enableMenuId, 0, getString(R.string.enable)).setIcon(DisplayUtils.resourceIdFromAttr(R.attr.context_menu_ic_disable, context!!)).isVisible = false
        }

        menu.add(0, systemEqMenuId, 0, R.string.equalizer_system).setIcon(DisplayUtils.resourceIdFromAttr(R.attr.context_menu_ic_system_equalizer, context!!)).isVisible = false
    }

    private fun applyFirstEffects(pr: PresetData, ed: SharedPreferences.Editor) {
        // Effects switched off are treated as 0 here, as in savePreset, so the preset comparison
        // sees what the user actually hears.
        val booleans = EqualizerEffFirstFragment.readEnabledStates(App.preferences)

        // btn14 and equal15 are compared with their stored values (defaults false and 100) and are
        // only re-applied on change.
        if (pr.btn14 != App.preferences.getBoolean("btn14", false)) {
            ed.putBoolean("btn14", pr.btn14)
            PlayingService.audio().setBtn14Enabled(pr.btn14)
        }

        if (pr.band15 != App.preferences.getInt("equal15", 100)) {
            ed.putInt("equal15", pr.band15)
            PlayingService.audio().setEffect15(pr.band15.toFloat(),
                    PlayingService.audio().channel())
        }

        val band16 = if (booleans[0]) App.preferences.getFloat("equalF16", 0f) else 0f
        val band17 = if (booleans[1]) App.preferences.getFloat("equalF17", 0f) else 0f
        val band18 = if (booleans[2]) App.preferences.getFloat("equalF18", 0f) else 0f
        val band19 = if (booleans[3]) App.preferences.getFloat("equalF19", 0f) else 0f

        // Example: stored equalF16 is 0.4 but effect 16 is off, so band16 is 0; a preset value of
        // 0.4 differs, band16 is not above 0, so the effect is enabled on the current channel and
        // btn16 becomes true. A preset value of 0 always disables the effect.
        if (pr.band16 != band16) {
            ed.putFloat("equalF16", pr.band16)
            if (pr.band16 == 0f) {
                PlayingService.audio().disableEffect16()
                ed.putBoolean("btn16", false)
            } else {
                // A positive current value means the effect is already running, so only its
                // parameter is updated rather than enabling it again.
                if (band16 > 0) {
                    PlayingService.audio().updateEffect16(pr.band16)
                } else {
                    PlayingService.audio().enableEffect16(
                            PlayingService.audio().channel(), pr.band16)
                    ed.putBoolean("btn16", true)
                }
            }
        }

        // Same enable, update or disable rule as effect 16, for equalF17 and btn17.
        if (pr.band17 != band17) {
            ed.putFloat("equalF17", pr.band17)
            if (pr.band17 == 0f) {
                PlayingService.audio().disableEffect17()
                ed.putBoolean("btn17", false)
            } else {
                if (band17 > 0) {
                    PlayingService.audio().updateEffect17(pr.band17)
                } else {
                    PlayingService.audio().enableEffect17(
                            PlayingService.audio().channel(), pr.band17)
                    ed.putBoolean("btn17", true)
                }
            }
        }

        // Same rule for equalF18 and btn18.
        if (pr.band18 != band18) {
            ed.putFloat("equalF18", pr.band18)
            if (pr.band18 == 0f) {
                PlayingService.audio().disableEffect18()
                ed.putBoolean("btn18", false)
            } else {
                if (band18 > 0) {
                    PlayingService.audio().updateEffect18(pr.band18)
                } else {
                    PlayingService.audio().enableEffect18(
                            PlayingService.audio().channel(), pr.band18)
                    ed.putBoolean("btn18", true)
                }
            }
        }

        // Same rule for equalF19 and btn19.
        if (pr.band19 != band19) {
            ed.putFloat("equalF19", pr.band19)
            if (pr.band19 == 0f) {
                PlayingService.audio().disableEffect19()
                ed.putBoolean("btn19", false)
            } else {
                if (band19 > 0) {
                    PlayingService.audio().updateEffect19(pr.band19)
                } else {
                    PlayingService.audio().enableEffect19(
                            PlayingService.audio().channel(), pr.band19)
                    ed.putBoolean("btn19", true)
                }
            }
        }
    }


    private fun applySecondEffects(pr: PresetData, ed: SharedPreferences.Editor) {
        // Index 3 of these states is used below as the current btn25 flag; indices 0 to 2 gate
        // effects 22 to 24.
        val booleans = EqualizerEffSecondFragment.readEnabledStates(App.preferences)

        // Integer effects 20 and 21 default to 100 when unset and are only pushed to audio when
        // the preset differs.
        if (pr.band20 != App.preferences.getInt("equal20", 100)) {
            ed.putInt("equal20", pr.band20)
            PlayingService.audio().setEffect20(pr.band20,
                    PlayingService.audio().channel())
        }

        if (pr.band21 != App.preferences.getInt("equal21", 100)) {
            ed.putInt("equal21", pr.band21)
            PlayingService.audio().setEffect21(
                    PlayingService.audio().channel(), pr.band21)
        }

        val band22 = if (booleans[0]) App.preferences.getFloat("equalF22", 0f) else 0f
        val band23 = if (booleans[1]) App.preferences.getFloat("equalF23", 0f) else 0f
        val band24 = if (booleans[2]) App.preferences.getFloat("equalF24", 0f) else 0f

        // Float effects 22 to 24 follow the same rule as applyFirstEffects: 0 disables and clears
        // the btn flag, a running effect is updated, a stopped one is enabled and flagged.
        if (pr.band22 != band22) {
            ed.putFloat("equalF22", pr.band22)
            if (pr.band22 == 0f) {
                PlayingService.audio().disableEffect22()
                ed.putBoolean("btn22", false)
            } else {
                if (band22 > 0) {
                    PlayingService.audio().updateEffect22(pr.band22)
                } else {
                    PlayingService.audio().enableEffect22(
                            PlayingService.audio().channel(), pr.band22)
                    ed.putBoolean("btn22", true)
                }
            }
        }

        if (pr.band23 != band23) {
            ed.putFloat("equalF23", pr.band23)
            if (pr.band23 == 0f) {
                PlayingService.audio().disableEffect23()
                ed.putBoolean("btn23", false)
            } else {
                if (band23 > 0) {
                    PlayingService.audio().updateEffect23(pr.band23)
                } else {
                    PlayingService.audio().enableEffect23(
                            PlayingService.audio().channel(), pr.band23)
                    ed.putBoolean("btn23", true)
                }
            }
        }
        if (pr.band24 != band24) {
            ed.putFloat("equalF24", pr.band24)
            if (pr.band24 == 0f) {
                PlayingService.audio().disableEffect24()
                ed.putBoolean("btn24", false)
            } else {
                if (band24 > 0) {
                    PlayingService.audio().updateEffect24(pr.band24)
                } else {
                    PlayingService.audio().enableEffect24(
                            PlayingService.audio().channel(), pr.band24)
                    ed.putBoolean("btn24", true)
                }
            }
        }
        // btn25 is a pure on/off effect with no float value, so only its enabled state is
        // compared.
        if (pr.btn25 != booleans[3]) {
            ed.putBoolean("btn25", pr.btn25)
            if (pr.btn25) {
                PlayingService.audio().enableEffect25(PlayingService.audio().channel())
            } else {
                PlayingService.audio().disableEffect25()
            }
        }
    }

    override fun onPresetSelected(pr: PresetData, position: Int) {
        // The name is non-null asserted; a preset without a name throws before anything is
        // applied.
        setPresetName(pr.name!!, position)

        // Only the visible tab's fragment refreshes its controls from the preset; the other tabs
        // are not told here.
        currentEqFragment!!.applyPreset(pr)

        val sp = App.preferences
        val ed = sp.edit()

        // All three steps share one editor so every changed key is written by a single final
        // apply.
        applyPresetBasics(pr, ed)
        applyFirstEffects(pr, ed)
        applySecondEffects(pr, ed)
        ed.apply()
    }

    /**
     * отдельно выносим основные настройки эквалайзера
     * @param pr объект с данными по пресету
     * @param ed объект редактирования для текущих настроек
     */
    private fun applyPresetBasics(pr: PresetData, ed: SharedPreferences.Editor) {
        // btn13 is only toggled on audio when it differs from the stored flag (default false).
        if (pr.btn13 != App.preferences.getBoolean("btn13", false)) {
            PlayingService.audio().setBtn13Enabled(pr.btn13)
            ed.putBoolean("btn13", pr.btn13)
        }

        // Reads the preset's integer fields band0, band1 and so on by reflection, one for each
        // band the bands tab reports; every band is pushed and stored whether or not it changed.
        for (i in 0 until EqualizerBandsFragment.bandCount()) {
            try {
                val f = PresetData::class.java.getDeclaredField("band$i")
                val progressValue = f.getInt(pr)
                PlayingService.audio().setBand(progressValue.toFloat(), i)
                ed.putInt("equal$i", progressValue)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            }

        }
        if (pr.btnPro != App.preferences.getBoolean("btnPro", false)) {
            ed.putBoolean("btnPro", pr.btnPro)
            // Called with -1 as its second argument.
            PlayingService.audio().setProEnabled(pr.btnPro, -1)
        }

        // Band 12 defaults to 50 when unset and is only re-applied on change.
        if (pr.band12 != App.preferences.getInt("equal12", 50)) {
            PlayingService.audio().setBand12(pr.band12)
            ed.putInt("equal12", pr.band12)
        }

        ed.commit()
    }

    override fun checkPresetExists(pls: String): Observable<Boolean> {
        // fromCallable defers the existence check until something subscribes to the Observable.
        return Observable.fromCallable(PresetExistsCallable(pls))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = getMainActivity()!!

        // On the tablet layout the preset title gets a fixed width; otherwise it fills the action
        // bar, and in both cases it is aligned right and centred vertically.
        val fullScreen = SearchResultFragment.isTabletLayout()
        val params = ActionBar.LayoutParams(
                if (fullScreen) resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width) else ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        params.rightMargin = DisplayUtils.dpToPx(10)

        val customView = activity.inflateView(R.layout.edit_presets)!!
        editPresetsView = customView.findViewById<View>(R.id.textCompoundTitle) as TextView
        // Falls back to "Flat" when no preset name has been stored yet.
        presetText = App.preferences.getString(presetNameKey, "Flat") as String
        editPresetsView.text = presetText
        customView.setOnClickListener(this)

        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.f(fullScreen)
            actionBar.e(true)
            actionBar.setCustomView(customView, params)
        }

        // tabHost is lateinit, so initView must have run before this point or accessing it throws.
        val tabWidget = tabHost.tabWidget
        tabWidget.dividerPadding = 0
        tabWidget.setDividerDrawable(DisplayUtils.drawableFromAttr(R.attr.equalizer_tab_divider, getActivity()!!))

        // Registered here and removed in d0, so color changes reach the tabs while both are in
        // effect.
        activity.addColorFilterListener(this)

        tabHost.setAnimations(R.anim.equalizer_enter_left, R.anim.equalizer_exit_left, R.anim.equalizer_enter_right, R.anim.equalizer_exit_right)

        // Dialogs recreated by the fragment manager keep no listener reference, so they are
        // reattached here. Each is looked up in the same manager it was shown with: PresetsDialog
        // in fragmentManager, NewPlaylistDialog in the activity's supportFragmentManager.
        if (savedInstanceState != null) {
            val presetsFrag = fragmentManager!!.findFragmentByTag("PresetsDialog") as PresetsDialog?
            presetsFrag?.setPresetsListener(this)

            val frag = getActivity()!!.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
            frag?.setPlaylistListener(this)
        }

        applyTabGradient()

        // Tab content is padded by the action bar height, plus the status bar height when it is
        // translucent, so it starts below both bars.
        var paddingTop = DisplayUtils.dimensionFromAttr(android.R.attr.actionBarSize, activity)
        if (activity.isStatusBarTranslucent()) {
            paddingTop += activity.statusBarHeight()
        }
        ViewUtils.setPaddings(view!!.findViewById<View>(R.id.realtabcontent), top = paddingTop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Power saving only counts when both "powersaving" and "powereffects" are true, and
        // "powereffects" defaults to true.
        powerSaving = App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("powereffects", true)
        setHasOptionsMenu(true)
        // The equalizer defaults to enabled but is forced off while power saving counts, even if
        // the stored flag is true.
        equalizerEnabled = App.preferences.getBoolean(equalizerKey, true) && !powerSaving
    }

    override fun savePreset(pls: String) {
        // Captures the current stored settings with the same defaults and zeroing of disabled
        // effects that applyFirstEffects and applySecondEffects compare against, so reselecting
        // the saved preset changes nothing.
        val booleans = EqualizerEffFirstFragment.readEnabledStates(App.preferences)
        val booleans2 = EqualizerEffSecondFragment.readEnabledStates(App.preferences)

        AppHolder.getInstance().savePreset(pls,
                App.preferences.getInt("equal0", 50),
                App.preferences.getInt("equal1", 50),
                App.preferences.getInt("equal2", 50),
                App.preferences.getInt("equal3", 50),
                App.preferences.getInt("equal4", 50),
                App.preferences.getInt("equal5", 50),
                App.preferences.getInt("equal6", 50),
                App.preferences.getInt("equal7", 50),
                App.preferences.getInt("equal8", 50),
                App.preferences.getInt("equal9", 50),
                App.preferences.getInt("equal10", 50),
                App.preferences.getInt("equal11", 50),
                App.preferences.getInt("equal12", 50),
                App.preferences.getBoolean("btn13", false),
                App.preferences.getBoolean("btn14", false),
                App.preferences.getInt("equal15", 100),
                if (booleans[0]) App.preferences.getFloat("equalF16", 0f) else 0f, if (booleans[1]) App.preferences.getFloat("equalF17", 0f) else 0f, if (booleans[2]) App.preferences.getFloat("equalF18", 0f) else 0f, if (booleans[3]) App.preferences.getFloat("equalF19", 0f) else 0f,
                App.preferences.getInt("equal20", 100),
                App.preferences.getInt("equal21", 100),
                if (booleans2[0]) App.preferences.getFloat("equalF22", 0f) else 0f, if (booleans2[1]) App.preferences.getFloat("equalF23", 0f) else 0f, if (booleans2[2]) App.preferences.getFloat("equalF24", 0f) else 0f,
                booleans2[3],
                App.preferences.getBoolean("btnPro", false))

        // Takes the new preset's position to be the last one, e.g. with 5 presets after saving the
        // stored position is 4.
        setPresetName(pls, AppHolder.getInstance().countPresets() - 1)
    }

    override fun deletePreset(name: String) {
        AppHolder.getInstance().deletePreset(name)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {

        // Read before the tabs are built; applyTabGradient tints tab views only when this is true.
        tabsColored = DisplayUtils.booleanFromAttr(R.attr.equalizer_tab_colored, activity!!)

        tabHost = view.findViewById<View>(android.R.id.tabhost) as AnimFragmentTabHost
        // Tab fragments are placed into realtabcontent via the child fragment manager, which is
        // where currentEqFragment looks them up.
        tabHost.setup(activity, childFragmentManager, R.id.realtabcontent)

        tabHost.addTab(
                tabHost.newTabSpec("Bands").setIndicator(createTabView(R.attr.equalizer_tab_icon_bands, "Bands", R.attr.equalizer_tab_background_left)),
                EqualizerBandsFragment::class.java, null)

        tabHost.addTab(
                tabHost.newTabSpec("Effects1").setIndicator(createTabView(R.attr.equalizer_tab_icon_eff1, "Effects1", 0)),
                EqualizerEffFirstFragment::class.java, null)

        tabHost.addTab(tabHost.newTabSpec("Effects2").setIndicator(createTabView(R.attr.equalizer_tab_icon_eff2, "Effects2", R.attr.equalizer_tab_background_right)),
                EqualizerEffSecondFragment::class.java, null)


        // The "page" argument only picks the first tab on a fresh start; after recreation the tab
        // host keeps its own state.
        if (savedInstanceState == null && arguments != null) {
            tabHost.currentTab = arguments!!.getInt("page", 0)
        }

        val am = getMainActivity()!!
        val toolbar = am.insetsHelper()
        toolbar?.applyTo(view.findViewById(R.id.linearRoot))

        if (DisplayUtils.booleanFromAttr(R.attr.equalizer_content_tab_active_colored, activity!!)) {
            // The first tab's original text colors are kept as the unselected colors before any
            // tab is recolored, and every tab change re-highlights the selected tab.
            unselectedTextColors = tabHost.tabWidget.getChildTabViewAt(0)
                    .findViewById<TextView>(R.id.textTab)
                    .textColors
            tabHost.setOnTabChangedListener { refreshTabTextColors() }
        }
    }


    override fun onClick(view: View) {
        // Presets can only be chosen while the equalizer is enabled; the dialog opens on the
        // stored preset position (default 0).
        if (equalizerEnabled) {
            val dialog = PresetsDialog.newInstance(App.preferences.getInt(presetPosKey, 0))
            dialog.show(fragmentManager!!, "PresetsDialog")
            dialog.setPresetsListener(this)
        } else {
            MessageHelper.showToast(R.string.error_enable_equalizer)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item!!.itemId

        when (itemId) {
            R.id.itemNewPlaylist -> {
                // The existing preset count is passed to the dialog; the item still falls through
                // to the superclass handler.
                val frag = NewPlaylistDialog.newInstance(3, count = AppHolder.getInstance().countPresets())
                frag.setPlaylistListener(this)
                frag.show(activity!!.supportFragmentManager, "NewPlaylistDialog")
                return super.onOptionsItemSelected(item)
            }
            // Enabling is refused while power saving counts, because onCreate would force it off
            // again.
            enableMenuId -> if (powerSaving) {
                MessageHelper.showToast(R.string.please_disable_powersaving)
            } else {
                // The flag is stored first, then the visible tab and the menu are updated, then
                // audio and the running service are told through the SettingsChanged intent
                // carrying the key and the new value.
                App.preferences.edit().putBoolean(equalizerKey, true).apply()
                updateEqualizerEnabled(true)
                activity!!.invalidateOptionsMenu()

                PlayingService.audio().onEqualizerEnabled()

                activity!!.startService(Intent(activity, PlayingService::class.java)
                        .setAction("io.landaria.player.action.SettingsChanged")
                        .putExtra("Landaria.Key", equalizerKey)
                        .putExtra("Landaria.SettingsValue", true))
            }
            disableMenuId -> {
                // Disabling stores false and notifies the service, but has no power-saving check.
                App.preferences.edit().putBoolean(equalizerKey, false).apply()
                updateEqualizerEnabled(false)
                activity!!.invalidateOptionsMenu()

                activity!!.startService(Intent(activity, PlayingService::class.java)
                        .setAction("io.landaria.player.action.SettingsChanged")
                        .putExtra("Landaria.Key", equalizerKey)
                        .putExtra("Landaria.SettingsValue", false))
                MessageHelper.showToastText(getString(R.string.equalizer_compatible_enabled))
            }
            systemEqMenuId -> {
                // The system effect panel is only offered while this equalizer is off; a value
                // read from the BASS configuration is passed as the audio session.
                if (!equalizerEnabled) {
                    try {
                        val panelIntent = Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL")
                                .putExtra("android.media.extra.AUDIO_SESSION", BASS.BASS_GetConfig(62))
                                .putExtra("android.media.extra.PACKAGE_NAME", activity!!.packageName)
                                .putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC)
                        startActivityForResult(panelIntent, 99)
                    } catch (e: ActivityNotFoundException) {
                        MessageHelper.showToast(R.string.fnct_not_available)
                    }

                } else {
                    MessageHelper.showToastText(getString(R.string.equalizer_disable_to_use_system))
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun savePresetPosition(position: Int) {
        App.preferences.edit().putInt(presetPosKey, position).apply()
    }

    override fun d0() {
        super.d0()
        // The listener added in onActivityCreated is only removed while an activity is still
        // attached, because getMainActivity is non-null asserted.
        if (activity != null) {
            val activity = getMainActivity()!!
            activity.removeColorFilterListener(this)
        }
    }

    override fun showUnsavedPreset() {
        setPresetName(getString(R.string.unsaved), EqualizerHostFragment.noPresetPos)
    }

    /**
     * Writes the unsaved name only when it is not already shown, which avoids repeated preference
     * writes on every control change.
     */
    fun checkPresetUnsaved() {
        if (presetText != getString(R.string.unsaved)) {
            showUnsavedPreset()
        }
    }

    /**
     * Only the visible tab fragment is notified; the other tabs are expected to read
     * equalizerEnabled themselves when shown.
     */
    fun updateEqualizerEnabled(enabled: Boolean) {
        equalizerEnabled = enabled
        currentEqFragment?.onEqualizerEnabledChanged(enabled)
    }
}
