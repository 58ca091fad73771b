package io.landaria.player.Helpers.ad

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Notes the ad units each AdMob banner asks an ad for, then lets the request go on to the network (the stand-in,
 * which has no ad to give). Tests that use it need @Config(instrumentedPackages = ["com.google.android.gms.ads"]).
 */
@Implements(AdView::class)
class AdNetworkSpy : ShadowViewGroup() {
    @RealObject
    private lateinit var view: AdView

    @Implementation
    fun loadAd(request: AdRequest) {
        asked.add(view.adUnitId)
        reflector(Real::class.java, view).loadAd(request)
    }

    @ForType(AdView::class)
    interface Real {
        @Direct
        fun loadAd(request: AdRequest)
    }

    companion object {
        val asked = mutableListOf<String>()
    }
}
