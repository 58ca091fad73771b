/*
 * Most rows are found by id in initView, which fills their subtitles from App.preferences, applies
 * the stored power-saving state, inserts plugin rows, and routes clicks to onClick and seek values
 * to onValueSet. Dialogs opened from onClick report back through onFolderChoose, onColorSelected
 * and powerSavingListener; onActivityCreated hands those callbacks again to dialogs restored by
 * tag. Writes to App.preferences, including those made here, arrive in onSharedPreferenceChanged,
 * which recolors, updates the activity, list fields or PlayingService, or resets the library.
 * Library reset and cover-cache deletion run as Completables. The companion object reads language,
 * encoding and scan folders without an instance.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.un4seen.bass.BASS
import io.reactivex.Completable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.AppConfig
import io.landaria.player.R
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Dialogs.BoundKeyDialog
import io.landaria.player.Dialogs.ColorPickerDialog
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.LicenseDialog
import io.landaria.player.Dialogs.PowerSavingDialog
import io.landaria.player.Dialogs.PrefSeekDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.equalizer.EqualizerFragment2
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Services.PlayingService
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.Views.Compound.CompoundCheckboxPref
import io.landaria.player.Views.Compound.CompoundItemPref
import io.landaria.player.Views.Compound.CompoundListPref
import io.landaria.player.Views.Compound.CompoundMainPref
import io.landaria.player.Views.Compound.CompoundSeekPref
import io.landaria.player.plugin.PrefPlugin
import io.landaria.player.vk.plugin.VkPlugin
import io.landaria.player.vk.plugin.VkPrefComponent
import java.util.ArrayList
import java.util.Locale

/**
 * Settings screen. It binds compound preference views to App.preferences and sends playback-related
 * values to PlayingService as intents. It reacts to preference changes only between initView,
 * which registers it, and onDestroyView, which unregisters it.
 */
