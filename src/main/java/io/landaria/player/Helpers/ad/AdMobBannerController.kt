/*
 * Wraps an AdMob AdView for the BannerController base. initAdViewInner builds the view, sizes it
 * by mode and routes load results to the constructor callbacks. loadAd, pause and resume act on
 * the adView field, and saveLastIndex tears that view down.
 */
package io.landaria.player.Helpers.ad

import android.annotation.SuppressLint
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Utils.ResourceUtils

class AdMobBannerController(
    act: AbsMainActivity,
    bannerId: String,
    onFailedToLoad: (Any?) -> Unit,
    onAdLoaded: (Int) -> Unit
) : BannerController<AdView>(act, bannerId, onFailedToLoad, onAdLoaded) {

    override fun initAdViewInner(act: AbsMainActivity, mode: Int): Observable<AdView> {
        val adView = AdView(act).apply {
            adUnitId = bannerId
        }

        val size = when (mode) {
            //automatic height banner
            0 -> if (ResourceUtils.isLandscape() || ResourceUtils.isTablet())
                AdSize.SMART_BANNER
            else
                AdSize(-1, act.getDefaultAdSize().height)
            1 -> AdSize.MEDIUM_RECTANGLE
            2 -> AdSize.BANNER
            else -> AdSize.SMART_BANNER
        }

        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                onFailedToLoad(errorCode)
            }

            override fun onAdLoaded() {
                // Reports the chosen size's height in pixels, so callers can reserve that much
                // space.
                onAdLoaded(size.getHeightInPixels(App.instance))
            }
        })

        return Observable.just(adView)
    }

    @SuppressLint("CheckResult")
    override fun loadAd() {
        try {
            // Loads only when canShowAds allows it; any throwable from building or loading the
            // request is dropped.
            if (AdController.canShowAds()) adView?.loadAd(AdController.buildAdRequest())
        } catch (e: Throwable) {
        }
    }

    override fun pause() {
        adView?.pause()
    }

    override fun resume() {
        adView?.resume()
    }

    override fun saveLastIndex() {
        super.saveLastIndex()

        if (adView != null) {
            // The listener is cleared before destroy so no late callback reaches the old
            // callbacks.
            adView?.setAdListener(null)
            adView?.destroy()
            adView = null
        }
    }

    override fun isLoading() = adView?.isLoading == true
}
