// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any
// registry): the parts shared by native ads; here only the image
// asset type.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