class PrefFragment : BaseFragment(), View.OnClickListener, AbsMainActivity.ColorFilterListener,
    ColorPickerDialog.OnColorSelectedListener, PrefSeekDialog.ValueSetListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Bound from the inflated layout in initView; reading any of these lateinit fields before that
     * throws UninitializedPropertyAccessException, and after onDestroyView they still refer to the
     * old views.
     */
    private lateinit var mainPrefAudio: CompoundMainPref
    private lateinit var mainPrefControl: CompoundMainPref
    private lateinit var mainPrefCovers: CompoundMainPref
    private lateinit var mainPrefOther: CompoundMainPref
    private lateinit var mainPrefScanner: CompoundMainPref
    private lateinit var mainPrefAbout: CompoundMainPref
    private lateinit var prefCoversFolder: CompoundItemPref
    private lateinit var prefScanFolder: CompoundItemPref
    private lateinit var prefElementsColor: CompoundItemPref
    private lateinit var mainPrefWear: CompoundMainPref
    private lateinit var prefKey: CompoundItemPref
    private lateinit var prefAverageColor: CompoundCheckboxPref
    private lateinit var prefPowerSaving: CompoundCheckboxPref
    private lateinit var prefCoverPhone: CompoundCheckboxPref
    private lateinit var prefLockscreen: CompoundCheckboxPref
    private lateinit var prefAnimateList: CompoundListPref
    private lateinit var prefTranslateLockscreenWear: CompoundCheckboxPref
    private lateinit var prefCrossfade: CompoundSeekPref
    private lateinit var prefSensitivityShake: CompoundSeekPref

    /**
     * Null until addDebugPrefs inflates the debug section, which happens when show-debug_prefs is
     * stored or after the fourth long press on the version row; onColorFilterChanged skips it
     * while null.
     */
    private var mainPrefDebug: CompoundMainPref? = null

    /**
     * Plugin rows from App.pluginController, set in initView; setVkPrefEnabled searches this list
     * and onDestroyView calls onDestroy on each entry.
     */
    private var prefComponents: List<PrefPlugin>? = null

    /**
     * Counts long presses on the version row; it is not saved, so it starts at 0 again with each
     * new fragment instance.
     */
    private var longPressCount = 0

    /**
     * Hidden when AppConfig.updatesDisabled; otherwise checking it calls checkUpdates(true) on the
     * activity.
     */
    lateinit var prefUpdates: CompoundCheckboxPref

    /**
     * One listener instance goes both to a PowerSavingDialog opened in onClick and to one restored
     * in onActivityCreated, so both paths update the same rows.
     */
    private val powerSavingListener = object : PowerSavingDialog.OnPowerSavingListener {
        override fun onPrefChanged(s: String?, isChecked: Boolean, savingActive: Boolean) {
            // A row stays usable unless saving is on and its option is checked (as in onClickPowerSave).
            val isEnabled = !(isChecked && savingActive)
            // s is the option key the dialog changed; any other key changes nothing. Example:
            // powercolors checked while saving is active gives isEnabled false, so the
            // average-color row is disabled.
            when (s) {
                "powercolors" -> prefAverageColor.isEnabled = isEnabled
                "poweranimations" -> prefAnimateList.isEnabled = isEnabled
                "powertranslate" -> {
                    // The VK broadcast row and the phone cover download row share the
                    // powertranslate option.
                    setVkPrefEnabled(isEnabled)
                    prefCoverPhone.isEnabled = isEnabled
                }
            }
        }

        // Keeps the checkbox in step when the dialog turns saving on or off.
        override fun onEnabledChanged(isEnabled: Boolean) {
            prefPowerSaving.setChecked(isEnabled)
        }
    }

    /**
     * Casts the host activity; throws if the fragment is detached or hosted by any activity other
     * than PrefActivity.
     */
    val prefActivity: PrefActivity
        get() = activity as PrefActivity

    /**
     * Runs CoversDeleteCacheAction inside a Completable scheduled through
     * subscribeOnAndObserveMain and bound to this fragment's ON_DESTROY; the action itself only
     * hands CoversDeleteCacheCallback to coverImageTagManager, which does the clearing.
     */
    private fun deleteCoversCache() {
        Completable.fromAction(CoversDeleteCacheAction())
                .subscribeOnAndObserveMain()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe()
    }

    /**
     * Stores the covers folder under folderalbumart and shows it as the row subtitle; reached only
     * from folder chooser request 835.
     */
    private fun setCoversFolder(s: String) {
        App.preferences.edit().putString("folderalbumart", s).apply()
        prefCoversFolder.setSubTitle(s)
    }

    // Theme color is only needed when the user has not picked a color yet
    private val themeColor: Int
        get() {
            var thememColor = 0
            if (!App.preferences.contains("intColor")) {
                // First element of the int array the theme resolves for this attribute; the !!
                // calls throw if the fragment is detached or nothing is resolved.
                thememColor = ResourceUtils.resolveIntArray(2130772154, activity!!)!![0]
            }
            return thememColor
        }

    override val layoutId: Int
        get() = 2130903259

    /**
     * Builds a separate Resources from a copy of the current Configuration with only the locale
     * replaced, so strings can be read in another language without changing the fragment's own
     * resources.
     */
    fun getLocalizedResources(desiredLocale: Locale): Resources {
        val resources = resources
        val conf = Configuration(resources.configuration)
        conf.locale = desiredLocale
        return Resources(resources.assets, resources.displayMetrics, conf)
    }

    /**
     * Result of the ColorPickerDialog opened in onClick. The row shows the hex, and while
     * averagecolor is on (default true) a click is sent to its checkbox; the hex and int are
     * stored last, and the intColor write reaches onSharedPreferenceChanged, which recolors the
     * activity.
     */
    override fun onColorSelected(color: Int, hex: String, dialogId: Int) {
        prefElementsColor.setSubTitle(hex)
        if (App.preferences.getBoolean("averagecolor", true))
            prefAverageColor.onClick(prefAverageColor)
        App.preferences.edit().putString("stringColor", hex).putInt("intColor", color).apply()
    }

    /**
     * Seek dialog results dispatched by key; a null or unknown key does nothing. Cover size and
     * quality only refresh subtitles here, for example coversize 600 shows 600x600 and
     * coverquality 70 shows 70%; crossfade length and shake sensitivity are also sent to
     * PlayingService.
     */
    override fun onValueSet(value: Int, key: String?, pref: CompoundSeekPref?) {
        if (key == null) return
        when (key) {
            "coverquality" -> {
                val quality = value
                pref!!.setSubTitle("$quality%")
            }
            "coversize" -> {
                val size = value
                pref!!.setSubTitle("${size}x$size")
            }
            "crossfadelength" -> {
                pref!!.setSubTitle("${value}ms")
                sendSettingsChanged(key, value)
            }
            "sensor_value" -> {
                prefSensitivityShake.setSubTitle(getString(2131231378, value))
                sendSettingsChanged(key, value)
            }
            "audiobuffersize" -> {
                // The buffer size goes straight into the BASS config, then PlayingService is asked
                // to reload the track; unlike the audio output change, no position extra is sent.
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, value)

                val intent = Intent(activity, PlayingService::class.java)
                intent.action = "io.landaria.player.action.reload_track"
                requireActivity().startService(intent)
            }
        }
    }

    /**
     * Runs on a language change before the activity is recreated. If the stored equalizer preset
     * position equals the default one (missing counts as 0), the stored preset name is replaced by
     * the string read in the new language; other presets keep their stored names.
     */
    fun applyLanguage(pref: SharedPreferences) {
        val changedContext = getLocalizedResources(Locale(getLanguageCode()))
        val editor = pref.edit()

        if (pref.getInt(EqualizerFragment2.presetPosKey, 0) == EqualizerFragment2.defaultPresetPos)
            editor.putString(EqualizerFragment2.presetNameKey, changedContext.getString(2131230871))

        editor.apply()
    }

    /**
     * Tints every section header plus the update and power-saving checkboxes; the debug section
     * and plugin rows are nullable because they may not exist yet.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        mainPrefAbout.setColorFilter(colorFilter)
        mainPrefAudio.setColorFilter(colorFilter)
        mainPrefControl.setColorFilter(colorFilter)
        mainPrefCovers.setColorFilter(colorFilter)
        mainPrefOther.setColorFilter(colorFilter)
        mainPrefScanner.setColorFilter(colorFilter)
        mainPrefWear.setColorFilter(colorFilter)
        prefUpdates.onColorFilterChanged(colorFilter)
        prefPowerSaving.onColorFilterChanged(colorFilter)

        mainPrefDebug?.setColorFilter(colorFilter)
        prefComponents?.forEach { it.setColorFilter(colorFilter) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(2131755026, menu)
    }

    /**
     * Inflates the debug section, keeps it in mainPrefDebug for tinting, wires its buttons and
     * appends it at the end of rv. A missing end time reads as 0, so the checkbox below is also
     * turned off when no end time was ever stored.
     */
    fun addDebugPrefs(rv: ViewGroup) {
        val view = LayoutInflater.from(rv.context)
                .inflate(2130903257, rv, false)
        mainPrefDebug = view as CompoundMainPref

        // если время 24/7 тест пропало, выключаем
        if (System.currentTimeMillis() > App.preferences.getLong("play_nbo_test_bound_end_time", 0)) {
            view.findViewById<CompoundCheckboxPref>(2131165462)!!.setChecked(false)
        }

        with(view) {
            findViewById<View>(2131165834)!!.setOnClickListener {
                // Clears the stored promo state and key, then shows No key! on the key row; the
                // row's visibility is not changed here.
                securePreferences().putString("promo", "no")
                securePreferences().putString("code", "")
                prefKey.setSubTitle("No key!")
            }

            findViewById<View>(2131165835)!!.setOnClickListener(ResetMarketingClickListener)
            // A new VkEnableClickListener per inflation, whereas the marketing reset uses the
            // shared ResetMarketingClickListener object.
            findViewById<View>(2131165766)!!.setOnClickListener(VkEnableClickListener())
        }
        rv.addView(view)
    }

    /**
     * Sends a changed int setting to PlayingService with the SettingsChanged action, carrying the
     * key and value as extras; used for crossfade length and shake sensitivity. Throws through
     * activity!! when the fragment is detached.
     */
    fun sendSettingsChanged(key: String, value: Int) {
        val intent = Intent(activity, PlayingService::class.java)
        intent.action = "io.landaria.player.action.SettingsChanged"
        intent.putExtra("Landaria.Key", key)
        intent.putExtra("Landaria.SettingsValueint", value)
        activity!!.startService(intent)
    }

    /**
     * Runs when the power-saving checkbox toggles. Each option that is on in App.preferences (default
     * true) disables its prefs while saving is checked.
     */
    fun onClickPowerSave(keyPref: String, isChecked: Boolean) {
        // Same three option checks as in initView and powerSavingListener; options that are off
        // leave their rows as they are.
        if (App.preferences.getBoolean("poweranimations", true))
            prefAnimateList.isEnabled = !isChecked
        if (App.preferences.getBoolean("powertranslate", true)) {
            setVkPrefEnabled(!isChecked)
            prefCoverPhone.isEnabled = !isChecked
        }
        if (App.preferences.getBoolean("powercolors", true)) {
            prefAverageColor.isEnabled = !isChecked
        }
    }

    /**
     * Shows at most the first three folders, joined by the list's toString with the brackets cut
     * off. Example: {/a, /b, /c, /d} gives [/a, /b, /c] and shows /a, /b, /c; an empty set gives
     * [] and an empty subtitle. Order follows the set's iteration order.
     */
    fun setScanFolderSubtitle(path: Set<String>) {
        val list = path.toList()
        val needShort = list.size > 3
        prefScanFolder.setSubTitle(
                (if (needShort) list.subList(0, 3) else list).toString().let { it.substring(1, it.length - 1) }
        )
    }

    // 835 is the request of the covers folder chooser, 925 of the scan folders chooser
    fun onFolderChoose(path: Set<String>, id: Int) {
        // For the covers chooser only the first path of the set is used.
        if (id == 835) {
            setCoversFolder(path.elementAt(0))
        } else if (id == 925) {
            // New scan folders zero the old scan time before the library reset that follows.
            App.preferences.edit()
                    .putStringSet("scanfolder2", path)
                    .putLong(AbsMainActivity.oldScanTimeKey, 0)
                    .apply()
            setScanFolderSubtitle(path)
            resetLibrary(false)
        }
    }

    /**
     * Average color is on only when its option is on and power saving does not suppress it.
     * Example: averagecolor true, saving active and powercolors true gives false; with saving off
     * it gives true. Colors are then recomputed and the activity refreshed.
     */
    private fun updateAverageColor(preferences: SharedPreferences) {
        val prefActivity = prefActivity
        AbsMainActivity.isAverageColor = (
                preferences.getBoolean("averagecolor", true)
                        && !(prefActivity.isPowerSaving && preferences.getBoolean("powercolors", true))
        )
        AbsMainActivity.updateColors(false, prefActivity)
        prefActivity.refreshColors()
    }

    /**
     * On restore, dialogs found by the same tags used in onClick get callbacks pointing at this
     * instance again; the SureDialog is reattached only when its key is coversDeleteNoAsk. The
     * content view then gets its top padding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = absActivity!!
        activity.setOnColorFilterListener(this)
        if (savedInstanceState != null) {
            (fragmentManager!!.findFragmentByTag("FoldersChooserDialog") as FoldersChooserDialog?)
                    ?.setOnSelected { path, id -> onFolderChoose(path, id) }
            (fragmentManager!!.findFragmentByTag("ColorPickerDialog") as ColorPickerDialog?)?.setOnColorSelectedListener(this)
            (fragmentManager!!.findFragmentByTag("SureDialog") as SureDialog?)?.apply {
                if (key == "coversDeleteNoAsk") setCallback { deleteCoversCache() }
            }
            (fragmentManager!!.findFragmentByTag("PowerSavingDialog") as PowerSavingDialog?)?.run {
                setOnPowerSavingListener(powerSavingListener)
            }
        }
        view?.let {
            // Top padding is the action bar height, plus the status bar height when the status bar
            // is translucent.
            val paddingPrefTop = ResourceUtils.resolveDimenPixelSize(android.R.attr.actionBarSize, activity)
            if (activity.isTranslucentStatusBar) {
                ViewUtils.addPaddingTop(it.findViewById<View>(2131165845),
                        activity.statusBarHeight + paddingPrefTop)
            } else {
                ViewUtils.addPaddingTop(it.findViewById<View>(2131165845),
                        paddingPrefTop)
            }
        }
    }

    /**
     * Binds rows, fills subtitles from preferences and wires listeners; registering for preference
     * changes comes near the end, after every row the change listener touches is bound.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)

        mainPrefAbout = view.findViewById(R.id.prefAbout)!!
        prefKey = view.findViewById(R.id.prefKey)!!
        prefCoverPhone = view.findViewById(R.id.prefDownloadArtPhone)!!
        prefAnimateList = view.findViewById(R.id.prefAnimateList)!!
        prefElementsColor = view.findViewById(R.id.prefElementsColor)!!
        prefAverageColor = view.findViewById(R.id.prefUseAverageColor)!!
        prefLockscreen = view.findViewById(R.id.prefLockScreen)!!
        prefTranslateLockscreenWear = view.findViewById(R.id.prefTranslateLockWear)!!
        mainPrefAudio = view.findViewById(R.id.prefAudio)!!
        mainPrefControl = view.findViewById(R.id.prefControl)!!
        mainPrefCovers = view.findViewById(R.id.prefCovers)!!
        mainPrefOther = view.findViewById(R.id.prefOthers)!!
        mainPrefWear = view.findViewById(R.id.prefWear)!!
        prefCoversFolder = view.findViewById(R.id.prefAlbumArtFolder)!!
        prefPowerSaving = view.findViewById(R.id.prefPowerSaving)!!
        mainPrefScanner = view.findViewById(R.id.prefScanner)!!
        val prefLanguage = view.findViewById<CompoundListPref>(2131165776)!!
        val prefFuriousEncoding = view.findViewById<CompoundListPref>(2131165771)!!
        prefScanFolder = view.findViewById(R.id.prefScanFolder)!!
        prefCrossfade = view.findViewById(R.id.prefCrossFadeLength)!!
        prefSensitivityShake = view.findViewById(R.id.prefSensorValue)!!
        // Subtitle formatted from the stored sensor_value, 0 when unset.
        prefSensitivityShake.setSubTitle(
                getString(2131231378,
                        App.preferences.getInt("sensor_value", 0))
        )
        prefSensitivityShake.setListener(this)

        val prefLicense = view.findViewById<CompoundItemPref>(R.id.prefLicense)!!

        // Plugin rows are created before the power-saving block below, so setVkPrefEnabled can
        // already find the VK row there.
        prefComponents = App.pluginController.createPrefItems(this)

        val prefList = view.findViewById<ViewGroup>(2131165665)!!

        // plugin preferences go right above the "about" section
        var i = prefList.indexOfChild(mainPrefAbout) - 1
        // Example: about at index 10 gives i = 9; plugins go to 9, 10 and on in list order, and
        // the row that was at 9 and the about section move below them.
        prefComponents!!.forEach {
            val v = it.createView(prefList, savedInstanceState)
            prefList.addView(v, i++)
        }

        // Startup copy of onClickPowerSave for a stored powersaving state; each option defaults to
        // on, so with no options stored, saving disables all four rows.
        if (App.preferences.getBoolean("powersaving", false)) {
            if (App.preferences.getBoolean("poweranimations", true)) {
                prefAnimateList.isEnabled = false
            }
            if (App.preferences.getBoolean("powertranslate", true)) {
                setVkPrefEnabled(false)
                prefCoverPhone.isEnabled = false
            }
            if (App.preferences.getBoolean("powercolors", true)) {
                prefAverageColor.isEnabled = false
            }
        }

        prefCoversFolder.setOnClickListener(this)
        prefCoversFolder.setSubTitle(CoverUtils.getAlbumArtFolder(false))

        prefPowerSaving.setOnClickListener(this)
        // The plain click goes to onClick, which opens PowerSavingDialog; the compound callback
        // passes the new checked state to onClickPowerSave.
        prefPowerSaving.setOnClickCompoundPref { key, isChecked -> onClickPowerSave(key, isChecked) }
        prefScanFolder.setOnClickListener(this)
        setScanFolderSubtitle(getScanFolders())
        prefElementsColor.setOnClickListener(this)
        // Shows the stored hex, else the theme color as Integer.toHexString output, which is
        // lowercase without leading zeros.
        prefElementsColor.setSubTitle(App.preferences.getString("stringColor", Integer.toHexString(themeColor)))

        view.findViewById<CompoundSeekPref>(2131165757)!!.setListener(this)

        val prefFuriousCompression = view.findViewById<View>(2131165754) as CompoundListPref
        // With nothing stored the subtitles show 600x600, 70% and 1000ms.
        val length = App.preferences.getInt("coversize", 600)
        val prefCoverSize = view.findViewById<CompoundSeekPref>(R.id.prefCoverSize)!!
        prefCoverSize.setListener(this)
        prefCoverSize.setSubTitle("${length}x$length")

        val prefCoverQuality = view.findViewById<CompoundSeekPref>(R.id.prefCoverQuality)!!
        prefCoverQuality.setListener(this)
        prefCoverQuality.setSubTitle(App.preferences.getInt("coverquality", 70).toString() + '%'.toString())

        prefCrossfade.setListener(this)
        prefCrossfade.setSubTitle(App.preferences.getInt("crossfadelength", 1000).toString() + "ms")

        // Shows the raw stored language string, which may be a Name - code pair, or the device
        // language.
        prefLanguage.setSubTitle(App.preferences.getString("language", Locale.getDefault().language))
        // getEncodingName may store Russian - Cp1251 when no encoding is stored and the language
        // is ru.
        prefFuriousEncoding.setSubTitle(getEncodingName(App.preferences))

        val prefCpuArchitectures = view.findViewById<CompoundItemPref>(2131165792)!!
        prefCpuArchitectures.setSubTitle(PackageUtils.getPrimaryAbi())

        view.findViewById<CompoundItemPref>(2131165772)!!.setOnClickListener(this)
        view.findViewById<View>(2131165759)!!.setOnClickListener(this)
        prefCpuArchitectures.setOnClickListener(this)
        val prefVersion2 = view.findViewById<View>(2131165781)!!
        prefVersion2.setOnClickListener(this)
        // Debug rows appear at once if they were unlocked before. Otherwise presses one to three
        // raise longPressCount to 3, the fourth sees 3 > 2, adds the rows, saves the flag and
        // removes the long-press listener.
        if (App.preferences.getBoolean("show-debug_prefs", false)) {
            addDebugPrefs(prefList)
        } else {
            prefVersion2.setOnLongClickListener {
                if (longPressCount > 2) {
                    addDebugPrefs(prefList)
                    App.preferences.edit().putBoolean("show-debug_prefs", true).apply()
                    prefVersion2.setOnLongClickListener(null)
                    ToastHelper.showText("Developer mode is activated")
                } else {
                    longPressCount++
                }
                // Returning true consumes the long press, so the row's click, which opens the
                // store, does not also fire.
                true
            }
        }
        view.findViewById<View>(2131165779)!!.setOnClickListener(this)
        prefLicense.setOnClickListener(this)
        view.findViewById<View>(2131165773)!!.setOnClickListener(this)
        view.findViewById<View>(2131165769)!!.setOnClickListener(this)
        view.findViewById<View>(2131165764)!!.setOnClickListener(this)
        view.findViewById<View>(2131165794)!!.setOnClickListener(this)

        mainPrefAbout.setTitle(getString(2131230778) + " v." + PackageUtils.getVersionName(activity!!))

        prefKey.setOnClickListener(this)

        // Key row: hidden unless promo is ok; with code appoftheday it stays hidden; otherwise it
        // shows the code, or the bind value when the code is blank.
        if ("ok" == securePreferences().getString("promo")) {
            val key = securePreferences().getString("code")
            if ("appoftheday" == key) {
                prefKey.visibility = View.GONE
            } else {
                prefKey.setVisibility(View.VISIBLE)
                prefKey.setSubTitle(if (FileUtils.isBlank(key)) securePreferences().getString("bind") else key)
            }
        } else {
            prefKey.visibility = View.GONE
        }

        val prefs = view.findViewById<LinearLayout>(2131165666)!!
        val divider = ResourceUtils.resolveDrawable(2130772317, activity!!)
        // Dividers are set only when the theme resolves a drawable.
        if (divider != null) {
            prefs.showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING
            prefs.dividerDrawable = divider
        }

        // From Android O on, the overlay row's subtitle gets an extra sentence and the short focus
        // row is hidden; the rotate row below is hidden only on API 26 itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val prefOverlay = view.findViewById<CompoundCheckboxPref>(2131165780)!!
            prefOverlay.textSubTitle.text = "${prefOverlay.textSubTitle.text}. ${ResourceUtils.getStringById(2131231338)}"
            view.findViewById<CompoundCheckboxPref>(R.id.prefShortFocus)!!.visibility = View.GONE
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            val prefRotate = view.findViewById<CompoundCheckboxPref>(2131165767)!!
            prefRotate.visibility = View.GONE
        }
        prefUpdates = view.findViewById(R.id.prefCheckUpdates)!!
        if (!AppConfig.updatesDisabled) {
            prefUpdates.setOnClickCompoundPref { key, isChecked ->
                if (isChecked)
                    absActivity!!.checkUpdates(true)
            }
        } else {
            prefUpdates.visibility = View.GONE
        }

        // Paired with the unregister in onDestroyView.
        App.preferences.registerOnSharedPreferenceChangeListener(this)

        (absActivity!!.statusBarManager)?.addContent(view.findViewById<View>(2131165845), true, true, true, true)
    }

    /**
     * Undoes initView's registrations; plugin rows get onDestroy with the view, not with the
     * fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        absActivity?.removeColorFilterListener(this)
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
        prefComponents?.forEach { it.onDestroy() }
    }

    /**
     * Inside a Completable: marks all tracks reset, empties playlists 0 and 1, zeroes the scan
     * time and clears the import and default-path flags; commit writes them before the action
     * returns, hence the lint suppression.
     */
    @SuppressLint("ApplySharedPref")
    fun resetLibrary(scanAgain: Boolean) {
        Completable.fromAction {
            playlistDB().resetAllTracks()

            playlistDB().clearPlaylist(0L)
            playlistDB().clearPlaylist(1L)
            App.preferences
                    .edit()
                    .putLong(AbsMainActivity.oldScanTimeKey, 0)
                    .putBoolean("playlist_imported", false)
                    .putBoolean("scan_default_media_paths", false)
                    .commit()
        }
                .subscribeOnAndObserveMain()
                .subscribeLoggingErrors()
    }

    /**
     * Finds the VK plugin's row by pluginId; when the list is null, holds no VK entry, or the
     * broadcast row is null, nothing happens.
     */
    fun setVkPrefEnabled(value: Boolean) {
        (prefComponents?.firstOrNull {
            it.pluginId == VkPlugin.pluginId
        } as VkPrefComponent?)?.prefBroadcast?.isEnabled = value
    }

    @SuppressLint("ApplySharedPref")
    override fun onClick(v: View) {
        when (v.id) {
            // Opens a store view intent built from a referrer URL; a toast appears when no
            // activity can handle it.
            2131165781 -> try {
                startActivity(StoreIntents.createViewIntent(CommonReceiver.buildReferrerUrl("shop.example/buy")))
            } catch (e: ActivityNotFoundException) {
                ToastHelper.showResource(2131230865)
            }

            2131165794 -> {
                // Also marks the store indicator in the activity's menu fragment as clicked.
                startActivity(Intent(activity, StoreActivity::class.java))
                absActivity!!.menuFragment.markStoreIndicatorClicked()
            }

            R.id.prefScanFolder -> {
                // Request 925 starting at /, with the current scan folders passed to the dialog;
                // the result arrives in onFolderChoose.
                val foldersChooserDialog = FoldersChooserDialog.newInstance(925,
                        "/",
                        false,
                        ArrayList(getScanFolders()))
                foldersChooserDialog.setOnSelected { path, id -> onFolderChoose(path, id) }
                foldersChooserDialog.showDialog(fragmentManager!!, "FoldersChooserDialog")

            }

            R.id.prefAlbumArtFolder -> {
                // Request 835 starting at the current album art folder; the result arrives in
                // onFolderChoose.
                val foldersChooserDialog = FoldersChooserDialog.newInstance(835, CoverUtils.getAlbumArtFolder(false), true)
                foldersChooserDialog.setOnSelected { path, id -> onFolderChoose(path, id) }
                foldersChooserDialog.showDialog(fragmentManager!!, "FoldersChooserDialog")
            }

            2131165773 -> StoreIntents.openUrl(activity!!, "https://forum.example/index.php?showuser=1", false)

            R.id.prefElementsColor -> {
                // Starts from the stored color, or the theme color when none is stored.
                val rgb = App.preferences.getInt("intColor", themeColor)
                val cpd = ColorPickerDialog.newInstance(rgb, 0, false)
                cpd.setOnColorSelectedListener(this)
                cpd.showDialog(fragmentManager!!, "ColorPickerDialog")
            }

            2131165792 -> {
                val share = Intent(android.content.Intent.ACTION_SEND)
                share.type = "text/plain"
                // Checks that some activity accepts a plain text share before building it;
                // otherwise a toast and return.
                if (!StoreIntents.isIntentResolvable(activity!!, share)) {
                    ToastHelper.showResource(2131230780)
                    return
                }
                share.putExtra(Intent.EXTRA_TEXT, "https://qiwi.com/n/DONATE         " + activity!!.packageName)
                startActivity(share)
            }

            2131165772 -> {
                // Opens this app's own listing in the store.
                val packageName = App.instance.packageName
                StoreIntents.openAppInStore(activity!!, packageName, true)
            }

            2131165779 -> activity!!.startActivity(Intent(activity, NotifPrefActivity::class.java))

            2131165759 -> {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "message/rfc822"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@player.example"))

                // A toast covers the case where starting the chooser fails with
                // ActivityNotFoundException.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Отправить на почту..."))
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(activity, getString(2131230865), Toast.LENGTH_SHORT).show()
                }
            }

            2131165769 -> {
                // Refuses with a toast while MediaScanner is scanning; otherwise resets the
                // library and shows a toast.
                if (MediaScanner.isScanning()) {
                    ToastHelper.showResource(2131230750)
                    return
                }
                resetLibrary(true)
                ToastHelper.showText(getString(2131230857))
            }

            R.id.prefKey -> {
                // Shown on the activity's supportFragmentManager, unlike the other dialogs here,
                // so onActivityCreated does not look it up.
                val boundDialog = BoundKeyDialog.create(true)
                boundDialog.showDialog(activity!!.supportFragmentManager,
                        "BoundKeyDialog")
            }

            2131165764 -> {
                // Asks first unless coversDeleteNoAsk is stored true; the SureDialog key and tag
                // match what onActivityCreated checks to reattach the callback after restore.
                if (App.preferences.getBoolean("coversDeleteNoAsk", false)) {
                    deleteCoversCache()
                } else {
                    val dlg = SureDialog.create("coversDeleteNoAsk", getString(2131230924), 0)
                    dlg.setCallback { deleteCoversCache() }
                    dlg.showDialog(fragmentManager!!, "SureDialog")
                }
            }

            R.id.prefLicense -> {
                val dlg = LicenseDialog.newInstance()
                dlg.showDialog(fragmentManager!!, "LicenseDialog")
            }

            R.id.prefPowerSaving -> {
                // The tag lets onActivityCreated find this dialog again and hand it the shared
                // listener.
                val dialog = PowerSavingDialog()
                dialog.setOnPowerSavingListener(powerSavingListener)
                dialog.showDialog(fragmentManager!!, "PowerSavingDialog")
            }
        }
    }

    /**
     * Receives every App.preferences change while registered, including writes made by this class
     * itself.
     */
    override fun onSharedPreferenceChanged(pref: SharedPreferences, key: String?) {
        AppLogger.warn("onPrefChange key = $key")
        when (key) {
        // цвета и прочее
            "disable_auto_rotate" -> BaseActivity.applyOrientation(activity, true)
            "lockscreen" -> prefLockscreen.setChecked(pref.getBoolean(key, true))
            "translatelockscreen" -> prefTranslateLockscreenWear.setChecked(pref.getBoolean(key, true))
            "averagecolor", "powercolors" -> this.updateAverageColor(pref)
            "powersaving" -> {
                // Power saving also affects average color, so the activity flag is set before the
                // color is recomputed.
                absActivity!!.isPowerSaving = pref.getBoolean(key, false)
                this.updateAverageColor(pref)
            }
            "poweranimations" -> absActivity!!.isPowerAnimations = pref.getBoolean(key, true)
            // Either headset key goes through startIfEnabled, which reads the current settings.
            HeadsetMiniService.pluggedPlayKey, HeadsetMiniService.bluetoothConnKey -> HeadsetMiniService.startIfEnabled(activity!!)

        // меню
            "menuitems_check" -> absActivity!!.menuFragment.adjustLayoutHeights()

            "language" -> {
                // Order: apply the locale, rewrite the default preset name in the new language,
                // then recreate, which destroys this view and unregisters this listener.
                BaseActivity.setLocale(activity!!)
                applyLanguage(pref)
                activity!!.recreate()
            }

            "skipshorttime_pos" -> resetLibrary(false)
            "play_nbo_test_timeout_pos", "play_nbo_test_active", "play_nbo_test_wait_pos" -> {
                // Positions map to times in steps of 5000 ms, with position 0 meaning 300000 ms.
                // Example: wait 2 and timeout 3 give start = now + 10000 and end = start + 15000.
                // These writes call this listener again but match no branch, so nothing loops;
                // with the test off nothing is written.
                if (pref.getBoolean("play_nbo_test_active", false)) {
                    val timeout = pref.getInt("play_nbo_test_timeout_pos", 0)
                    val wait = pref.getInt("play_nbo_test_wait_pos", 0)
                    val timeIncrement = if (timeout == 0) 300000 else timeout * 5000
                    val waitIncrement = if (wait == 0) 300000 else wait * 5000
                    val startTime = System.currentTimeMillis() + waitIncrement
                    pref.edit().putLong("play_nbo_test_bound_start_time", startTime).apply()
                    pref.edit().putLong("play_nbo_test_bound_end_time", startTime + timeIncrement).apply()
                }
            }

        // аудиовыход
            "audiooutput2_pos" -> {
                // The position is read before release and sent as "Landaria.CurTime", so
                // reload_track gets the position from before the output switch.
                val position = PlayingService.player.position
                // The current player is released before App.initBass sets the library up again,
                // and only then is the track reloaded through PlayingService.
                PlayingService.player.release()
                App.initBass(requireContext()) // инизиализация Bass библиотеки
                val intent = Intent(activity, PlayingService::class.java)
                intent.action = "io.landaria.player.action.reload_track"
                intent.putExtra("Landaria.CurTime", position)
                requireActivity().startService(intent)
            }

            "bottomfield_pos" -> AbsAudiosAdapter.setBottomFieldPos(pref.getInt(key, 2))
            "additionalfield_pos" -> AbsAudiosAdapter.setAdditionalFieldPos(pref.getInt(key, 3))
            "topfield_pos" -> AbsAudiosAdapter.setTopFieldPos(pref.getInt(key, 1))

        // теги и кодировки
            "encoding" -> resetLibrary(false)
            "skipmp4" -> resetLibrary(false)
            "skipogg" -> resetLibrary(false)
            "lesssec" -> resetLibrary(false)

            "intColor" -> {
                // Also reached from onColorSelected's write; recomputes colors and refreshes the
                // activity.
                AbsMainActivity.updateColors(false, absActivity!!)
                prefActivity.refreshColors()
            }
        }
    }

    companion object {

        /**
         * Stored language may be a Name - code pair, and then the part after the separator is
         * returned. Example: English - en gives en, plain ru stays ru, and no stored value gives
         * the device language.
         */
        fun getLanguageCode(): String {
            var langCode = App.preferences.getString("language", null) ?: return Locale.getDefault().language
            if (langCode.contains(" - ")) {
                val pieces = langCode.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                langCode = pieces[1]
            }
            return langCode
        }

        /**
         * Display name for the encoding; a stored value is returned as is. With none stored, a
         * language containing a hyphen is reduced to the part after " - "; ru stores and returns
         * Russian - Cp1251, any other language gives Default.
         */
        fun getEncodingName(pref: SharedPreferences): String {
            val encoding = pref.getString("encoding", null)
            if (encoding == null) {
                var language = pref.getString("language", Locale.getDefault().language) ?: return "Default"
                if (language.contains("-")) {
                    language = language.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                }
                if (language == "ru") {
                    pref.edit().putString("encoding", "Russian - Cp1251").apply()
                    return "Russian - Cp1251"
                }
                return "Default"
            }
            return encoding
        }

        /**
         * Charset part of the stored encoding. Example: Russian - Cp1251 gives Cp1251, a value
         * without a hyphen gives null. With nothing stored, ru stores Russian - Cp1251 and returns
         * Cp1251, and other languages give null.
         */
        fun getEncoding(pref: SharedPreferences): String? {
            var charset: String? = null
            val encoding = pref.getString("encoding", null)
            if (encoding == null) {
                var language = pref.getString("language", Locale.getDefault().language) ?: return null
                if (language.contains("-")) {
                    language = language.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                }
                if (language == "ru") {
                    pref.edit().putString("encoding", "Russian - Cp1251").apply()
                    return "Cp1251"
                }
                return null
            }
            if (encoding.contains("-")) {
                charset = encoding.split(" - ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
            }
            return charset
        }

        /**
         * Scan folders from scanfolder2, defaulting to the root / when unset.
         */
        fun getScanFolders(): Set<String> {
            return App.preferences.getStringSet("scanfolder2", setOf("/"))!!
        }
    }
}
