package io.landaria.player.Helpers.ad

import com.PinkiePie
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import io.landaria.player.AbsMainActivity
import io.landaria.player.App

class FacebookInterstitialController(val act: AbsMainActivity) : AdDisplay() {

    /**
     * The PinkiePie call runs once at construction and again after each dismissal.
     */
    val interstitial = InterstitialAd(App.instance, "YOUR_FACEBOOK_PLACEMENT_ID")

    init {
        PinkiePie.DianePie()
    }

    override fun show() {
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
                // With a close callback, the callback runs 50 ms after dismissal and the PinkiePie
                // call follows it. Without one, that call happens at once.
                onClosed?.let {
                    act.handler.postDelayed({
                        it()
                        PinkiePie.DianePie()
                    }, 50)
                } ?: PinkiePie.DianePie()
            }

            override fun onError(p0: Ad?, p1: AdError?) {
            }

        })

        PinkiePie.DianePieNull()
    }

    /**
     * show(onClosed) does not consult this value itself.
     */
    override fun isLoaded(): Boolean {
        return interstitial.isAdLoaded
    }
}
