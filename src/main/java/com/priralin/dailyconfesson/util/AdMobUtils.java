package com.priralin.dailyconfesson.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Banner and test-device helpers shared by the activities that show AdMob ads.
 */
public class AdMobUtils {

    private AdMobUtils() {
    }

    /**
     * Registers test devices before an ad request is built.
     */
    public static void addTestDevices() {
        // Nothing to register: the ads SDK in this build loads no real ads.
    }

    /**
     * Builds an anchored adaptive banner for adUnitId, sized to the screen width in dp, loads it
     * and puts it in container in place of any earlier child. The banner is returned so the
     * caller can change its visibility.
     */
    public static AdView loadBannerAdd(Activity activity, String adUnitId, FrameLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(getAdSize(activity));
        adView.loadAd(new AdRequest.Builder().build());

        container.removeAllViews();
        container.addView(adView);
        return adView;
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at
     * density 3.0 gives 360 dp.
     */
    private static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
