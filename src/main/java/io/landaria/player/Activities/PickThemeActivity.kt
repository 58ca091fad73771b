/*
 * Shows a first-run screen where the user picks a light theme, a dark theme or one that follows
 * the system night mode. Each choice is previewed by recoloring the screen, and "Next" saves it
 * and opens MainActivity. The dark theme needs the separately installed jblack skin package, so
 * checkDownload fetches or updates it in the background. updateSubscription, progressDialog and
 * couldntDownloadBecauseNoInternet track that download, and a connectivity receiver retries it
 * after a failure caused by no network. whiteThemeSelected holds the previewed theme for
 * applyTheme and onClickNext. Users without premium whose dark-theme trial has expired
 * (shouldShowPickTheme) are sent to the buy screen when they choose dark or automatic.
 */
package io.landaria.player.Activities

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.Apis.writeReadPrefs
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.MultipleBroadcastReceiver
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.Utils.printDebug
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

/**
 * The three radio buttons report to onCheckedChanged, but the listener is attached only after the
 * initial selection in onCreate, so restoring the saved choice does not trigger a themed animation
 * or the buy screen.
 */
class PickThemeActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    lateinit var darkTheme: RadioButton

    lateinit var lightTheme: RadioButton

    lateinit var automatically: RadioButton

    lateinit var imagePickTheme: ImageView

    lateinit var textBuy: TextView

    lateinit var textTitle: TextView

    lateinit var subtitle: TextView

    lateinit var darkThemeSubtitle: TextView

    lateinit var automaticallySubtitle: TextView

    /**
     * Null until the first applyTheme call, then true for light and false for dark; applyTheme
     * returns early when the requested value equals it, so repeated calls do not rerun the
     * animation.
     */
    private var whiteThemeSelected: Boolean? = null

    /**
     * Non-null only while a jblack download runs; onClickNext and the connectivity receiver check
     * it to avoid starting a second download, and doFinally clears it.
     */
    var updateSubscription: Disposable? = null

    /**
     * Exists only while the user waits on the download; its presence when the download completes
     * decides whether the theme is saved and the screen is left.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Set when a download could not start while offline or failed; the connectivity receiver
     * retries only while this is true, and applyTheme then warns before a dark preview.
     */
    var couldntDownloadBecauseNoInternet = false

    private var connectivityReceiver: MultipleBroadcastReceiver? = null

    /**
     * Created lazily in onStart for Google Play builds and destroyed after a successful purchase.
     */
    var purchaseChecker: GooglePlayPurchaseChecker? = null

    /**
     * Assigned only on Android O and later when applyWindowInsets succeeds; otherwise it stays
     * null and every bar-color call below is skipped through the safe call.
     */
    var statusBarHelper: NavBarHelper? = null
        private set

    val uiManager: UiModeManager by lazy { getSystemService(Context.UI_MODE_SERVICE) as UiModeManager }

    val apkUrlsHolder: ApkUrlsHolder by lazy { ApkUrlsHolder() }

    /**
     * Recomputed on every read, so it reflects an install that finished after the screen opened.
     */
    val isJblackInstalled: Boolean
        get() = StoreEntryData.isThemeInstalled(listOf("io.landaria.player.skin.jblack"), "jblack")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        setContentView(R.layout.activity_pick_theme)
        bindViews()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val navBarHelper = NavBarHelper(this)
            navBarHelper.initialize(NavBarHelper.isTabletLayout(this), listOfNotNull(
                    NavBarHelper.createContent(findViewById<View>(R.id.bottomView))))
            if (navBarHelper.applyWindowInsets()) {
                statusBarHelper = navBarHelper
            }
        }

        automaticallySubtitle.setOnClickListener { automatically.isChecked = true }
        // Unsupported auto mode hides its button and subtitle as INVISIBLE rather than GONE, so
        // the layout keeps their space.
        val isAutoSupported = isAutoNightSupported(uiManager)
        if (!isAutoSupported) {
            automatically.visibility = View.INVISIBLE
            automaticallySubtitle.visibility = View.INVISIBLE
        }

        // With an expired trial, the saved dark or automatic choice is ignored below and light is
        // preselected instead.
        val shouldShowPickTheme = shouldShowPickTheme()

        if (shouldShowPickTheme) {
            darkThemeSubtitle.setText(R.string.dark_theme_unavailable)
        }
        // The button is checked before the listener is attached, so this programmatic check never
        // reaches onCheckedChanged; here this is the activity.
        fun select(checkBox: RadioButton) {
            checkBox.isChecked = true
            setRadioListener(this)
        }

        // Priority is saved automatic mode, then a saved jblack package, then light; animate is
        // false so the first frame shows the final colors.
        if (!shouldShowPickTheme && isAutoSupported && App.preferences.getBoolean("according_night_mode", false)) {
            // we have selected "according to day time" earlier
            select(automatically)
            // selectTheme(true, false) resolves automatic mode to light or dark from the current
            // UiModeManager night mode.
            selectTheme(true, false)
        } else if (!shouldShowPickTheme && App.preferences.getString("cur_theme_package_1", null) == "io.landaria.player.skin.jblack") {
            select(darkTheme)
            applyTheme(false, false)
        } else {
            select(lightTheme)
            applyTheme(true, false)
        }

        // Starting the check at once makes it likely that jblack is ready by the time the user
        // presses Next.
        checkDownload()
        registerConnectivityReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a running download; the receiver is unregistered only if
        // registerConnectivityReceiver created it.
        updateSubscription?.dispose()
        updateSubscription = null
        connectivityReceiver?.let {
            unregisterReceiver(it)
            connectivityReceiver = null
        }
    }

    private fun registerConnectivityReceiver() {
        // The null check keeps a second call from registering another receiver.
        if (connectivityReceiver == null) {
            connectivityReceiver = MultipleBroadcastReceiver().also {
                buildGlobalReceiver(it)
                registerReceiver(it, it.filter)
            }
        }
    }

    fun bindViews() {
        textTitle = findViewById(R.id.textTitle)
        subtitle = findViewById(R.id.subtitle)
        darkThemeSubtitle = findViewById(R.id.darkThemeSubtitle)
        automaticallySubtitle = findViewById(R.id.automaticallySubtitle)
        darkTheme = findViewById(R.id.darkTheme)
        lightTheme = findViewById(R.id.lightTheme)
        automatically = findViewById(R.id.automatically)
        imagePickTheme = findViewById(R.id.imagePickTheme)
        textBuy = findViewById(R.id.textBuy)
    }

    override fun onResume() {
        super.onResume()
        // Automatic mode is re-resolved on every resume, because the system night mode may have
        // changed while the screen was hidden.
        if (automatically.isChecked) {
            // lets refresh it once in case it's current theme is night time
            selectTheme(true)
        }
    }

    override fun onStart() {
        super.onStart()

        if (App.instance.hasPremium()) {
            darkThemeSubtitle.visibility = View.GONE
            textBuy.visibility = View.GONE
        } else {
            // Missing or unparsable cached JSON yields null, which is handled like a monetization
            // object that allows in-app buying.
            val monetization = try {
                LandariaApi.moshi.adapter(MonetizationData::class.java).fromJson(writeReadPrefs.getValue("monetization_object"))
                        ?: throw NullPointerException("cache is null")
            } catch (e: Exception) {
                null
            }

            darkThemeSubtitle.setOnClickListener { darkTheme.isChecked = true }
            textBuy.text = Html.fromHtml("<u>" + ResourceUtils.getStringById(R.string.buy) + "</u>")
            // The Buy link opens BuyActivity when the cached data disables in-app buying or on
            // non-Google-Play builds; otherwise it starts the Google Play purchase.
            if (monetization != null && !monetization.showBuyInApp) {
                textBuy.setOnClickListener { openBuyScreen() }
            } else if (BuildConfig.GOOGLE_PLAY_VERSION) {
                if (purchaseChecker == null) {
                    purchaseChecker = GooglePlayPurchaseChecker(this, object : RequestListener<Purchase> {
                        override fun onError(response: Int, e: Exception) {
                            e.printDebug()
                        }

                        // After a successful purchase the buy UI is hidden, the SKU is marked as
                        // owned, and the checker is released so the next onStart would build a
                        // fresh one.
                        override fun onSuccess(result: Purchase) {
                            darkThemeSubtitle.visibility = View.GONE
                            textBuy.visibility = View.GONE
                            purchaseChecker?.trackSku("landaria_premium", true)
                            purchaseChecker?.destroy()
                            purchaseChecker = null
                        }
                    }, linkedMapOf("landaria_premium" to false))
                }
                textBuy.setOnClickListener {
                    purchaseChecker?.purchase("landaria_premium")
                    App.analyticManager.sendEvent(AnalyticsEvents.OPEN_DIALOG) {
                        it.putString("dialogShowSource", "pickTheme")
                    }
                }
            } else {
                textBuy.setOnClickListener { openBuyScreen() }
            }
        }
    }

    fun buildGlobalReceiver(receiver: MultipleBroadcastReceiver) {
        // A connectivity change retries the download only when none is running, jblack is still
        // missing and the last attempt failed for lack of network; the retry shows no progress
        // dialog.
        receiver.addReceiver({
            if (updateSubscription == null && !isJblackInstalled && couldntDownloadBecauseNoInternet) {
                checkDownload()
            }
        }, ConnectivityManager.CONNECTIVITY_ACTION)
    }

    fun selectTheme(white: Boolean, animate: Boolean = true) {
        // The value true means follow the system night mode. The value false re-applies the
        // current preview: null or true gives light, and false keeps dark.
        if (white) {
            // Automatic mode under an expired trial falls back to light and opens the buy screen.
            if (shouldShowPickTheme()) {
                selectLightTheme()
                return
            }

            // Only MODE_NIGHT_YES gives dark; every other night-mode value gives light.
            if (uiManager.nightMode != UiModeManager.MODE_NIGHT_YES) {
                applyTheme(true, animate)
            } else {
                applyTheme(false, animate)
            }
        } else {
            applyTheme(whiteThemeSelected != false, animate)
        }
    }

    fun selectLightTheme() {
        // The light button is rechecked 200 ms later, after the current check change has been
        // handled, and the buy screen opens immediately.
        lightTheme.postDelayed({
            lightTheme.isChecked = true
        }, 200)
        openBuyScreen()
    }

    @SuppressLint("CheckResult")
    fun checkDownload(showProgressDialog: Boolean = false) {
        // When the device is offline, the flag is set so the connectivity receiver can retry
        // later.
        fun onJblackNeedDownload() {
            if (DeviceUtils.isNetworkConnected()) {
                if (showProgressDialog) {
                    showDownloadDialog()
                }
                downloadJblackTheme()
            } else {
                couldntDownloadBecauseNoInternet = true
            }
        }

        // A missing theme is downloaded right away, while an installed one is only re-downloaded
        // when apkUrlsHolder reports an update; this check is tied to ON_DESTROY and is not stored
        // in updateSubscription.
        if (!isJblackInstalled) {
            onJblackNeedDownload()
        } else {
            apkUrlsHolder.needUpdate(listOf("io.landaria.player.skin.jblack"), "jblack")
                    .getObservable()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({ needToDownload ->
                        AppLogger.warn("theme: need to update jblack $needToDownload")
                        if (needToDownload) {
                            onJblackNeedDownload()
                        }
                    }, { it.printDebug() })

        }
    }

    fun applyTheme(white: Boolean, animate: Boolean) {
        // Dark under an expired trial redirects to light plus the buy screen, before any state
        // changes.
        if (!white && shouldShowPickTheme()) {
            selectLightTheme()
            return
        }

        // The warning only informs the user; the dark preview still applies below.
        if (!white && !isJblackInstalled && couldntDownloadBecauseNoInternet) {
            ToastHelper.showText(getString(R.string.need_jblack_theme_check_internet))
        }

        AppLogger.warn("theme: applyTheme white = $white, jblackInstalled = $isJblackInstalled," +
                " couldntDownloadBecauseNoInternet = $couldntDownloadBecauseNoInternet")

        // The early return comes after the log line, so every call is logged even when nothing
        // changes.
        if (whiteThemeSelected == white) {
            return
        }
        whiteThemeSelected = white
        val subtitleColor: Int
        val themeButtonsColor: Int
        val imageResId: Int
        val buttonDrawable: Int
        val endColor: Int

        // As an ARGB int, -1 is opaque white; it serves both as the dark title color and as the
        // light background.
        if (white) {
            textTitle.setTextColor(0xff111111.toInt())
            subtitleColor = 0xff8d92a8.toInt()
            themeButtonsColor = 0xff252643.toInt()
            buttonDrawable = R.drawable.bg_pick_theme_button_white
            imageResId = R.drawable.pick_white_theme
            endColor = -1
        } else {
            textTitle.setTextColor(-1)
            subtitleColor = 0xffa5a5a5.toInt()
            buttonDrawable = R.drawable.bg_pick_theme_button_dark
            imageResId = R.drawable.pick_night_theme
            endColor = 0xff2d2d2e.toInt()
            themeButtonsColor = -1
        }

        fun applyColors() {
            subtitle.setTextColor(subtitleColor)
            darkThemeSubtitle.setTextColor(subtitleColor)
            automaticallySubtitle.setTextColor(subtitleColor)

            lightTheme.setTextColor(themeButtonsColor)
            darkTheme.setTextColor(themeButtonsColor)
            automatically.setTextColor(themeButtonsColor)

            lightTheme.setButtonDrawable(buttonDrawable)
            darkTheme.setButtonDrawable(buttonDrawable)
            automatically.setButtonDrawable(buttonDrawable)
        }

        // Only a switch to dark with animate set is animated; a switch to light always applies at
        // once. Inside this branch white is false, so startColor is -1 and the bar transition uses
        // md_white_1000.
        if (animate && !white) {
            val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 250
                interpolator = LinearInterpolator()
            }

            val startColor = if (!white) -1 else 0xff2d2d2e.toInt()
            val colorDrawable = ColorDrawable(startColor)
            var colorsApplied = false
            imagePickTheme.setImageResource(imageResId)

            statusBarHelper?.beginTransition(0, false, if (!white) R.color.md_white_1000 else R.color.pick_theme_activity_dark_theme_bg)

            // Each frame writes a blended color into the same ColorDrawable and sets it again as
            // the window background, while the bar fraction runs from 0 to 1.
            valueAnimator.addUpdateListener {
                colorDrawable.color = ColorUtils.blendColors(endColor, startColor, it.animatedFraction)
                window.setBackgroundDrawable(colorDrawable)
                statusBarHelper?.updateFraction(if (white) 1f - it.animatedFraction else it.animatedFraction)

                // Text colors and radio drawables switch once, on the first frame at or past 0.7,
                // about 175 ms into the 250 ms linear animation; colorsApplied prevents repeats.
                if (it.animatedFraction >= 0.7f && !colorsApplied) {
                    applyColors()
                    colorsApplied = true
                }
            }
            valueAnimator.start()
        } else {
            applyColors()
            statusBarHelper?.updateColors(0, if (!white) R.color.md_white_1000 else R.color.pick_theme_activity_dark_theme_bg)
            window.setBackgroundDrawable(ColorDrawable(endColor))
            imagePickTheme.setImageResource(imageResId)
        }
    }

    override fun onBackPressed() {
        // With the on_close_to_list extra, Back goes to the main screen and marks this screen as
        // shown instead of just finishing.
        val showSelectTheme = intent.getBooleanExtra("on_close_to_list", false)
        if (showSelectTheme) {
            openMainScreen()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // For dark after light, selectTheme(false) returns early in applyTheme because the value
        // is unchanged, then applyTheme(false, true) animates. For light after dark, the first
        // call returns early and the second switches at once.
        if (buttonView == darkTheme) {
            selectTheme(white = false)
            applyTheme(false, true)
        } else if (buttonView == lightTheme) {
            selectTheme(white = false)
            applyTheme(true, true)
        } else {
            selectTheme(true)
        }
        // The listener is detached while the other buttons are unchecked, so these programmatic
        // changes do not re-enter this method.
        setRadioListener(null)
        listOf(darkTheme, lightTheme, automatically).forEach { it.isChecked = it == buttonView }
        setRadioListener(this)
    }

    fun setRadioListener(listener: CompoundButton.OnCheckedChangeListener?) {
        lightTheme.setOnCheckedChangeListener(listener)
        darkTheme.setOnCheckedChangeListener(listener)
        automatically.setOnCheckedChangeListener(listener)
    }

    fun onClickClose(view: View) {
        onBackPressed()
    }

    fun onClickNext(view: View) {
        fun notShowFutherDialogs() {
            // Persists whether automatic mode was chosen, then opens the main screen.
            App.preferences.edit().putBoolean("according_night_mode", automatically.isChecked).apply()
            openMainScreen()
        }

        // For dark, a running download shows the wait dialog so that completion saves and leaves.
        // An installed theme is saved at once. Otherwise the user confirms a download with dialog
        // or continues without dark.
        if (whiteThemeSelected == false) {
            // selected jblack theme
            if (updateSubscription != null) {
                showDownloadDialog()
            } else if (isJblackInstalled) {
                saveJblackTheme()
            } else {
                AlertDialog.Builder(this).apply {
                    setTitle(R.string.dark_theme_title)

                    setMessage(getString(R.string.need_download_dark_theme))

                    setPositiveButton(R.string.ok) { _, _ -> checkDownload(true) }
                    setNegativeButton(getString(R.string.not_dark_now)) { _, _ -> notShowFutherDialogs() }
                }.show()
            }

        } else {
            // For light, the base app theme is reloaded only if another theme is active.
            if (App.instance.themeId != R.style.Theme_Base) {
                App.instance.loadDefaultTheme(R.style.Theme_Base)
            }
            notShowFutherDialogs()
        }
    }

    fun showDownloadDialog() {
        // Dismissing the dialog, for example with Back, clears progressDialog, so the completion
        // handler then skips saveJblackTheme.
        ProgressDialog(this).let {
            it.setMessage("Downloading jblack theme")
            it.setCanceledOnTouchOutside(false)
            it.setOnDismissListener { progressDialog = null }
            it.show()
            progressDialog = it
        }
    }

    fun openBuyScreen() {
        startActivity(Intent(this, BuyActivity::class.java).putExtra("source", "pickTheme"))
    }

    fun openMainScreen() {
        // Clearing need_to_show_pick_theme keeps this screen from showing again, and finish
        // removes it from the back stack.
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    fun downloadJblackTheme() {
        // Each emitted value sets the dialog progress. An error marks a network failure for retry.
        // Completion saves and leaves only if the dialog is still open and the activity is at
        // least CREATED.
        couldntDownloadBecauseNoInternet = false
        updateSubscription = apkUrlsHolder.apkUrlTask.downloadThemeFromUrl("jblack")
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .doFinally(Action {
                    // doFinally runs after completion, error or disposal, so the receiver and
                    // onClickNext never see a stale running download.
                    updateSubscription?.dispose()
                    updateSubscription = null
                })
                .subscribe({
                    // The first emitted value switches the dialog from indeterminate to
                    // determinate; without a dialog the safe calls do nothing.
                    if (progressDialog == null || progressDialog!!.isIndeterminate) {
                        progressDialog?.isIndeterminate = false
                    }
                    progressDialog?.progress = it
                }, {
                    it.printDebug()
                    progressDialog?.dismiss()
                    progressDialog = null
                    couldntDownloadBecauseNoInternet = true
                }, {
                    if (progressDialog != null && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        saveJblackTheme()
                    }
                    progressDialog?.dismiss()
                    progressDialog = null
                })
    }

    fun saveJblackTheme() {
        // The first-use timestamp is written only once, which makes it the start of the seven-day
        // trial checked by shouldShowPickTheme.
        App.preferences.edit()
                .putBoolean("according_night_mode", automatically.isChecked)
                .apply {
                    if (!App.preferences.contains("dark_theme_applied_first_time")) {
                        putLong("dark_theme_applied_first_time", System.currentTimeMillis())
                    }
                }
                .apply()
        // The skin is loaded only when jblack is not already the current theme package.
        val curIsBlackTheme = App.preferences.getString("cur_theme_package_1", null) == "io.landaria.player.skin.jblack"
        if (!curIsBlackTheme) {
            App.instance.loadSkin(getThemeFile("jblack"), "io.landaria.player.skin.jblack", true)
        }
        openMainScreen()
    }

    companion object {

        fun isAutoNightSupported(uiManager: UiModeManager): Boolean {
            // Automatic mode needs Android M or later, and the night-mode value must not be -1.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uiManager.nightMode != -1
        }

        // True once the dark theme was first applied more than seven days ago (premium users are skipped when ignorePro is set)
        fun shouldShowPickTheme(ignorePro: Boolean = true): Boolean {
            // With ignorePro true, premium users never face the trial limit.
            if (ignorePro && App.instance.hasPremium()) {
                return false
            }
            val firstTimeDarkThemeApplied = App.preferences
                    .getLong("dark_theme_applied_first_time", 0L)
            // A zero timestamp means dark was never applied, so no limit applies yet.
            if (firstTimeDarkThemeApplied == 0L) {
                return false
            }
            // With first use at time T, this becomes true once the current time exceeds T plus
            // MainActivity.daysToMillis(7); at exactly the seven-day mark it is still false.
            return firstTimeDarkThemeApplied < System.currentTimeMillis() - MainActivity.daysToMillis(7)
        }
    }
}
