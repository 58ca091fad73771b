// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any
// registry): the callbacks of an ad; every one does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
