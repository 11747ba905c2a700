/*
 * Local stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this
 * app's own calls only. It loads no ads and uses no network.
 */
package com.google.android.gms.ads;

/** Plain error object handed to FullScreenContentCallback.onAdFailedToShowFullScreenContent. */
public class AdError {
}
