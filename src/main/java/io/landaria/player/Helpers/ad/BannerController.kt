/*
 * Wraps banner ad views from subclasses into views shown by the banner host, and supplies rotating
 * fallback banners built from local layouts. initialize asks the subclass for an ad view through
 * initAdViewInner, stores each emitted view in adView and hands it to setBannerView. If the remote
 * flag is on, the view is first wrapped with a close image. getDefaultAdView steps through
 * defaultLayoutIds with currentIndex, which only saveLastIndex writes back to preferences.
 */
package io.landaria.player.Helpers.ad

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import io.marketing.dialogs.isAppInstalled
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.R

/**
 * AdView has no upper bound, but initialize casts each emission to View, so subclasses must emit
 * View instances.
 */
abstract class BannerController<AdView>(
        val activity: AbsMainActivity,
        val bannerId: String,
        val onFailedToLoad: (Any?) -> Unit,
        val onAdLoaded: (Int) -> Unit
) : AbsBannerController() {
    companion object {
        private const val LAYOUT_APK_EDITOR = R.layout.fragment_ad_downloader
    }

    /**
     * Read once at construction from preferences; advanced in memory by getDefaultAdView.
     */
    private var currentIndex = App.preferences.getInt("default_banner_last_index", 0)
    /**
     * Built once, so the optional third layout depends on whether the package was installed when
     * this controller was created.
     */
    private val defaultLayoutIds: List<Int> = getDefaultLayoutIds()
    var adView: AdView? = null

    protected abstract fun initAdViewInner(activity: AbsMainActivity, index: Int): Observable<AdView>

    @SuppressLint("CheckResult")
    override fun initialize(index: Int): Observable<View> {
        AppLogger.warn("ads:  initAdView call $index")
        val obs = initAdViewInner(activity, index)
        // The close flag is read when initialize is called, not for each emitted view.
        return if (AppSettings.remoteConfig.getBoolean("ads_banner_show_close")) {
            obs.map<View> {
                val container = FrameLayout(activity)
                // The ad fills the frame (-1); the close image wraps its content (-2) and, added
                // later, sits above the ad at the right.
                container.addView(it as View, 0, FrameLayout.LayoutParams(-1, -1))
                val fl = FrameLayout.LayoutParams(-2, -2)
                fl.gravity = Gravity.RIGHT
                container.addView(activity.createCloseImage(), fl)
                this.adView = it
                setBannerView(container)
                container
            }
        } else {
            obs.map<View> {
                adView = it
                setBannerView(it as View)
                it as View
            }
        }
    }

    override fun saveLastIndex() {
        App.preferences.edit().putInt("default_banner_last_index", currentIndex).apply()
    }

    override fun getDefaultAdView(): View {
        // Wraps before reading, so a stored index past the end also resets. With size 3 and index
        // 2, layout 2 is shown and the index becomes 3; the next call resets it to 0.
        if (currentIndex >= defaultLayoutIds.size) currentIndex = 0
        val layout = defaultLayoutIds[currentIndex]
        currentIndex++
        AppLogger.warn("ads: default ad view, current index = $currentIndex, size = $defaultLayoutIds")
        val root = LayoutInflater.from(App.instance).inflate(layout, null, false) as RelativeLayout

        var clazz: Class<out BaseActivity>? = null
        var defAction: String? = null
        // root view ids of the default banner layouts
        val bannerName: String? = when (root.id) {
            // The store root sets clazz; the second root sets only defAction, so clazz stays null;
            // any other root uses BuyActivity.
            2131165390 -> {
                clazz = StoreActivity::class.java
                clazz.name
            }
            2131165391 -> {
                defAction = "com.widgets.music"
                defAction
            }
            else -> {
                clazz = BuyActivity::class.java
                clazz.name
            }
        }
        if (bannerName != null) {
            App.analyticManager.sendEvent(AnalyticsEvents.DEFAULT_BANNER_SHOW.eventName()) {
                it.putString("banner_name", bannerName)
            }
        }
        // The listener captures whichever of clazz and defAction the branch above set; the other
        // stays null.
        root.setOnClickListener { activity.menuFragment.setOnClickLinearTrial(bannerName, "list", clazz, defAction) }

        if (AppSettings.remoteConfig.getBoolean("ads_banner_show_close")) {
            val close = activity.createCloseImage()
            val closeLp = RelativeLayout.LayoutParams(-2, -2)
            closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            root.addView(close, closeLp)
        }
        return root
    }

    /**
     * Fixed order: banner, then pro, then the downloader layout only while the package is absent,
     * so the list has size 2 or 3.
     */
    fun getDefaultLayoutIds(): List<Int> {
        val result = arrayListOf<Int>(R.layout.default_ad_banner, R.layout.default_ad_pro)
        if (!App.instance.isAppInstalled("com.widgets.music")) result.add(LAYOUT_APK_EDITOR)
        return result
    }
}
