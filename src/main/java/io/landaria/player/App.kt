/*
 * Sets up process-wide state when the application starts: crash reporting, the plugin manager, the
 * active theme or skin, the image pipeline, remote config and analytics. A skin is a theme package
 * whose apk path is added to an AssetManager by reflection. The resulting Resources and Theme
 * replace the defaults through the getAssets, getResources and getTheme overrides, so code that
 * takes resources from the application sees the skin. The theme choice is kept in the cur_theme_*
 * preference keys, which initTheme reads at startup; the night-mode check may take precedence. The
 * companion holds lateinit singletons assigned in onCreate and the BASS audio setup that reads
 * them.
 */
package io.landaria.player

import android.app.ActivityManager
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.StrictMode
import android.text.TextUtils
import android.util.DisplayMetrics
import androidx.multidex.MultiDex
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.common.logging.FLog
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.components.DraweeEventTracker
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import io.marketing.dialogs.DialogUtils
import io.reactivex.Completable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Activities.ThemedActivity
import io.landaria.player.Activities.currentVersionCode
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.getThemeBuildVersion
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.Datas.enums.LicenseUtils
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.Analytics.AnalyticManager
import io.landaria.player.Helpers.Analytics.CompositeAnalyticManager
import io.landaria.player.Helpers.Analytics.FirebaseAnalyticManager
import io.landaria.player.Helpers.CoverImageTagManager
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StringUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.printDebug
import io.landaria.player.plugin.PluginManager
import io.landaria.player.tasks.StartupTask
import java.io.File
import java.util.Arrays

class App : Application() {
    /**
     * When null, hasPremium falls back to the purchase checker's SKU state instead of this
     * resolved license.
     */
    var license: ResolvedLicense? = null

    /**
     * Theme built by applyTheme from the skinned resources; while non-null, getTheme returns it
     * and loadDefaultTheme reapplies styles onto it instead of calling setTheme.
     */
    private var theme: Resources.Theme? = null
    /**
     * Style resource id last applied; isDefaultTheme and isCustomTheme compare it against the two
     * built-in styles.
     */
    var themeId: Int = 0
        private set

    /**
     * Non-null only after loadSkin has built them; the getResources and getAssets overrides prefer
     * these over the base ones.
     */
    private var skinResources: Resources? = null
    private var skinAssets: AssetManager? = null
    /**
     * Timestamp of the loaded skin file, which reloadThemeIfModified compares against;
     * loadDefaultTheme sets it back to 0.
     */
    private var skinLastModified: Long = 0

    override fun onCreate() {
        // Assigned first because companion members used later in onCreate, such as app, cacheSize
        // and sendThemeAnalytics, read instance.
        instance = this

        handler = Handler()

        // Must be set before initTheme and initAnalyticsProperties, which both read these
        // preferences.
        preferences = getSharedPreferences("main_pref", Context.MODE_PRIVATE)

        val t = System.currentTimeMillis()

        // RxJava errors that no subscriber handles, such as a failure in the Completable below,
        // are only printed by ErrorConsumer rather than passed to the thread's uncaught-exception
        // handler.
        RxJavaPlugins.setErrorHandler(ErrorConsumer)

        // Permits every operation on this thread, including the preference and file reads that
        // initTheme performs before the first activity.
        StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                        .permitAll()
                        .build()
        )

        doNothing()

        initCrashHandler()

        pluginController = PluginManager()
        // The tag manager is given the plugin manager, so pluginController must be created first.
        coverImageTagManager.initialize(pluginController)

        // The theme is resolved before super.onCreate and before Fresco is initialized, so later
        // setup already sees skinned resources.
        initTheme()

        super.onCreate()

        initImagePipeline()

