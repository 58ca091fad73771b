/*
 * Runs the equalizer screen: three tabs of child equalizer fragments, a toolbar title that opens
 * the presets dialog, and menu actions to save a preset, turn the built-in equalizer on or off, or
 * open the system audio effect panel. All settings live in App.preferences under "equalN" (int),
 * "equalFN" (float) and "btnN" (boolean) keys, plus the preset name and position keys. Choosing a
 * preset copies each changed value into those keys and into PlayingService.player. onCreate reads
 * the enabled and power-saving flags, initView builds tabHost, and onActivityCreated sets up the
 * toolbar and presetTitle. Preset callbacks need presetTitle, so they only work after
 * onActivityCreated.
 */
package io.landaria.player.Fragments.equalizer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.media.audiofx.AudioEffect
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.appcompat.app.ActionBar
import com.un4seen.bass.BASS
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Activities.inflateView
import io.landaria.player.Datas.PresetData
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.PresetsDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Views.AnimFragmentTabHost
import io.landaria.player.Views.applyColorFilter

/**
 * Acts as the listener for theme colour filter changes, for clicks on the toolbar custom view, and
 * for callbacks from the new-preset and presets dialogs.
 */
class EqualizerFragment2 : BaseFragment(), AbsMainActivity.ColorFilterListener, View.OnClickListener, NewPlaylistDialog.NewPlaylistCallbacks, PresetsDialog.PresetListener {

    /**
     * Set in onActivityCreated. savePresetName writes to it, so any preset callback that runs
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var presetTitle: TextView
    lateinit var tabHost: AnimFragmentTabHost

    /**
     * Holds the name shown in the toolbar: either a saved preset name or the R.string.unsaved
     * text.
     */
    lateinit var presetText: String

    /**
     * Set in onCreate and setEqualizerEnabled. It decides which of the enable or disable menu
     * items is added, whether the presets dialog opens, and whether the system panel may open.
     */
    private var equalizerEnabled = false
    /**
     * True only when "powersaving" is on and "powereffects" is also on (it defaults to on). While
     * true, the equalizer cannot be enabled from the menu.
     */
    private var powerSaving = false

    /**
     * Non-null only when the theme sets colored_tabs_text. It holds the unselected text colours
     * taken from tab 0.
     */
    private var tabTextColors: ColorStateList? = null

    /**
     * Read from the theme attribute colored_main_back in initView.
     */
    private var useGradientTabs = false

    /**
     * Maps the tab index to the tags used in initView. It returns null while the child fragment
     * for that tab is not attached, and throws for any index outside 0..2.
     */
    val currentFragment: AbsEqFragment?
        get() {
            return when (tabHost.currentTab) {
                0 -> childFragmentManager.findFragmentByTag("Bands") as AbsEqFragment?
                1 -> childFragmentManager.findFragmentByTag("Effects1") as AbsEqFragment?
                2 -> childFragmentManager.findFragmentByTag("Effects2") as AbsEqFragment?
                else -> throw IllegalArgumentException("unknown page")
            }
        }

    override val layoutId: Int
        get() = R.layout.activity_equalizer

    fun isEqualizerEnabled(): Boolean = equalizerEnabled

