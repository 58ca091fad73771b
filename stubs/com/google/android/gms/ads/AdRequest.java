// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served by any
// registry): a request for an ad. No ad is ever served here, so every
// request ends in ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Reports ERROR_CODE_NO_FILL to the listener, if any, from the main thread. */
    static void failOnMainThread(final AdListener listener, final Runnable beforeReport) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                beforeReport.run();
                if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
