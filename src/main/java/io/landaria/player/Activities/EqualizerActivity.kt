/*
 * Hosts the equalizer fragment inside the sliding-menu cover screen. initActivity reads theme
 * flags, adds the fragment, sets the menu's touch mode and picks the content container. It also
 * registers a preference listener, which onDestroy removes. A change to the language or theme
 * preference recreates the activity, so the flags are read again. Ads start only for users without
 * a license, and only on screens that meet a size test.
 */
package io.landaria.player.Activities

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.isAvailable
import io.landaria.player.Fragments.equalizer.EqualizerFragment2
import io.landaria.player.Utils.ResourceUtils

class EqualizerActivity : CoverActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var hasDarkTheme = false
    var isEqualizerEnabled = true
        private set
    var hasSpecialLayout = false
        private set

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        // These flags come from attributes of the current theme, not from preferences. They change
        // only when the activity is recreated.
        hasSpecialLayout = ResourceUtils.resolveBooleanAttr(R.attr.not_overlapable_sliding_panel, this)
        hasDarkTheme = ResourceUtils.resolveBooleanAttr(R.attr.isDarkTheme, this)
        isEqualizerEnabled = ResourceUtils.resolveBooleanAttr(R.attr.is_visualizer_opened, this)

        // On recreation the fragment manager restores the existing fragment, so adding another one
        // would duplicate it.
        if (savedInstanceState == null) {
            addFragment()
        }
        setResult(Activity.RESULT_OK)
        // SlidingMenu touch modes: 2 - none, 0 - margin
        if (ResourceUtils.isLargeTablet()) {
            slidingMenu.touchModeAbove = 2
        } else {
            slidingMenu.touchModeAbove = 0
            slidingMenu.touchmodeMarginThreshold = ResourceUtils.dpToPxInt(20)
        }
        setTitleAndIcon(getString(R.string.equalizer), R.attr.ic_action_equalizer, true)
        App.preferences.registerOnSharedPreferenceChangeListener(this)
        statusBarManager?.updateColors(R.attr.state_panel_background)
        // Large tablets put the content in the right pane.
        contentContainer = findViewById<View>(if (ResourceUtils.isLargeTablet()) R.id.contentRight else R.id.content)!! as ViewGroup
        initAdController()
    }

    fun updateVisuals(): Boolean {
        return hasDarkTheme
    }

    /**
     * Ignores the original top and the panel flag, so the content always starts just below the
     * status bar.
     */
    override fun computeContentTop(originalContentTop: Int, statusBarHeight: Int, rightPanel: Boolean): Int {
        return statusBarHeight
    }

    override fun onLicenseResolved(resolvedLicense: ResolvedLicense) {
        super.onLicenseResolved(resolvedLicense)
        initAdController()
    }

    override fun initAdController() {
        // Ads start only without a license and either on a tablet or in portrait with a short side
        // over 340 dp. For example, a 1080 px short side at density 3 passes, because 1080 > 1020.
        if (!App.instance.license.isAvailable() &&
                ((!ResourceUtils.isLandscape() &&
                        ResourceUtils.getScreenShortSide() > ResourceUtils.dpToPxInt(340))
                        || ResourceUtils.isTablet())) 
        {
            super.initAdController()
        }
    }

    private fun addFragment() {
        val args = Bundle()
        // Forwards the requested page to the fragment, defaulting to 0.
        args.putInt("page", intent.getIntExtra("page", 0))
        val e = EqualizerFragment2()
        e.arguments = args
        val fragmentManager = supportFragmentManager
        val tr = fragmentManager.beginTransaction()
        tr.replace(R.id.contentFrame, e)
        tr.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only this request code is passed on to the menu fragment.
        if (requestCode == 729) {
            menuFragment.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key, as sent when preferences are cleared on newer Android versions, triggers no
        // recreate.
        if (key == null) return
        when (key) {
            "language" -> recreate()
            "cur_theme_path_1" -> recreate()
        }
    }
}
