/*
 * Banner controller backed by MoPub views. Each view is configured with bannerId and a listener
 * that forwards loads and failures to the constructor callbacks. If the SDK is not initialized
 * yet, initialization starts on subscription and the view is emitted through a ReplaySubject once
 * it finishes. saveLastIndex also tears down the current view, and loadAd only requests an ad for
 * a view attached to a parent.
 */
package io.landaria.player.Helpers.ad

import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.reportOrPrint
import java.util.concurrent.TimeUnit

class MoPubBannerController(
        act: AbsMainActivity,
        bannerId: String,
        onFailedToLoad: (Any?) -> Unit,
        onAdLoaded: (Int) -> Unit
) : BannerController<MoPubView>(act, bannerId, onFailedToLoad, onAdLoaded) {

    override fun initAdViewInner(act: AbsMainActivity, index: Int): Observable<MoPubView> {
        // Deferred so the view is created only once the SDK is ready.
        val loadBanner = {
            val view = MoPubView(act).apply {
                adUnitId = bannerId
                val size = MoPubView.MoPubAdSize.HEIGHT_50
                bannerAdListener = object : MoPubView.BannerAdListener {
                    override fun onBannerLoaded(p0: MoPubView) {
                        // adHeight is treated as dp and converted to pixels before reaching
                        // onAdLoaded.
                        onAdLoaded(ResourceUtils.dpToPxInt(p0.adHeight))
                    }

                    override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
                        onFailedToLoad(errorCode)
                    }

                    override fun onBannerClicked(banner: MoPubView?) {}

                    override fun onBannerExpanded(banner: MoPubView?) {}

                    override fun onBannerCollapsed(banner: MoPubView?) {}
                }
            }
            view
        }
        return if (MoPub.isSdkInitialized()) {
            // Already initialized: the view is created right away and emitted once.
            Observable.just(loadBanner())
        } else {
            val subject = ReplaySubject.create<MoPubView>()
            // The timeout fails subscribers with a TimeoutException if initialization has not
            // emitted within 20 seconds.
            return subject
                    .timeout(20, TimeUnit.SECONDS)
                    .doOnSubscribe {
                        // Initialization starts on each subscription, not when this method is
                        // called.
                        val sdkConfiguration = SdkConfiguration.Builder(ResourceUtils.getStringById(R.string.mopub_banner_ad_unit_id))
                                .withLogLevel(MoPubLog.LogLevel.INFO)
                                .build()
                        MoPub.initializeSdk(App.instance, sdkConfiguration, object : SdkInitializationListener {
                            override fun onInitializationFinished() {
                                // A destroyed activity gets an error instead of a view; a subject
                                // ignores the onComplete after onError.
                                if (act.isDestroyed)
                                    subject.onError(IllegalStateException("main activity is destroyed"))
                                else
                                    subject.onNext(loadBanner())
                                subject.onComplete()
                            }
                        })
                    }
        }
    }

    fun isAutoRefresh(): Boolean {
        return false
    }

    override fun saveLastIndex() {
        super.saveLastIndex()
        // Listener is cleared before destroy, and adView is nulled so later loadAd calls do
        // nothing.
        adView?.apply {
            bannerAdListener = null
            destroy()
            adView = null
        }
    }

    override fun loadAd() {
        // Only views attached to a parent load; a NullPointerException from loadAd is reported
        // instead of thrown.
        if (adView?.parent != null) {
            try {
                adView?.loadAd(MoPubView.MoPubAdSize.HEIGHT_50)
            } catch (e: NullPointerException) {
                e.reportOrPrint()
            }
        }
    }
}
