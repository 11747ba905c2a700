/*
 * Shows a splash screen while it loads a Google Mobile Ads app-open ad, with a loading dialog over
 * it. It then opens MainActivity when online, or a no-internet dialog when not. On API 31 and
 * later, the first frame is held back by a pre-draw listener until the ad load succeeds or fails,
 * and the splash image view is hidden there. Load failure, a failure to show, and closing the ad
 * all end in openActivity. Returning from the system settings runs that connection check again.
 */
package com.priralin.dailyconfesson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.priralin.dailyconfesson.dialogs.AdShowDialog;
import com.priralin.dailyconfesson.util.AdMobUtils;
import com.priralin.dailyconfesson.util.Device;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class SplashScreen extends AppCompatActivity {
    /**
     * Loading dialog shown from the start of the ad load until the ad appears or fails.
     */
    private AdShowDialog adShowDialog;
    // Set while the system settings opened from the no-internet dialog are in front
    private boolean isSettingsOpened = false;
    // Holds back the first frame until the open-app ad is resolved
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Returning false cancels each draw pass, so the content stays hidden until
            // removePreDrawer runs.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDK_INT above R means API 31 and later. That check chooses the theme, the splash image
        // visibility and the pre-draw hold.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
            setTheme(R.style.Theme_App_Starting);
        }else {
            setTheme(R.style.Theme_App_Starting_below_12);
        }
        setContentView(R.layout.activity_splash);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
            findViewById(R.id.imgSplash).setVisibility(View.GONE);
        }else {
            findViewById(R.id.imgSplash).setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
            final View content = findViewById(android.R.id.content);
            content.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }

        // Consent and do-not-sell are set before any ad request is made.
        AppLovinPrivacySettings.setHasUserConsent( true, this );
        AppLovinPrivacySettings.setDoNotSell( true, this );
        setupOpenAppAds();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the settings, the connection is checked again: MainActivity or the dialog.
        if (isSettingsOpened) {
            isSettingsOpened = false;
            openActivity();
        }
    }

    /**
     * Uses the same version check as onCreate, so it only removes a listener that was actually
     * added.
     */
    private void removePreDrawer(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            final View content = findViewById(android.R.id.content);
            content.getViewTreeObserver().removeOnPreDrawListener(
                    preDrawListener);
        }
    }

    /**
     * Full-screen dialog with two choices: Exit closes the activity, and Settings opens the system
     * settings.
     */
    private void openDialog() {
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_internet);

        // Set after the content, which sizes a dialog window to wrap it.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView tvSetting = dialog.findViewById(R.id.txtSetting);
        TextView tvExit = dialog.findViewById(R.id.txtExit);
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
                finish();
            }
        });

        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
                // The flag is set before leaving, so onRestart knows the return came from the
                // settings.
                isSettingsOpened = true;
                Intent settingsIntent = new Intent(
                        Settings.ACTION_SETTINGS);
                startActivity(settingsIntent);
            }
        });

        // Avoids showing a dialog on an activity that is already closing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void openActivity(){
        // When offline the activity stays open behind the dialog. Only Exit finishes it; Settings
        // brings it back here on return.
        if (!Device.isOnline()) {
            openDialog();
        }
        else {
            Intent intent = new Intent(SplashScreen.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();

    }

    /**
     * Registers callbacks, then shows the ad. The loading dialog is closed once the ad appears or
     * fails to show.
     */
    private void setOpenAppListener(AppOpenAd appOpenAd){
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                // The loading dialog was already closed in onAdShowedFullScreenContent, so only
                // navigation remains.
                openActivity();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                closeAdShowDialog();
                openActivity();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                closeAdShowDialog();
                super.onAdShowedFullScreenContent();
            }
        });
        appOpenAd.show(SplashScreen.this);
    }

    /**
     * Drops any earlier reference and shows a new loading dialog, so closeAdShowDialog only acts
     * on the latest one.
     */
    private void showAdsLoadingDialog(){
        if (adShowDialog != null)
            adShowDialog = null;

        adShowDialog = new AdShowDialog();
        adShowDialog.show(getSupportFragmentManager(), "frag_ads_show");
    }

    private void closeAdShowDialog() {
        if (adShowDialog != null) {
            adShowDialog.dismiss();
        }
    }

    private void setupOpenAppAds() {
        showAdsLoadingDialog();
        String adUnitId = getResources().getString(R.string.admob_open_ads_id);
        // Test devices are registered before the load request is built.
        AdMobUtils.addTestDevices();
        AppOpenAd.load(
                SplashScreen.this, adUnitId, getAdRequest(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        closeAdShowDialog();
                        // The frame hold must be released here as well, or on API 31 and later the
                        // screen would stay blank behind the no-internet dialog.
                        removePreDrawer();
                        openActivity();
                    }

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        // The hold is released before showing, so the screen can draw while the ad
                        // opens.
                        removePreDrawer();
                        setOpenAppListener(ad);
                    }
                }
        );
    }
}
