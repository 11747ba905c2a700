/*
 * Local stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this
 * app's own calls only. It loads no ads and uses no network.
 */
package com.google.android.gms.ads;

/** An empty ad request; it carries no targeting and is never sent anywhere. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
