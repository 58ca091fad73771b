package io.landaria.player.Helpers.ad

import android.view.View
import io.reactivex.Observable

/**
 * One banner place (list, playback panel or dialog): builds the network's ad view, asks the network
 * for ads, and supplies a house banner to show while none is loaded. Load results reach the
 * callbacks each controller was built with.
 */
abstract class AbsBannerController {
    private var bannerView: View? = null

    /** The view that shows the ad, once initialize has built it. */
    fun getAdView() = bannerView

    protected fun setBannerView(view: View?) {
        bannerView = view
    }

    /**
     * Builds the ad view for mode (the banner size); emits it once it exists.
     */
    abstract fun initialize(mode: Int): Observable<View>

    abstract fun loadAd()

    abstract fun getDefaultAdView(): View

    open fun isLoading() = false

    open fun pause() {}

    open fun resume() {}

    open fun destroy() = saveLastIndex()

    /**
     * Keeps the house-banner position for the next start; controllers also release their view.
     */
    open fun saveLastIndex() {}
}