        initRemoteConfig()

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)

        // Runs on the io scheduler to keep preference migrations off the main thread; with no
        // error callback, failures go to ErrorConsumer.
        Completable.fromAction {
            initAnalyticsProperties()
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Besides setting user properties, performs one-time preference migrations; each is guarded by
     * contains(), so it has no effect on later starts.
     */
    fun initAnalyticsProperties() {
        FirebaseAnalytics.getInstance(this).setUserProperty("day_since_first_opened", DialogUtils.daysSinceFirstOpen(preferences).toString())
        FirebaseAnalytics.getInstance(this).setUserProperty("arch", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Arrays.toString(Build.SUPPORTED_ABIS) else Build.CPU_ABI)

        // 26 разблокируем
        if (Build.VERSION.SDK_INT == 26) {
            if (preferences.contains("disable_auto_rotate")) {
                preferences.edit().remove("disable_auto_rotate").remove("rotation_disable_auto_rotate").apply()
            }
        }

        // Converts the old boolean into a position: true, which is also the default, becomes 1 and
        // false becomes 0. The old key is removed, and initBass reads the new position.
        if (!preferences.contains("audiooutput2_pos")) {
            val oldValue = if (preferences.getBoolean("audiooutput", true)) 1 else 0

            preferences.edit().remove("audiooutput").putInt("audiooutput2_pos", oldValue).apply()
        }

        // Only for the exact release string "5.1": plugged-play defaults to false unless the user
        // has already set it.
        if ("5.1" == Build.VERSION.RELEASE) {
            if (!preferences.contains(HeadsetMiniService.pluggedPlayKey))
                preferences.edit().putBoolean(HeadsetMiniService.pluggedPlayKey, false).apply()
        }

        // Lockscreen defaults to off when unset and either unsupported or on API 21 and above, so
        // on those versions it is off unless chosen.
        if (!preferences.contains("lockscreen") && (!PlayingService.isLockscreenSupported(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            preferences.edit().putBoolean("lockscreen", false).apply()
        }
    }

    fun initCrashHandler() {
        // One factory supplies the startup reporter kept in certificateMethods, the logger and the
        // default uncaught-exception handler.
        val factory = CrashHandlerFactory.Provider.create()
        certificateMethods = factory.createReporter(this)
        AppLogger.setLogger(factory.createLogger())
        Thread.setDefaultUncaughtExceptionHandler(factory.getUncaughtHandler(this))
    }

    /*
	 * efficient cache size calculator calculation is : (available heap size)
	 * /4 = cache size available(default) = the minimum available /4
	 */
    private val cacheSize: Long
        get() = Math.min(Math.max(4 * 1024 * 1024L, (instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass * 1024L * 1024L / 4L), 20 * 1024 * 1024L)

    fun canStartBackgroundWork(): Boolean {
        // Always true below API 28; from API 28 on, only while the process is in the foreground.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isAppInForeground()
    }

    fun isDefaultTheme(): Boolean {
        return themeId == R.style.Theme_Base
    }

    fun isCustomTheme(): Boolean {
        // True for any id other than the two built-in styles, including 0.
        return themeId != R.style.Theme_Base_Light && themeId != R.style.Theme_Base
    }

    fun resetToDefaultTheme() {
        AppLogger.warn("theme: nullThemes")

        loadDefaultTheme(R.style.Theme_Base)
    }

    /**
     * The night-mode rule wins when it applies a theme. Otherwise an empty stored path means a
     * built-in style chosen by id; a path means a skin that is loaded unless its build number
     * marks it as outdated.
     */
    private fun initTheme() {
        if (checkNightModeTheme()) return

        val themePath = preferences.getString("cur_theme_path_1", null)
        // This local shadows the themeId property; the property is only updated through setTheme
        // branches below or inside loadSkin.
        val themeId = preferences.getInt("cur_theme_id_1", R.style.Theme_Base)
        val themePackage = preferences.getString("cur_theme_package_1", null)

        // default theme: no path
        if (TextUtils.isEmpty(themePath)) {
            this.themeId = themeId
            setTheme(themeId)
        } else {
            // A non-empty stored path requires a stored package name here.
            val themeBuildNumber = getThemeBuildVersion(themePackage!!)

            AppLogger.warn("theme: initTheme, buildNumber = $themeBuildNumber, themePackage = $themePackage, isThemeFresh = ${StoreActivity.isThemeFresh(themePackage, themeBuildNumber)}")
            // installed theme is outdated: reset to default and remember it for the update prompt
            if (themeBuildNumber != 0 && !StoreActivity.isThemeFresh(themePackage, themeBuildNumber)) {
                resetToDefaultTheme()
                AppLogger.warn("theme: needToShowUpdate, themeBuildNumber = $themeBuildNumber")
                // The outdated package and path are kept in AppSettings.config, so the update
                // prompt can refer to them after the reset.
                AppSettings.config = ThemeLocation(themePackage, themePath!!)
            } else {
                loadSkin(File(themePath!!), themePackage)
            }
        }

        // Reports the stored package and id. On the outdated path, loadDefaultTheme has already
        // sent an event, so two theme_applied events are sent.
        sendThemeAnalytics(themePackage, themeId)
    }

    /**
     * Returns true only when it switched theme. If the setting is off, or a skin other than jblack
     * is stored, it returns false. With Theme_Base stored, night mode on and the jblack file
     * present, jblack is loaded and saved. With jblack stored and night mode NO or AUTO,
     * Theme_Base is applied. Example: setting on, jblack saved, night mode NO gives Theme_Base and
     * true.
     */
    fun checkNightModeTheme(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        AppLogger.warn("theme: checkChangeThemeAccordingToNightMode ${preferences.getBoolean("according_night_mode", false)} themeIdJFrost = ${preferences.getInt(
                "cur_theme_id_1", R.style.Theme_Base) == R.style.Theme_Base} themePathJBlack = ${preferences.getString("cur_theme_package_1", null) == "io.landaria.player.skin.jblack"} uiModeDark = ${uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES}")

        val success = if (!preferences.getBoolean("according_night_mode", false)) false
        else if (preferences.getInt("cur_theme_id_1", R.style.Theme_Base) != R.style.Theme_Base &&
                preferences.getString("cur_theme_package_1", null) != "io.landaria.player.skin.jblack") false
        else if (preferences.getInt("cur_theme_id_1", R.style.Theme_Base) == R.style.Theme_Base) {
            val file = if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) getThemeFile("jblack") else null
            if (!(file?.exists() == true)) false
            else {
                // save = true persists jblack, so the next start takes the jblack branch. The
                // result of loadSkin is not checked, because a failed load has already fallen back
                // to the default theme.
                loadSkin(file, "io.landaria.player.skin.jblack", true)
                true
            }
        } else if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_NO || uiModeManager.nightMode == UiModeManager.MODE_NIGHT_AUTO) {
            loadDefaultTheme(R.style.Theme_Base)
            true
        } else false

        AppLogger.warn("theme: checkChangeThemeAccordingToNightMode result = $success")

        return success
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Secondary dex files must be installed here, before onCreate, so classes outside the main
        // dex can load.
        MultiDex.install(this)
    }

    /**
     * Reloads only when a path is stored, a package is known and the file timestamp differs from
     * the one seen at the last successful load.
     */
    fun reloadThemeIfModified() {
        val themePath = preferences.getString("cur_theme_path_1", null)
        val themePackage = preferences.getString("cur_theme_package_1", null)
        if (!TextUtils.isEmpty(themePath)) {
            val fileTheme = File(themePath!!)
            if (fileTheme.lastModified() != skinLastModified && themePackage != null) {
                val themeId = preferences.getInt("cur_theme_id_1", 0)
                // No id is passed, so loadSkin looks up the skin's Skin1 style again.
                loadSkin(fileTheme, themePackage)
                sendThemeAnalytics(themePackage, themeId)
            }
        }
    }

    @Synchronized
    fun loadSkin(themeFile: File?, packageTheme: String, save: Boolean = false, themeId: Int = 0, link: String? = null): Int {
        var fileTheme: File? = themeFile
        // no readable file: take the apk of the installed theme package
        if (fileTheme == null || !fileTheme.exists() || !fileTheme.canRead()) {
            val pathToJar: String
            var skinWorksFromBuild = 0
            try {
                val appContext = createPackageContext(packageTheme, Context.CONTEXT_IGNORE_SECURITY or Context.CONTEXT_INCLUDE_CODE)
                pathToJar = appContext.applicationInfo.sourceDir
                // A skin may declare the minimum app build it needs; if it is absent,
                // skinWorksFromBuild stays 0 and any build passes.
                val idWorks = appContext.resources.getIdentifier("works_from_build", "integer", packageTheme)
                if (idWorks != 0) {
                    skinWorksFromBuild = appContext.resources.getInteger(idWorks)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // кривая тема
                AppLogger.warn("theme: null theme because file is incorrect ${fileTheme?.absolutePath}")

                resetToDefaultTheme()
                return 0
            }

            // Example: a skin declaring 300 on app version code 290 is rejected and the default
            // theme is restored.
            if (currentVersionCode() < skinWorksFromBuild) {
                AppLogger.warn("theme: null because skinWorksFromBuild = $skinWorksFromBuild")

                resetToDefaultTheme()
                return 0
            }

            fileTheme = File(pathToJar)
            if (!fileTheme.exists() || !fileTheme.canRead()) {
                // кривая тема
                AppLogger.warn("theme: null theme because file is incorrect ${fileTheme.absolutePath}")

                resetToDefaultTheme()
                return 0
            }

            preferences
                    .edit()
                    .putString("cur_theme_path_1", pathToJar)
                    .apply()
        }

        try {
            var assets: AssetManager?
            assets = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val ass = AssetManager::class.java.getConstructor().newInstance()
                val addMethod = ass.javaClass.getMethod("addAssetPath", String::class.java)
                // addAssetPath returns 0 when the path could not be added.
                if (addMethod.invoke(ass, applicationInfo.sourceDir) as Int == 0) {
                    null
                } else ass
            } else {
                val appContext = createPackageContext(applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY or Context.CONTEXT_INCLUDE_CODE)
                appContext.assets
            }

            if (assets == null) return 0

            val addMethod = assets.javaClass.getMethod("addAssetPath", String::class.java)

            if (addMethod.invoke(assets, fileTheme.path) as Int == 0) {
                return 0
            }

            // Configuration and display metrics are copied from the base context, so the skin
            // resources resolve with the same density and locale.
            val curRes = baseContext.resources
            val conf = Configuration(curRes.configuration)
            val dm = DisplayMetrics()
            dm.setTo(curRes.displayMetrics)
            val skinResources = Resources(assets, dm, conf)


            // Shared state is changed only after the Resources object is built, so earlier
            // failures leave the previous skin in place.
            skinLastModified = fileTheme.lastModified()
            skinAssets = assets
            this.skinResources = skinResources

            AppLogger.warn("theme: loadCustomSkin from resources themeId = ${skinResources.getIdentifier("Skin1", "style", packageTheme)}, fileTheme = ${fileTheme.absolutePath}, size = ${fileTheme.length().toDouble() / (1024.0 * 1024.0)}")
            var packageThemeId = themeId
            // An id of 0 means the caller did not choose one, so the skin's Skin1 style is used.
            if (packageThemeId == 0) packageThemeId = skinResources.getIdentifier("Skin1", "style", packageTheme)
            if (packageThemeId != 0) {
                applyTheme(packageThemeId, packageTheme, preferences)

                // Without save, nothing is persisted or reported here; initTheme and
                // reloadThemeIfModified send the analytics themselves.
                if (save) {
                    ThemedActivity.saveTheme(packageThemeId, packageTheme, fileTheme.absolutePath, link)
                    sendThemeAnalytics(packageTheme, packageThemeId)
                }

                return  packageThemeId
            } else {
                AppLogger.warn("theme: nullThemes because themeId is 0")

                resetToDefaultTheme()
                return 0
            }
        } catch (tr: Throwable) {
            tr.printDebug()

            resetToDefaultTheme()
            return 0
        }


    }

    /**
     * resources already returns skinResources, so the new Theme resolves styles from the skin.
     */
    private fun applyTheme(packageThemeId: Int, packageTheme: String, preferences: SharedPreferences) {
        themeId = packageThemeId
        val newTheme = resources.newTheme()
        theme = newTheme
        newTheme.applyStyle(packageThemeId, true)

        // One-time setup for the redline skin; the hide_redline_list1 key marks it as done so
        // later loads do not overwrite the user's choice.
        if (packageTheme == "io.landaria.player.skin.redline" && !preferences.contains("hide_redline_list1")) {
            // установка анимации
            val array = resources.getStringArray(R.array.list_animations)

            // Selects the last entry; with five animations, pos is 4.
            val pos = array.size - 1

            preferences
                    .edit()
                    .putBoolean("hide_redline_list1", false)
                    .putInt("animatelist_pos", pos)
                    .putString("animatelist", array[pos])
                    .apply()
        }
    }

    /**
     * When a Theme already exists, the style is forced onto it and the skin resources stay
     * attached. Only when none exists are the skin assets cleared and setTheme used. Saving with
     * no package or path makes the next initTheme take the built-in branch.
     */
    fun loadDefaultTheme(resId: Int) {
        AppLogger.warn("theme: loadDefaultThemeResource $resId")

        skinLastModified = 0
        themeId = resId
        val newTheme = theme
        if (newTheme != null) {
            newTheme.applyStyle(themeId, true)
        } else {
            skinAssets = null
            skinResources = null
            setTheme(resId)
        }

        ThemedActivity.saveTheme(resId, null, null)
        sendThemeAnalytics(null, themeId)
    }

    fun hasPremium(): Boolean {
        // A resolved license decides alone; otherwise premium also counts if unactivated purchases
        // are present.
        val resolvedLicense = license

        return if (resolvedLicense != null) LicenseUtils.isAvailable(resolvedLicense)
        else LicenseUtils.isAvailable(GooglePlayPurchaseChecker.skus) || GooglePlayPurchaseChecker.unactivatedSkus
    }

    fun doNothing() { }

    fun initImagePipeline() {
        val cacheSize = cacheSize
        val okHttpBuilder = LandariaApi.parentBuilder
        okHttpBuilder.retryOnConnectionFailure(true)
        val configBuilder = ImagePipelineConfig.newBuilder(this).setNetworkFetcher(OkHttpNetworkFetcher(okHttpBuilder.build()))

        // Low-disk size is a quarter of the cache with a 2 MiB floor: a 16 MiB cache gives 4 MiB,
        // and a 4 MiB cache gives 2 MiB.
        val mainDiskCacheConfig = DiskCacheConfig.newBuilder(this).setVersion(1).setMaxCacheSize(cacheSize).setMaxCacheSizeOnLowDiskSpace(Math.max(cacheSize / 4, 2 * 1024 * 1024L)).build()

        configBuilder.setMainDiskCacheConfig(mainDiskCacheConfig)
        configBuilder.setDownsampleEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configBuilder.setResizeAndRotateEnabledForNetwork(true)
        }
        Fresco.initialize(this, configBuilder.build())
        FLog.setMinimumLoggingLevel(10)
        DraweeEventTracker.disable()
    }




    /**
     * Matches this process by its fixed name; a null process list counts as background. Lower
     * importance values are more important, so <= FOREGROUND means foreground.
     */
    private fun isAppInForeground(): Boolean {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses ?: return false

        val process = processes.firstOrNull { it.processName == "io.landaria.player" }
        return process != null && process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun getAssets(): AssetManager {
        return skinAssets ?: super.getAssets()
    }

    override fun getResources(): Resources {
        return skinResources ?: super.getResources()
    }

    override fun getTheme(): Resources.Theme {
        return theme ?: super.getTheme()
    }

    fun initRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        AppSettings.remoteConfig = remoteConfig

        // Fetches are limited to one per 7200 seconds, two hours. fetchAndActivate is not awaited,
        // so this session may read the rc_defaults values until it completes.
        val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(7200L).build()

        AppSettings.remoteConfig.setConfigSettingsAsync(configSettings)
        AppSettings.remoteConfig.setDefaultsAsync(R.xml.rc_defaults)
        AppSettings.remoteConfig.fetchAndActivate()
    }

    /**
     * Density failures are ignored. Skin resources do not follow configuration changes themselves,
     * so they receive the new configuration with the base display metrics.
     */
    override fun onConfigurationChanged(paramConfiguration: Configuration) {
        try {
            ResourceUtils.initDensity()
        } catch (ignored: Throwable) {

        }

        if (skinResources != null) {
            skinResources!!.updateConfiguration(paramConfiguration, super.getResources().displayMetrics)
        }
        super.onConfigurationChanged(paramConfiguration)
    }

    /**
     * Reading these lateinit members before onCreate assigns them throws.
     */
    companion object {

        // Свойства приложения доступные всегда
        lateinit var instance: App
            private set
        lateinit var pluginController: PluginManager
            private set
        lateinit var preferences: SharedPreferences
            private set
        lateinit var handler: Handler
            private set
        lateinit var certificateMethods: StartupTask
            private set

        val coverImageTagManager = CoverImageTagManager()

        /**
         * Created on first use, so Firebase is only touched once an event or property is sent.
         */
        val analyticManager: AnalyticManager by lazy { CompositeAnalyticManager(FirebaseAnalyticManager()) }

        /**
         * Each plugin is tried first by full path in nativeLibraryDir, then by bare file name.
         * Failures of both are collected and shown as a toast only when AppSettings.ENABLED is
         * set. With no application info, nothing is loaded.
         */
        fun loadBassPlugins(context: Context) {
            val appInfo = context.applicationInfo

            if (appInfo != null) {
                val nativePath = appInfo.nativeLibraryDir
                val errors = ArrayList<String>()

                fun load(plugin: String) {
                    var nativePlugin = BASS.BASS_PluginLoad("$nativePath/$plugin", 0)
                    if (nativePlugin == 0) {
                        AppLogger.warn("$plugin failed to load, try alternative")
                        nativePlugin = BASS.BASS_PluginLoad(plugin, 0)
                        if (nativePlugin == 0) errors.add("$plugin failed to load")
                        else AppLogger.warn("$plugin alternative loading was successful $nativePlugin")
                    }
                }

                load("libbass_aac.so")
                load("libbass_ape.so")
                load("libbass_mpc.so")
                load("libbassflac.so")
                load("libbassopus.so")
                load("libbasswv.so")
                load("libbassalac.so")
                load("libbasshls.so")

                if (AppSettings.ENABLED && errors.size != 0) {
                    ToastHelper.showLongText(errors.toString())
                }
            }
        }

        /**
         * Reads preferences, so it must run after onCreate. Some configuration is set before
         * BASS_Init and the rest after it; plugins load last.
         */
        fun initBass(context: Context) {
            BASS.BASS_SetConfig(27, 200)
            BASS.BASS_SetConfig(1, 60)
            BASS.BASS_SetConfig(45, 262144)
            BASS.BASS_SetConfig(23, 262144)
            BASS.BASS_SetConfig(52, 65536)

            // 48000 stays the rate unless the device reports an output sample rate that parses as
            // an integer.
            var freq = 48000
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.let {
                    freq = StringUtils.parseIntOrDefault(it, freq)
                }
            }

            // With equalizer off, the output is 0; otherwise it is the stored position, default 1.
            // Example: equalizer on and no stored position gives 1, so no init flag and no extra
            // option.
            val audioOutput = if (!preferences.getBoolean("equalizer", true)) 0 else preferences.getInt("audiooutput2_pos", 1)

            BASS.BASS_Init(-1, freq, if (audioOutput == 0) 131072 else 0)
            BASS.BASS_Start()

            if (audioOutput == 2) BASS.BASS_SetConfig(67, 1)
            BASS.BASS_SetConfig(9, 1)
            BASS.BASS_SetConfig(15, 0)
            BASS.BASS_SetConfig(37, 0)
            // Buffer length comes from preferences and defaults to 1000.
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, preferences.getInt("audiobuffersize", 1 * 1000))
            App.loadBassPlugins(context)
            BASS_FX.BASS_FX_GetVersion()

            AppLogger.warn("BASS inited, version = ${BASS.BASS_GetVersion()}")
        }

        val app: App
            get() = instance

        fun sendThemeAnalytics(themePackage: String?, themeId: Int) {
            // The readable name is set both as the theme user property and as the name parameter
            // of a theme_applied event.
            val themeName = AppSettings.getThemeName(themePackage, themeId)

            FirebaseAnalytics.getInstance(app).setUserProperty("theme", themeName)
            analyticManager.sendEvent("theme_applied") {
                it.putString("name", themeName)
            }
        }
    }
}
