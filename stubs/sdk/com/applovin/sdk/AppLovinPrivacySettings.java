/*
 * Local stand-in for AppLovin's com.applovin.sdk.AppLovinPrivacySettings, written from this
 * app's own calls only. It loads no ads, stores nothing and uses no network.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
    }
}
