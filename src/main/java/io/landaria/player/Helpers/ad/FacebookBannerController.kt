/*
 * Builds Facebook Audience Network banners for the BannerController base. initAdViewInner maps the
 * mode to a fixed-height size, attaches a listener that forwards the loaded height or error
 * message, and returns the view in a one-item Observable. pause and resume do nothing, and
 * saveLastIndex detaches and destroys the view.
 */
package io.landaria.player.Helpers.ad

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Utils.ResourceUtils

class FacebookBannerController(
    act: AbsMainActivity,
    bannerId: String,
    onFailedToLoad: (Any?) -> Unit,
    onAdLoaded: (Int) -> Unit
) : BannerController<AdView>(act, bannerId, onFailedToLoad, onAdLoaded) {
    override fun initAdViewInner(act: AbsMainActivity, mode: Int): Observable<AdView> {
        // Modes 0 and 2 share the 50 dp banner. Mode 3 gives 90 dp from 850 dp of screen height
        // up, so 900 dp gives 90 and 800 dp gives 50. Any other mode throws.
        val size = when (mode) {
            0 -> AdSize.BANNER_HEIGHT_50
            1 -> AdSize.RECTANGLE_HEIGHT_250
            2 -> AdSize.BANNER_HEIGHT_50
            3 -> if (act.resources.configuration.screenHeightDp >= 850) AdSize.BANNER_HEIGHT_90 else AdSize.BANNER_HEIGHT_50
            else -> throw IllegalStateException()
        }

        val adView = AdView(act, bannerId, size)
        adView.setAdListener(object : AdListener {
            override fun onAdClicked(p0: Ad?) {
            }

            override fun onAdLoaded(p0: Ad) {
                // size.height is in dp and is converted to pixels before it is reported.
                this@FacebookBannerController.onAdLoaded(ResourceUtils.dpToPxInt(size.height))
            }

            override fun onError(p0: Ad?, p1: AdError?) {
                onFailedToLoad(p1?.errorMessage)
            }

            override fun onLoggingImpression(p0: Ad?) {
            }
        })

        return Observable.just(adView)
    }

    /**
     * Always false, so this banner never counts as loading through this check.
     */
    override fun isLoading() = false

    override fun loadAd() {
        adView?.loadAd()
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun saveLastIndex() {
        super.saveLastIndex()

        if (adView != null) {
            adView?.setAdListener(null)
            adView?.destroy()
            adView = null
        }
    }
}
