/*
 * Local stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written from this
 * app's own calls only. It loads no ads and uses no network.
 */
package com.google.android.gms.ads.initialization;

/** Plain status object passed to OnInitializationCompleteListener. */
public class InitializationStatus {
}
