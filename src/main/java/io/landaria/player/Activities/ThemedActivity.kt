/*
 * Base activity that applies the app's current theme and inflates themed layouts. If a custom
 * theme fails to inflate, it falls back to the default theme and recreates itself. It also sets up
 * the toolbar, keeps the action-bar shadow in step with whether the bar is shown, and can bind to
 * PlayingService for its own lifetime. After every resume a shared runnable checks the night-mode
 * theme. It posts a "theme_applied" event that makes each subscribed activity recreate. The fields
 * hold the last applied theme, the bar state and the navigation-icon state, so later calls can
 * reuse or skip work.
 */
package io.landaria.player.Activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class ThemedActivity : BaseActivity() {
    /**
     * Set only after a successful bindService; onDestroy unbinds it.
     */
    private var serviceConnection: ServiceConnection? = null
    var actionBarShadow: View? = null

    /**
     * Null means the shadow becomes VISIBLE whenever the bar is shown.
     */
    private var actionBarShadowVisibility: Int? = null

    var isNavigationIcon = false
        private set
    var toolbar: Toolbar? = null
        private set

    private var navigationActivated = false

    private var homeIconEnabled = false

    /**
     * Starts at 0, so if themeId is 0 super.setTheme is never called from the override.
     */
    private var lastThemeId: Int = 0

    companion object {
        var isInitialized = false

        /**
         * Writes the three theme keys with apply, an asynchronous write, then passes sku, possibly
         * null, to the purchase checker.
         */
        fun saveTheme(themeId: Int, packageName: String?, path: String?, sku: String? = null) {
            App.preferences
                    .edit()
                    .putInt("cur_theme_id_1", themeId)
                    .putString("cur_theme_package_1", packageName)
                    .putString("cur_theme_path_1", path)
                    .apply()

            GooglePlayPurchaseChecker.purchase(sku)
        }

        fun inflate(layoutId: Int, container: ViewGroup, attachToRoot: Boolean, context: Context): View? {
            // A ThemedActivity context gets the failure handling of the instance inflate; any
            // other context uses a plain inflater, which throws on failure.
            return if (context is ThemedActivity) {
                context.inflate(layoutId, container, attachToRoot)
            } else {
                LayoutInflater.from(context).inflate(layoutId, container, attachToRoot)
            }
        }
    }

    override fun getResources(): Resources {
        // Always returns the application's Resources, not this activity's own.
        return applicationContext.resources
    }

    override fun onBackPressed() {
        // If the default back handling throws IllegalStateException, the activity is finished
        // instead.
        try {
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            finish()
        }

    }

    override fun onDestroy() {
        // Runs before super.onDestroy; the service is unbound afterwards.
        App.instance.reloadThemeIfModified()
        super.onDestroy()
        serviceConnection?.let { unbindService(it) }
    }

    /**
     * Called on the main thread; only the theme_applied action is acted on, by recreating the
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageReceived(messageEvent: BundleBuilder) {
        when (messageEvent.message) {
            "io.landaria.player.action.theme_applied" -> recreate()
        }
    }

    protected open fun initToolbar() {
        // Needs a view with id toolbar in the current content; if there is none, the cast of null
        // throws.
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val bar = supportActionBar

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true)

            isNavigationIcon = ResourceUtils.resolveBooleanAttr(2130772051, this)
            // When the theme attribute is false, the up indicator is removed while up navigation
            // stays enabled.
            if (!isNavigationIcon) {
                bar.setHomeAsUpIndicator(null as Drawable?)
            }
        }

        toolbar!!.setNavigationOnClickListener { onNavigationClick() }

        toolbar!!.overflowIcon = ResourceUtils.resolveDrawable(2130772382, this)

        val childCount = toolbar!!.childCount
        // Applies the typeface style only to the first TextView child, the title if present, then
        // stops.
        for (i in 0 until childCount) {
            val view = toolbar!!.getChildAt(i)
            if (view is TextView) {
                view.setTypeface(view.typeface, ResourceUtils.resolveInteger(2130772401, this))
                break
            }
        }
    }

    protected open fun onNavigationClick() {
        onBackPressed()
    }

    fun hideActionBar() {
        // Recorded so that shadow changes made while the bar is hidden do not show the shadow.
        actionBarToShow = false
        supportActionBar?.hide()
        actionBarShadow?.visibility = View.GONE
    }

    fun showActionBar(animated: Boolean = true) {
        actionBarToShow = true
        supportActionBar?.setShowHideAnimationEnabled(animated)
        supportActionBar?.show()
        actionBarShadow?.visibility = actionBarShadowVisibility ?: View.VISIBLE
    }

    /**
     * Returns null if inflation throws; onThemeLoadFailed may then rethrow, or reset the theme and
     * recreate.
     */
    fun inflate(layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = false): View? {
        try {
            return LayoutInflater.from(this).inflate(layoutId, root, attachToRoot)
        } catch (exception: Throwable) {
            onThemeLoadFailed(exception)
        }

        return null
    }

    fun setActionBarShadowVisibility(visibility: Int?) {
        // An unchanged value returns early, without touching the view.
        if (actionBarShadowVisibility == visibility)
            return

        actionBarShadowVisibility = visibility

        // While the bar is hidden the value is only stored; showActionBar applies it later.
        if (actionBarToShow) {
            actionBarShadow?.visibility = visibility ?: View.VISIBLE
        }
    }

    open fun setTitleAndIcon(title: String?, iconAttr: Int, isMain: Boolean) {
        val bar = supportActionBar

        if (bar != null) {
            bar.setDisplayShowTitleEnabled(true)

            bar.title = title

            if (isNavigationIcon) {
                bar.setHomeAsUpIndicator(ResourceUtils.resolveAttributeResourceId(iconAttr, this))
            }
        }

        changeBarNavigationIcon(isMain, navigationActivated)
    }

    fun onThemeLoadFailed(exception: Throwable) {
        // With a built-in theme the failure is wrapped and rethrown; only a custom theme gets the
        // reset path.
        if (!App.instance.isCustomTheme()) {
            throw RuntimeException(exception)
        }

        Log.e("Landaria", "onFailedToLoadTheme", exception)

        // A failure while reading the path or showing the toast is swallowed, so the reset and
        // recreate still happen.
        try {
            val themePath = App.preferences.getString("cur_theme_path_1", null)
            ToastHelper.showText("failed to load theme $themePath resetting to default")
        } catch (ex: Throwable) {
        }

        App.instance.resetToDefaultTheme()

        recreate()
    }

    /**
     * The defaults are the last stored values, so a call with no arguments reapplies the current
     * state. Both values are saved after each call.
     */
    fun changeBarNavigationIcon(isHomeIcon: Boolean = homeIconEnabled, activated: Boolean = navigationActivated) {
        if (isHomeIcon) {
            toolbar?.apply { setNavigationIcon(ResourceUtils.resolveAttributeResourceId(android.R.attr.homeAsUpIndicator, this@ThemedActivity)) }

            toolbar?.isActivated = activated
        } else {
            toolbar?.apply { setNavigationIcon(ResourceUtils.resolveAttributeResourceId(2130772383, this@ThemedActivity)) }
        }

        navigationActivated = activated
        homeIconEnabled = isHomeIcon
    }

    fun setLayoutSafe(layoutId: Int): Boolean {
        try {
            setContentView(layoutInflater.inflate(layoutId, null))
        } catch (e: Throwable) {
            // Returns false after the theme reset, so callers can stop setting up an activity that
            // is about to be recreated.
            onThemeLoadFailed(e)
            return false
        }

        return true
    }

    private var actionBarToShow: Boolean = true

    /**
     * A single shared object, so each resume posts the same runnable. An event is posted only when
     * checkNightModeTheme returns true.
     */
    private object ThemeAppliedNotifier : Runnable {
        override fun run() {
            val app = App.instance
            if (app.checkNightModeTheme()) {
                EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume schedules the check one second (1000 ms) later.
        App.handler.postDelayed(ThemeAppliedNotifier, 1000L)
    }

    override fun setTheme(resId: Int) {
        // resId is ignored; app.themeId is applied only when it differs from the last one applied.
        // For example, themeId 7 then 7 again calls super.setTheme once.
        val app = App.instance
        val theme = app.themeId
        if (theme != lastThemeId) {
            lastThemeId = theme
            super.setTheme(theme)
        }
    }

    protected fun bindPlayingService() {
        serviceConnection = ThemeServiceConnection()
        val service = Intent(this, PlayingService::class.java)
        // If binding fails, the connection is cleared so onDestroy does not unbind it.
        if (!bindService(service, serviceConnection!!, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)) {
            serviceConnection = null
        }
    }

    /**
     * Only logs connects and disconnects; the binder is not kept.
     */
    internal class ThemeServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            AppLogger.info("onServiceConnected name = $name")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            AppLogger.info("onServiceDisconnected name = $name")
        }
    }
}

/**
 * Inflates with this context's theme; in a ThemedActivity a failing skin layout resets the theme
 * and gives null.
 */
fun Context.inflateView(layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = false): View? =
    if (this is ThemedActivity) inflate(layoutId, root, attachToRoot) else LayoutInflater.from(this).inflate(layoutId, root, attachToRoot)
