// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any
// registry): options for native ad requests.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

/**
 * build copies the builder's values into final fields that nothing here reads, and no ad is ever
 * loaded with them, so in this stub the options change no behaviour.
 */
public final class NativeAdOptions {

    private final VideoOptions videoOptions;
    private final boolean returnUrlsForImageAssets;
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final int mediaAspectRatio;

    private NativeAdOptions(Builder builder) {
        videoOptions = builder.videoOptions;
        returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
        requestMultipleImages = builder.requestMultipleImages;
        adChoicesPlacement = builder.adChoicesPlacement;
        mediaAspectRatio = builder.mediaAspectRatio;
    }

    public static final class Builder {
        private VideoOptions videoOptions;
        private boolean returnUrlsForImageAssets;
        private boolean requestMultipleImages;
        private int adChoicesPlacement = 1;
        private int mediaAspectRatio = 1;

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            returnUrlsForImageAssets = returnUrls;
            return this;
        }

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public Builder setAdChoicesPlacement(int placement) {
            adChoicesPlacement = placement;
            return this;
        }

        public Builder setMediaAspectRatio(int aspectRatio) {
            mediaAspectRatio = aspectRatio;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
