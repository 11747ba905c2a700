/*
 * Application subclass that holds process-wide state: a static reference to itself, the
 * application context, the picture list that screens pass to each other, and the last loaded
 * interstitial ad. onCreate starts an ANR watchdog that logs main-thread stalls and picks the
 * storage permission set by Android version. It then records the instance and context, initializes
 * the Mobile Ads SDK, and loads an interstitial once the SDK is ready. getInstance and getContext
 * return null until onCreate has run.
 */
package com.priralin.dailyconfesson;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.AdMobUtils;
import com.priralin.dailyconfesson.util.Utility;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class DailyVersesApplication extends Application {
	private static DailyVersesApplication instance;

	private ArrayList<BlessingPicture> mBlessingPictures;
	private static Context mContext;

	/**
	 * Static and shared by every screen; null until a load succeeds, and set back to null when a
	 * load fails.
	 */
	public static InterstitialAd mInterstitialAd;

	public DailyVersesApplication() {
		// Starts empty rather than null, so readers get an empty list before any pictures are set.
		mBlessingPictures = new ArrayList<BlessingPicture>();
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ANRWatchDog anrWatchDog = new ANRWatchDog();
		anrWatchDog.start();

		// Limits reports to stalls of the main thread.
		anrWatchDog.setReportMainThreadOnly();

		// Android 13 (API 33) and later use READ_WRITE_PERMISSION_13; older versions use
		// READ_WRITE_PERMISSION_BELOW_13.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Utility.READ_WRITE_PERMISSION = Utility.READ_WRITE_PERMISSION_13;
        }else {
            Utility.READ_WRITE_PERMISSION = Utility.READ_WRITE_PERMISSION_BELOW_13;
        }

		// Writes the full stack trace of each detected stall to the error log under the tag
		// ANRWatchDog.
		anrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
			@Override
			public void onAppNotResponding(ANRError error) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				error.printStackTrace(pw);
				Log.e("ANRWatchDog", sw.toString());
			}
		});
		mContext = getApplicationContext();
		instance = this;

		MobileAds.initialize(
				this,
				new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(
							InitializationStatus initializationStatus) {
						// the AdMob SDK is now initialized!
						loadInterstitialAds(mContext);
					}
				});
	}

	/**
	 * Each call requests a new ad, and the callback overwrites mInterstitialAd when it answers, so
	 * calling it again replaces the stored ad.
	 */
	public static void loadInterstitialAds(Context context) {
		AdRequest adRequest = new AdRequest.Builder().build();
		AdMobUtils.addTestDevices();

		InterstitialAd.load(
				context,
				context.getString(R.string.admob_interstitial_ads_id),
				adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						// The mInterstitialAd reference will be null until
						// an ad is loaded.
						mInterstitialAd = interstitialAd;

					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						mInterstitialAd = null;

					}
				});
	}
	public static Context getContext() {
		return mContext;
	}

	public static DailyVersesApplication getInstance() {
		return instance;
	}

	public ArrayList<BlessingPicture> getBlessingPictures() {
		return mBlessingPictures;
	}

	public void setBlessingPictures(ArrayList<BlessingPicture> blessingPictures) {
		// Stores the given reference without copying, so later changes by the caller show through
		// here.
		this.mBlessingPictures = blessingPictures;
	}
}
