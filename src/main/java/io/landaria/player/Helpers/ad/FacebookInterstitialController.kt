package io.landaria.player.Helpers.ad

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import io.landaria.player.AbsMainActivity
import io.landaria.player.App

class FacebookInterstitialController(val act: AbsMainActivity) : AdDisplay() {

    /**
     * The ad is loaded once at construction and again after each dismissal.
     */
    val interstitial = InterstitialAd(App.instance, "YOUR_FACEBOOK_PLACEMENT_ID")

    init {
        interstitial.loadAd()
    }

    override fun destroy() {
        interstitial.destroy()
    }

    override fun show(onClosed: (() -> Unit)?) {
        interstitial.setAdListener(object : InterstitialAdListener {
            override fun onAdClicked(p0: Ad?) {
            }

            override fun onInterstitialDisplayed(p0: Ad?) {
            }

            override fun onAdLoaded(p0: Ad?) {
            }

            override fun onLoggingImpression(p0: Ad?) {
            }

            override fun onInterstitialDismissed(p0: Ad?) {
                // With a close callback, the callback runs 50 ms after dismissal and the next load
                // follows it. Without one, the next load happens at once.
                onClosed?.let {
                    act.handler.postDelayed({
                        it()
                        interstitial.loadAd()
                    }, 50)
                } ?: interstitial.loadAd()
            }

            override fun onError(p0: Ad?, p1: AdError?) {
            }

        })

        interstitial.show()
    }

    /**
     * show(onClosed) does not consult this value itself.
     */
    override fun isLoaded(): Boolean {
        return interstitial.isAdLoaded
    }
}
