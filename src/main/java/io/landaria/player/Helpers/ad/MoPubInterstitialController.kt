/*
 * Keeps one MoPub interstitial for the activity. Construction starts the SDK if needed, then
 * creates and loads the ad; show attaches a dismissal listener and displays it, and each dismissal
 * reloads it. The destroyed flag and the activity state keep a late SDK-ready callback from
 * creating an ad after teardown.
 */
package io.landaria.player.Helpers.ad

import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import io.landaria.player.AbsMainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils

class MoPubInterstitialController(val activity: AbsMainActivity) : AdDisplay() {

    /**
     * Null until the SDK is ready, so before then show does nothing and isLoaded reports false.
     */
    var interstitial: MoPubInterstitial? = null
    var destroyed = false
        private set

    init {
        if (MoPub.isSdkInitialized()) {
            showInterstitial()
        } else {
            val sdkConfiguration =
                SdkConfiguration.Builder(ResourceUtils.getStringById(R.string.mopub_interstitial_unit_id))
                    .withLogLevel(MoPubLog.LogLevel.INFO)
                    .build()

            // Initialization finishes asynchronously, and only then is the ad created.
            MoPub.initializeSdk(activity, sdkConfiguration, object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    if (!destroyed && !activity.isDestroyed)
                        showInterstitial()
                }
            })
        }
    }

    /**
     * Creates a new interstitial in the field and starts loading it; it does not display it.
     */
    private fun showInterstitial() {
        interstitial = MoPubInterstitial(activity, ResourceUtils.getStringById(R.string.mopub_interstitial_unit_id))

        interstitial?.load()
    }

    /**
     * Setting destroyed stops a pending SDK callback from creating a new ad.
     */
    override fun destroy() {
        interstitial?.destroy()
        destroyed = true
    }

    override fun show(onClosed: (() -> Unit)?) {
        interstitial?.interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {}

            override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {}

            override fun onInterstitialShown(interstitial: MoPubInterstitial?) {}

            override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {}

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                // With a close callback, the callback runs 50 ms after dismissal and the next load
                // follows it. Without one, the next load happens at once.
                onClosed?.let {
                    activity.handler.postDelayed({
                        it()
                        // The qualified name reaches the field, since the callback parameter of
                        // the same name shadows it.
                        this@MoPubInterstitialController.interstitial?.load()
                    }, 50)
                } ?: this@MoPubInterstitialController.interstitial?.load()
            }
        }

        interstitial?.show()
    }

    override fun isLoaded(): Boolean {
        return interstitial?.isReady == true
    }
}
