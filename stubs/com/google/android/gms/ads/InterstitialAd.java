// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any
// registry): a full-screen ad. Ads never load: loadAd reports
// ERROR_CODE_NO_FILL to the listener on the main thread, isLoaded stays false and show does
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failOnMainThread(adListener, () -> { });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
