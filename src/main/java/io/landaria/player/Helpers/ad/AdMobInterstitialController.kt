/*
 * Keeps one AdMob interstitial ready for the activity: it is set up and loaded at construction,
 * shown on demand, and reloaded after each close. Loading waits for the monetization observable
 * and stops at the activity's ON_DESTROY.
 */
package io.landaria.player.Helpers.ad

import android.annotation.SuppressLint
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Helpers.Monetization
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.printDebug

class AdMobInterstitialController(val act: AbsMainActivity) :
    AdDisplay() {

    val interstitial = InterstitialAd(App.instance)

    init {
        interstitial.setAdUnitId(ResourceUtils.getStringById(R.string.admob_intersertial_ad_unit_id))
        loadAd()
    }

    @SuppressLint("CheckResult")
    private fun loadAd() {
        // Each emission from the monetization observable triggers one load attempt, gated by
        // canShowAds; throwables from the load are dropped and stream errors are only printed.
        Monetization.instance.loadMonetization().getObservable()
            .bindUntilEvent(act, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                {
                    try {
                        if (AdController.canShowAds()) interstitial.loadAd(AdController.buildAdRequest())
                    } catch (e: Throwable) {
                    }

                },
                { it.printDebug() }
            )
    }

    override fun destroy() {
        interstitial.setAdListener(null)
    }

    override fun show(onClosed: (() -> Unit)?) {
        interstitial.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                onClosed?.let {
                    // With a close callback, the callback runs 50 ms after closing and the reload
                    // follows it; without one, the reload starts at once.
                    act.handler.postDelayed({
                        it()
                        loadAd()
                    }, 50)
                } ?: loadAd()
            }
        })
        interstitial.show()
    }

    override fun isLoaded() = interstitial.isLoaded
}