    /**
     * Switches a named preset to the unsaved state with position -1. When the title already reads
     * unsaved it does nothing, so calling it again writes no preferences.
     */
    fun checkPresetChanged() {
        if (presetText != getString(R.string.unsaved)) {
            onSelectionCleared()
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        // tabHost and the child fragments are touched below, so the work is skipped while
        // isUnavailable is true.
        if (isUnavailable) {
            return
        }

        val currentFragment = currentFragment
        if (currentFragment != null) {
            currentFragment.applyColorFilter(colorFilter)
        }
        // Runs even when no child fragment is found, so the tab colours still follow the new
        // filter.
        applyTabGradient()
    }

    private fun applyTabGradient() {
        // Tab text and icon colours are refreshed first, even when gradient tabs are off.
        updateTabColors()
        if (!useGradientTabs) {
            return
        }

        val tabWidget = tabHost.tabWidget
        val colorFilter = AbsMainActivity.colorFilter
        // The range 0..2 matches the three tabs added in initView.
        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)
            // When the tab layout has no viewGradient child, the filter is applied to the whole
            // tab view.
            val viewGradient: View = tabView.findViewById<View>(R.id.viewGradient) ?: tabView
            applyColorFilter(viewGradient, colorFilter)
            viewGradient.invalidate()
        }
    }

    private fun updateTabColors() {
        // Without captured colours (colored_tabs_text is off), the tabs keep their inflated
        // styling.
        val textColors = tabTextColors ?: return

        val tabWidget = tabHost.tabWidget
        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)
            val textView = tabView.findViewById<TextView>(R.id.tv_th_item)!!
            val imageView = tabView.findViewById<ImageView>(R.id.im_th_item)!!
            // The selected tab gets the theme colour and colour filter. The other tabs get back
            // the colours taken from tab 0 and lose their icon filter.
            if (i == tabHost.currentTab) {
                textView.setTextColor(AbsMainActivity.themeColor)
                imageView.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                textView.setTextColor(textColors)
                imageView.clearColorFilter()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_equalizer, menu)

        // Only one of enable or disable is added, based on the current state.
        // invalidateOptionsMenu after a toggle rebuilds the menu, so the item is swapped. All
        // added items start hidden, and onOptionsItemSelected matches them by id.
        if (equalizerEnabled) {
            menu.add(0, disableMenuId, 0, getString(R.string.eq_disable)).setIcon(ResourceUtils.resolveAttributeResourceId(R.attr.menu_ic_disable, context!!)).isVisible = false
        } else {
            menu.add(0, enableMenuId, 0, getString(R.string.eq_enable)).setIcon(ResourceUtils.resolveAttributeResourceId(R.attr.menu_ic_disable, context!!)).isVisible = false
        }
        menu.add(0, systemEqualizerMenuId, 0, R.string.eq_system).setIcon(ResourceUtils.resolveAttributeResourceId(R.attr.menu_ic_system_equalizer, context!!)).isVisible = false
    }

    /**
     * The name and position are stored first, then the visible tab takes the preset. The three
     * apply steps then share one editor. Each step compares preset values with the stored ones and
     * only calls the player for values that differ. If no tab fragment is attached,
     * currentFragment!! throws before any setting is written.
     */
    override fun onPresetSelected(data: PresetData, pos: Int) {
        savePresetName(data.name!!, pos)
        val currentFragment = currentFragment
        currentFragment!!.applyPreset(data)

        val editor = App.preferences.edit()
        applyPresetPrimary(data, editor)
        applyPresetEffects(data, editor)
        applyPresetEqualizer(data, editor)
        editor.apply()
    }

    /**
     * The hasPreset lookup runs when the Observable is subscribed, on whatever scheduler the
     * subscriber picks.
     */
    override fun isNameTaken(pls: String): Observable<Boolean> {
        return Observable.fromCallable(PresetExistsCallable(pls))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val baseActivity = absActivity
        val isLargeLayout = SearchResultFragment.isFeatureAvailable
        val customView = baseActivity!!.inflateView(R.layout.toolbar_fragment_equalizer)
        // On large layouts the custom view is main_list_width wide and the normal title stays
        // visible. Otherwise the custom view fills the toolbar and hides the title.
        val width = if (isLargeLayout) resources.getDimensionPixelSize(R.dimen.main_list_width) else ViewGroup.LayoutParams.MATCH_PARENT
        val lp = ActionBar.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = 21
        lp.rightMargin = ResourceUtils.dpToPxInt(10)

        presetTitle = customView!!.findViewById(R.id.textCompoundTitle)!!

        // Falls back to "Flat" when no preset name has been stored.
        presetText = App.preferences.getString(presetNameKey, "Flat")!!
        presetTitle.text = presetText

        customView.setOnClickListener(this)
        val actionBar = baseActivity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(isLargeLayout)
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setCustomView(customView, lp)
        }

        val tabWidget = tabHost.tabWidget
        tabWidget.setDividerPadding(0)
        tabWidget.setDividerDrawable(ResourceUtils.resolveDrawable(R.attr.divider_main, activity!!))

        baseActivity.setOnColorFilterListener(this)

        tabHost.setTabIcons(R.drawable.toggle_eq_normal_back, R.drawable.toggle_eq_repeatall_back, R.drawable.toggle_eq_shuffle_back, R.drawable.toggle_eq_setup_back)

        // Re-attach callbacks of dialogs restored after recreation
        if (savedInstanceState != null) {
            // onClick shows PresetsDialog with fragmentManager, and the save-as item shows
            // NewPlaylistDialog with the activity's supportFragmentManager. Each lookup here must
            // use the same manager, or the restored dialog is not found.
            val fm = fragmentManager
            val presetsDialog = fm!!.findFragmentByTag("PresetsDialog") as PresetsDialog?
            presetsDialog?.setListener(this)
            val dlg = activity!!.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
            dlg?.setNewPlaylistCallbacks(this)
        }

        applyTabGradient()
        // The tab content is pushed below the toolbar. With a translucent status bar the status
        // bar height is added too. For example, a 168 px action bar plus a 72 px status bar gives
        // a 240 px top margin on teq.
        var actionBarSize = ResourceUtils.resolveDimenPixelSize(android.R.attr.actionBarSize, baseActivity)
        if (baseActivity.isTranslucentStatusBar) {
            actionBarSize += baseActivity.statusBarHeight
        }
        val teq = view!!.findViewById<View>(R.id.teq)
        ViewUtils.setMargins(teq, top = actionBarSize)
    }

    /**
     * Assigns tabHost and the gradient flag. The tab colour code and currentFragment depend on
     * both.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        useGradientTabs = ResourceUtils.resolveBooleanAttr(R.attr.colored_main_back, activity!!)
        tabHost = view.findViewById(android.R.id.tabhost)!!
        tabHost.setup(activity!!, childFragmentManager, R.id.teq)

        // These tags must match the ones in currentFragment, and the order of addTab fixes the
        // indices 0, 1 and 2. A background attr of 0 on the middle tab selects the plain
        // selectable background in createTabView.
        tabHost.addTab(tabHost.newTabSpec("Bands").setIndicator(createTabView(R.attr.tab_bands, "Bands", R.attr.im_selector_left)), BassEqualizerFragment::class.java, null)
        tabHost.addTab(tabHost.newTabSpec("Effects1").setIndicator(createTabView(R.attr.tab_effects1, "Effects1", 0)), EqualizerBandsFragment::class.java, null)
        tabHost.addTab(tabHost.newTabSpec("Effects2").setIndicator(createTabView(R.attr.tab_effects2, "Effects2", R.attr.im_selector_right)), EqualizerFragment::class.java, null)

        // The "page" argument is applied only on first creation, so a recreated fragment does not
        // reset the tab. A missing key opens tab 0.
        if (savedInstanceState == null && arguments != null) {
            val args = arguments
            val selectedPage = args!!.getInt("page", 0)
            tabHost.currentTab = selectedPage
        }
        val baseActivity = absActivity!!
        val statusBarManager = baseActivity.statusBarManager
        statusBarManager?.addContent(view.findViewById<View>(R.id.tab_before_panel))

        if (ResourceUtils.resolveBooleanAttr(R.attr.colored_tabs_text, activity!!)) {
            // Tab 0's inflated text colours become the colours for unselected tabs in
            // updateTabColors.
            val tabText = tabHost.tabWidget.getChildTabViewAt(0).findViewById<TextView>(R.id.tv_th_item)!!
            tabTextColors = tabText.textColors

            // The listener is registered only when tab text colouring is on, because
            // updateTabColors would otherwise return at once.
            tabHost.setOnTabChangedListener { _ ->
                updateTabColors()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.menu_save_as) {
            // The current preset count is passed to the dialog. The new name comes back through
            // onPlaylistCreated. This branch returns the super result rather than true.
            val dlg = NewPlaylistDialog.newInstance(3, plsCount = AppHolder.getInstance().countPresets())
            dlg.setNewPlaylistCallbacks(this)
            dlg.show(activity!!.supportFragmentManager, "NewPlaylistDialog")
            return super.onOptionsItemSelected(item)
        } else if (itemId == enableMenuId) {
            // While power saving is active, enabling is refused with a toast and no setting
            // changes.
            if (powerSaving) {
                ToastHelper.showResource(R.string.eq_no_enable)
            } else {
                // The flag is persisted, the visible tab is updated, and the menu is rebuilt so
                // disable replaces enable. The player's equalizer is reloaded, and the service
                // receives the SettingsChanged action with the key and the new value.
                App.preferences.edit().putBoolean(equalizerKey, true).apply()
                setEqualizerEnabled(true)
                activity!!.invalidateOptionsMenu()
                PlayingService.player.reloadEqualizer()
                activity!!.startService(Intent(activity, PlayingService::class.java)
                        .setAction("io.landaria.player.action.SettingsChanged")
                        .putExtra("Landaria.Key", equalizerKey)
                        .putExtra("Landaria.SettingsValue", true))
            }
        } else if (itemId == disableMenuId) {
            // The disable path mirrors enable, but it does not call reloadEqualizer. It relies on
            // the SettingsChanged intent to the service.
            App.preferences.edit().putBoolean(equalizerKey, false).apply()
            setEqualizerEnabled(false)
            activity!!.invalidateOptionsMenu()

            activity!!.startService(Intent(activity, PlayingService::class.java)
                    .setAction("io.landaria.player.action.SettingsChanged")
                    .putExtra("Landaria.Key", equalizerKey)
                    .putExtra("Landaria.SettingsValue", false))

            ToastHelper.showLongText(getString(R.string.equalizer_compatible_enabled))
        } else if (itemId == systemEqualizerMenuId) {
            // The system effect panel opens only while the built-in equalizer is off. The audio
            // session comes from the BASS config, and the package name and music content type are
            // added. ActivityNotFoundException means no installed app handles the action.
            if (!equalizerEnabled) {
                try {
                    val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                            .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, BASS.BASS_GetConfig(62))
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity!!.packageName)
                    intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
                    startActivityForResult(intent, 99)
                } catch (e: ActivityNotFoundException) {
                    ToastHelper.showResource(R.string.sound_control_not_found)
                }

            } else {
                ToastHelper.showLongText(getString(R.string.equalizer_disable_to_use_system))
            }
        } else {
            return super.onOptionsItemSelected(item)
        }

        // Every branch that was handled, except save-as, reports the item as consumed.
        return true
    }

    companion object {

        /**
         * legacyMode is a constant false, so this always returns false.
         */
        val isLegacyMode: Boolean
            get() = legacyMode

        private val legacyMode = false

        /**
         * Preference keys for the selected preset's position and name. Only the companion can
         * reassign them.
         */
        var presetPosKey = "preset_pos"
            private set
        var presetNameKey = "preset_name"
            private set

        /**
         * The position that means no preset is selected, as written by onSelectionCleared.
         */
        val defaultPresetPos = -1

        private var equalizerKey = "equalizer"

        /**
         * Ids for the menu items created in code. onOptionsItemSelected matches on these values.
         */
        private val enableMenuId = 294034
        private val disableMenuId = 948753
        private val systemEqualizerMenuId = 486480

        /**
         * Accepts an Int tag or a numeric String tag. A non-numeric String throws
         * NumberFormatException, and null or any other type throws IllegalArgumentException.
         */
        fun readTagInt(view: View): Int {
            val tag = view.tag
            if (tag is Int) {
                return tag
            } else if (tag is String) {
                return Integer.parseInt(tag)
            }
            throw IllegalArgumentException("tag not instance of Integer and String")
        }

        /**
         * Stores a float gain under "equalF" plus the index. For example, index 16 is stored under
         * "equalF16", which onPlaylistCreated and applyPresetEffects read.
         */
        fun saveBandGain(gain: Float, index: Int) {
            val editor = App.preferences.edit()
            editor.putFloat("equalF" + index, gain)
            editor.apply()
        }

        /**
         * Stores an int level under "equal" plus the index. For example, index 3 is stored under
         * "equal3", the key applyPresetPrimary writes for field band3.
         */
        fun saveBandLevel(progress: Int, index: Int) {
            val editor = App.preferences.edit()
            editor.putInt("equal" + index, progress)
            editor.apply()
        }
    }

    /**
     * Updates the field, the stored name and position, and the toolbar title together, so all
     * three stay in step.
     */
    private fun savePresetName(name: String, pos: Int) {
        presetText = name
        val editor = App.preferences.edit()
        editor.putString(presetNameKey, presetText).putInt(presetPosKey, pos).apply()
        presetTitle.text = presetText
    }

    /**
     * Inflates the tab layout named by the theme attribute teh into the tab widget without
     * attaching it, then sets the icon from the tabRes attr and the text. A background of 0 uses
     * selectableItemBackground. An attr that does not resolve also falls back to
     * selectableItemBackground.
     */
    private fun createTabView(@AttrRes tabRes: Int, text: String, @AttrRes background: Int): View {
        val mainActivity = absActivity!!
        val resourceId = ResourceUtils.resolveAttributeResourceId(R.attr.teh, activity!!)
        val tabView = mainActivity.inflateView(resourceId, tabHost.tabWidget, false)
        tabView!!.findViewById<ImageView>(R.id.im_th_item)!!.setImageResource(ResourceUtils.resolveAttributeResourceId(tabRes, activity!!))
        tabView.findViewById<TextView>(R.id.tv_th_item)!!.text = text
        val height = ResourceUtils.resolveDimenPixelSize(R.attr.tabHeight, activity!!)
        // Width 0 with weight 1 makes the three tabs share the widget width equally. A 900 px
        // widget gives 300 px per tab.
        val lp = LinearLayout.LayoutParams(0, height)
        lp.weight = 1.0f
        tabView.layoutParams = lp
        if (background == 0) {
            val notableBackground = ResourceUtils.resolveDrawable(R.attr.selectableItemBackground, activity!!)
            if (notableBackground != null) {
                tabView.setBackgroundDrawable(notableBackground)
            }
        } else {
            var bgDrawable = ResourceUtils.resolveDrawable(background, activity!!)
            if (bgDrawable == null) {
                bgDrawable = ResourceUtils.resolveDrawable(R.attr.selectableItemBackground, activity!!)
            }
            tabView.setBackgroundDrawable(bgDrawable)
        }
        return tabView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        powerSaving = App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("powereffects", true)
        setHasOptionsMenu(true)
        // The equalizer defaults to on, but power saving forces it off whatever the preference
        // says.
        equalizerEnabled = App.preferences.getBoolean(equalizerKey, true) && !powerSaving
    }

    /**
     * Saves the current preferences as a new preset. Levels default to 50, and keys 15, 20 and 21
     * default to 100. A gain is saved only when its button flag is set. For example, equalF16 at
     * 2.0 with the first flag off is saved as 0.
     */
    override fun onPlaylistCreated(pls: String) {
        // Each array's indices 0 to 3 are the button flags for that tab's effects. Index 3 of the
        // second array is saved as a boolean.
        val equalizerBands2Readed = EqualizerBandsFragment.loadButtonStates(App.preferences)
        val equalizerBands3Readed = EqualizerFragment.loadButtonStates(App.preferences)
        AppHolder.getInstance().savePreset(
                pls,
                App.preferences.getInt("equal0", 50), // 1
                App.preferences.getInt("equal1", 50), // 2
                App.preferences.getInt("equal2", 50), // 3
                App.preferences.getInt("equal3", 50), // 4
                App.preferences.getInt("equal4", 50), // 5
                App.preferences.getInt("equal5", 50), // 6
                App.preferences.getInt("equal6", 50), // 7
                App.preferences.getInt("equal7", 50), // 8
                App.preferences.getInt("equal8", 50), // 9
                App.preferences.getInt("equal9", 50), //10
                App.preferences.getInt("equal10", 50), //11
                App.preferences.getInt("equal11", 50), //12
                App.preferences.getInt("equal12", 50), //13
                App.preferences.getBoolean("btn13", false), //14
                App.preferences.getBoolean("btn14", false), //15
                App.preferences.getInt("equal15", 100), //16
                if (equalizerBands2Readed[0]) App.preferences.getFloat("equalF16", 0f) else 0f, //17
                if (equalizerBands2Readed[1]) App.preferences.getFloat("equalF17", 0f) else 0f, //18
                if (equalizerBands2Readed[2]) App.preferences.getFloat("equalF18", 0f) else 0f, //19
                if (equalizerBands2Readed[3]) App.preferences.getFloat("equalF19", 0f) else 0f, //20
                App.preferences.getInt("equal20", 100), //21
                App.preferences.getInt("equal21", 100), //22
                if (equalizerBands3Readed[0]) App.preferences.getFloat("equalF22", 0f) else 0f, //23
                if (equalizerBands3Readed[1]) App.preferences.getFloat("equalF23", 0f) else 0f, //24
                if (equalizerBands3Readed[2]) App.preferences.getFloat("equalF24", 0f) else 0f, //25
                equalizerBands3Readed[3], //26
                App.preferences.getBoolean("btnPro", false) //27
        )
        // The position assumes savePreset appended the new preset as the last entry.
        savePresetName(pls, AppHolder.getInstance().countPresets() - 1)
    }

    /**
     * Only removes the stored preset. The toolbar name and the stored position are left as they
     * are.
     */
    override fun onPresetDeleted(name: String) {
        AppHolder.getInstance().deletePreset(name)
    }

    override fun onSelectionCleared() {
        savePresetName(getString(R.string.unsaved), defaultPresetPos)
    }

    /**
     * Only the stored position changes, so the title keeps its current name.
     */
    override fun onSelectionShifted(newPos: Int) {
        App.preferences.edit().putInt(presetPosKey, newPos).apply()
    }

    /**
     * The listener was registered on the activity in onActivityCreated. It is removed only while
     * the activity is still attached.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity != null) {
            absActivity!!.removeColorFilterListener(this)
        }
    }

    /**
     * Only the visible tab's fragment is told about the new state. Other tabs are not notified
     * here.
     */
    fun setEqualizerEnabled(enabled: Boolean) {
        equalizerEnabled = enabled
        val currentFragment = currentFragment
        currentFragment?.applyEnabledState(enabled)
    }

    /**
     * The presets dialog opens at the stored position, or 0 when none is stored. While the
     * equalizer is off, a toast is shown instead.
     */
    override fun onClick(view: View) {
        if (equalizerEnabled) {
            val dialog = PresetsDialog.create(App.preferences.getInt(presetPosKey, 0))
            dialog.show(fragmentManager!!, "PresetsDialog")
            dialog.setListener(this)
        } else {
            ToastHelper.showResource(R.string.eq_enabled)
        }
    }

    /**
     * Toggles the reduced equalizer only when btn13 changes. It then sends every band level to the
     * player and the editor, commits, and updates the pro volume and the volume when they differ.
     */
    private fun applyPresetPrimary(data: PresetData, ed: SharedPreferences.Editor) {
        val btn13 = App.preferences.getBoolean("btn13", false)
        if (data.btn13 != btn13) {
            PlayingService.player.setReducedEqEnabled(data.btn13)
            ed.putBoolean("btn13", data.btn13)
        }

        val length = BassEqualizerFragment.getBandCount()
        for (equalNum in 0 until length) {
            try {
                // Each band is read by reflection. For example, equalNum 3 reads field band3 and
                // writes key "equal3". If PresetData has no field for an index below getBandCount,
                // a RuntimeException is thrown.
                val field = PresetData::class.java.getDeclaredField("band" + equalNum)
                val result = field.getInt(data)

                PlayingService.player.setEqBand(result.toFloat(), equalNum)
                ed.putInt("equal" + equalNum, result)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            }

        }

        if (data.btn27 != App.preferences.getBoolean("btnPro", false)) {
            ed.putBoolean("btnPro", data.btn27)
            PlayingService.player.setProVolume(data.btn27, -1)
        }
        // band12 doubles as the volume level sent to the player. It is compared against key
        // "equal12", whose default is 50.
        if (data.band12 != App.preferences.getInt("equal12", 50)) {
            PlayingService.player.setVolume(data.band12.toFloat())
            ed.putInt("equal12", data.band12)
        }
        ed.commit()
    }

    /**
     * Applies damping (btn14) and pan (band15) when they differ, then the four gain effects 16 to
     * 19 using the rule in the comment below.
     */
    private fun applyPresetEffects(data: PresetData, ed: SharedPreferences.Editor) {
        val equalizerBandsFlags = EqualizerBandsFragment.loadButtonStates(App.preferences)
        if (data.btn14 != App.preferences.getBoolean("btn14", false)) {
            ed.putBoolean("btn14", data.btn14)
            PlayingService.player.setDampEnabled(data.btn14)
        }

        if (data.band15 != App.preferences.getInt("equal15", 100)) {
            ed.putInt("equal15", data.band15)
            PlayingService.player.setPan(data.band15.toFloat(), PlayingService.player.getStreamHandle())
        }

        // The current value counts only while its flag is set, so a disabled effect compares as 0.
        // A preset value of 0 for a disabled effect therefore changes nothing.
        val equal16 = if (equalizerBandsFlags[0]) App.preferences.getFloat("equalF16", 0f) else 0f
        val equal17 = if (equalizerBandsFlags[1]) App.preferences.getFloat("equalF17", 0f) else 0f
        val equal18 = if (equalizerBandsFlags[2]) App.preferences.getFloat("equalF18", 0f) else 0f
        val equal19 = if (equalizerBandsFlags[3]) App.preferences.getFloat("equalF19", 0f) else 0f

        // The same rule applies to bands 16 to 19 and 22 to 24. A preset value of 0 clears the
        // effect and clears its btn flag. A nonzero value updates the effect in place if the
        // previous value was above 0; otherwise it is attached to the playing stream and the flag
        // is set. For example, 0 to 3.5 uses setupBass with btn16 true, 2 to 3.5 uses
        // setBassGain, and 3.5 to 0 uses removeBassFx.
        if (data.band16 != equal16) {
            ed.putFloat("equalF16", data.band16)
            if (data.band16 == 0f) {
                PlayingService.player.removeBassFx()
                ed.putBoolean("btn16", false)
            } else {
                if (equal16 > 0) {
                    PlayingService.player.setBassGain(data.band16)
                } else {
                    PlayingService.player.setupBass(PlayingService.player.getStreamHandle(), data.band16)
                    ed.putBoolean("btn16", true)
                }
            }
        }

        if (data.band17 != equal17) {
            ed.putFloat("equalF17", data.band17)
            if (data.band17 == 0f) {
                PlayingService.player.removeCompressor2Fx()
                ed.putBoolean("btn17", false)
            } else {
                if (equal17 > 0) {
                    PlayingService.player.setCompressorGain(data.band17)
                } else {
                    PlayingService.player.setupCompressor2(PlayingService.player.getStreamHandle(), data.band17)
                    ed.putBoolean("btn17", true)
                }
            }
        }

        if (data.band18 != equal18) {
            ed.putFloat("equalF18", data.band18)
            if (data.band18 == 0f) {
                PlayingService.player.removeMidFx()
                ed.putBoolean("btn18", false)
            } else {
                if (equal18 > 0) {
                    PlayingService.player.setMidGain(data.band18)
                } else {
                    PlayingService.player.setupMidFx(PlayingService.player.getStreamHandle(), data.band18)
                    ed.putBoolean("btn18", true)
                }
            }
        }

        if (data.band19 != equal19) {
            ed.putFloat("equalF19", data.band19)
            if (data.band19 == 0f) {
                PlayingService.player.removeTrebleFx()
                ed.putBoolean("btn19", false)
            } else {
                if (equal19 > 0) {
                    PlayingService.player.setTrebleGain(data.band19)
                } else {
                    PlayingService.player.setupTreble(PlayingService.player.getStreamHandle(), data.band19)
                    ed.putBoolean("btn19", true)
                }
            }
        }
    }

    /**
     * Applies pitch (band20) and rate (band21) when they differ, then echo, autowah and reverb (22
     * to 24) by the same 0 or nonzero rule, and the flanger on or off from btn25.
     */
    private fun applyPresetEqualizer(data: PresetData, ed: SharedPreferences.Editor) {
        val equalizerBandsFlags = EqualizerFragment.loadButtonStates(App.preferences)
        if (data.band20 != App.preferences.getInt("equal20", 100)) {
            ed.putInt("equal20", data.band20)
            PlayingService.player.setPitch(data.band20, PlayingService.player.getStreamHandle())
        }
        if (data.band21 != App.preferences.getInt("equal21", 100)) {
            ed.putInt("equal21", data.band21)
            // The rate is the speed from progressToSpeed times 100, rounded. For example, a speed
            // of 1.25 gives 125.
            PlayingService.player.setRate(PlayingService.player.getStreamHandle(), Math.round(EqualizerFragment.progressToSpeed(data.band21) * 100))
        }

        val equal22 = if (equalizerBandsFlags[0]) App.preferences.getFloat("equalF22", 0f) else 0f
        val equal23 = if (equalizerBandsFlags[1]) App.preferences.getFloat("equalF23", 0f) else 0f
        val equal24 = if (equalizerBandsFlags[2]) App.preferences.getFloat("equalF24", 0f) else 0f

        if (data.band22 != equal22) {
            ed.putFloat("equalF22", data.band22)
            if (data.band22 == 0f) {
                PlayingService.player.removeEchoFx()
                ed.putBoolean("btn22", false)
            } else {
                if (equal22 > 0) {
                    PlayingService.player.setEchoMix(data.band22)
                } else {
                    PlayingService.player.setupEcho(PlayingService.player.getStreamHandle(), data.band22)
                    ed.putBoolean("btn22", true)
                }
            }
        }

        if (data.band23 != equal23) {
            ed.putFloat("equalF23", data.band23)
            if (data.band23 == 0f) {
                PlayingService.player.removeAutowahFx()
                ed.putBoolean("btn23", false)
            } else {
                if (equal23 > 0) {
                    PlayingService.player.setAutowahFeedback(data.band23)
                } else {
                    PlayingService.player.setupAutowah(PlayingService.player.getStreamHandle(), data.band23)
                    ed.putBoolean("btn23", true)
                }
            }
        }

        if (data.band24 != equal24) {
            ed.putFloat("equalF24", data.band24)
            if (data.band24 == 0f) {
                PlayingService.player.removeReverbFx()
                ed.putBoolean("btn24", false)
            } else {
                if (equal24 > 0) {
                    PlayingService.player.setReverbMix(data.band24)
                } else {
                    PlayingService.player.setupReverb(PlayingService.player.getStreamHandle(), data.band24)
                    ed.putBoolean("btn24", true)
                }
            }
        }

        // The flanger has no level. It is attached when btn25 turns on and removed when it turns
        // off, compared against flag index 3.
        if (data.btn25 != equalizerBandsFlags[3]) {
            ed.putBoolean("btn25", data.btn25)
            if (data.btn25) {
                PlayingService.player.setupFlanger(PlayingService.player.getStreamHandle())
            } else {
                PlayingService.player.removeFlangerFx()
            }
        }
    }
}
