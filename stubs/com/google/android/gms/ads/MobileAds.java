// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any
// registry): SDK start-up, which has nothing to set up here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
