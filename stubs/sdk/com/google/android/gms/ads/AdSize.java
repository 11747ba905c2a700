/*
 * Local stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this
 * app's own calls only. It loads no ads and uses no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size; only its width (in dp) is kept. */
public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /** Returns an AdSize of the given width in dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
