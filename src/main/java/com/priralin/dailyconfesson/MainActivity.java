/*
 * Runs the app's main screen: a tabbed ViewPager whose page 0 shows the day's picture, a bottom
 * button bar for like, save, wallpaper, share and settings, banner and interstitial ads, the
 * consent form and the daily reminder alarm. Network and file work runs in helper Runnables on
 * plain threads, and each helper reports back by posting a message code to RespHandler, which
 * updates the views and dismisses the single shared progress dialog on the main thread. Broadcasts
 * with the HIDE and SHOW bottom-button actions reach ImageClickReceiver, which is registered in
 * onResume and unregistered in onPause. The alarm time, the rating stages and the liked-app flag
 * all live in the "daily_verses_preferences" file, which the settings dialog, the alarm methods,
 * the exit dialog and the back-key handler share.
 */
package com.priralin.dailyconfesson;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.priralin.dailyconfesson.adapters.CustomFragmentPagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.fragments.FragmentTodayBlessing;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.AdMobUtils;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utility;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.GetBlessingPictureHelper;
import com.priralin.dailyconfesson.webhelpers.GetLikeHelper;
import com.priralin.dailyconfesson.webhelpers.LikePictureHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;
import com.priralin.dailyconfesson.webhelpers.UnlikePictureHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Every button click is routed to the single onClick switch below, keyed on the view id.
 */
public class MainActivity extends FragmentActivity implements OnClickListener {
	/**
	 * Log tag used by the exit-dialog and day-count logging.
	 */
	String TAG = "dbv";
	private ViewPager mViewPager;
	private PagerSlidingTabStrip mTabStrip;
	private ImageButton mArchivesBtn, mRegisterBtn, mMenuBtn, mLikeBtn,
			mSettingsBtn, mSaveBtn, mWallpaperBtn, mShareBtn;
	private ImageView mLikesCountImage;
	private TextView mLikesCountTv;
	private LinearLayout mRightBlock, mBottomContainer;
	/**
	 * Static, so it is shared by every instance of this activity. It is set true when a picture
	 * message (code 4) arrives and set false on the exit paths. ImageClickReceiver uses it to
	 * decide whether the SHOW action may restore the button bar.
	 */
	private static boolean mImageLoaded;
	/**
	 * Created in onCreate on the main thread, so the Handler binds to the main looper and messages
	 * posted from helper threads run on the UI thread.
	 */
	private RespHandler mRespHanlder;
	/**
	 * Holds the picture currently shown. It stays null until the first code-4 message. Save,
	 * wallpaper and share return early while it is null.
	 */
	private BlessingPicture mBlessingPicture;
	/**
	 * Rebuilt on every cancel and register with request code 0 and the same receiver intent, so
	 * each call yields a PendingIntent that matches the one already scheduled.
	 */
	private PendingIntent mAMPendingIntent;
	private Intent mAMAlarmIntent;
	/**
	 * True for two seconds after a first back press. A second press inside that window exits.
	 */
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * Page history that starts with page 0. FragmentViewPagerChangeListener pushes onto it while
	 * mSaveFragmentToHistory is true.
	 */
	private Stack<Integer> mFragmentsStack;
	private ImageClickReceiver mImageClickReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * receiversRegistered keeps onResume from registering mImageClickReceiver twice. onPause
	 * clears it after unregistering.
	 */
	private boolean mSaveFragmentToHistory, receiversRegistered = false;
	private LinearLayout mButtonsBlock;
	/**
	 * The one progress dialog in use. prepareAndShowProgressDialog replaces it, and RespHandler,
	 * onResume and the other helpers dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set in onPause and cleared in onResume. RespHandler skips dialog and view updates while it
	 * is true, which is why onResume dismisses any dialog left open.
	 */
	private boolean isActivityPaused = false;
	private TextView txtTitle;
	/**
	 * Counter for the interstitial ad in performVerseClick. Starting from 1, the first click makes
	 * it 2 and shows no ad. The second click makes it 3, shows the ad if one is loaded, and resets
	 * the counter to 0. After a reset, the third following click shows the next ad.
	 */
	public static int clickCountForAds = 1;
	AdView adView;
	private ConsentInformation consentInformation;
	private ConsentForm consentForm;
	/**
	 * Kept in a field so onRequestPermissionsResult can forward permission results that are not
	 * its own to it.
	 */
	PermissionFragment permissionFragment;
	boolean hasPermission;
	/**
	 * hour and minute are the settings dialog's working values. They are loaded from preferences
	 * when the dialog opens, changed by the time picker, and written back only on OK.
	 */
	int hour;
	int minute;
	/**
	 * Date handed to interstitialAds. The ad-dismiss callback and performVerseClick fetch a
	 * picture only while it is non-null and non-empty.
	 */
	String confessionDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Attaches the dismiss callback to an interstitial that may already be loaded, so a
		// picture fetch follows the ad.
		setListener();

		// A VmPolicy builder with nothing enabled replaces any VM policy already in effect with
		// one that detects nothing.
		StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(policy);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		mTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mTabStrip.setDividerColor(getResources().getColor(R.color.blue_dark));
		mTabStrip.setIndicatorColor(getResources().getColor(
				android.R.color.white));
		mTabStrip.setUnderlineColor(getResources()
				.getColor(R.color.yellow_dark));
		mTabStrip.setShouldExpand(true);

		mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
		mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mLikeBtn = (ImageButton) findViewById(R.id.like_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		mSaveBtn = (ImageButton) findViewById(R.id.save_btn);
		mWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
		mShareBtn = (ImageButton) findViewById(R.id.share_btn);

		mLikesCountImage = (ImageView) findViewById(R.id.likes_count_image);
		mLikesCountTv = (TextView) findViewById(R.id.image_likes_count);

		mRightBlock = (LinearLayout) findViewById(R.id.right_block);

		mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		mButtonsBlock = (LinearLayout) findViewById(R.id.buttons_block);

		txtTitle = (TextView) findViewById(R.id.txtTitle);

		mArchivesBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);

		mMenuBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mLikeBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mWallpaperBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);

		// Page fragments are looked up later by the "android:switcher:<pager id>:<item id>" tag,
		// so lookups depend on this adapter adding fragments under that tag.
		mViewPager.setAdapter(new CustomFragmentPagerAdapter(
				getSupportFragmentManager()));
		mTabStrip.setViewPager(mViewPager);

		// ViewPager treats any limit below 1 as 1, so one page on each side is still kept alive.
		mViewPager.setOffscreenPageLimit(0);

		// Returning to page 0 recomputes the button bar from the state of that fragment's split
		// view.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {

				if (arg0 == 0)
					buttonVisibility();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// arg0 is the position of the leftmost visible page, so the banner shows only
				// while page 2 is leftmost and is hidden on every other page.
				if (arg0 == 2)
					adView.setVisibility(View.VISIBLE);
				else
					adView.setVisibility(View.GONE);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Initialises the ImageLoader singleton with the default configuration.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).build();
		ImageLoader.getInstance().init(config);
		// Created before getMorningBlessingPicture below, because that helper posts its reply to
		// this handler.
		mRespHanlder = new RespHandler();

		// A reminder tapped while the app is not running starts it with the picture's date.
		if (getIntent().hasExtra("get_morning_blessing_extra"))
			getMorningBlessingPicture(getIntent().getStringExtra("alarm_date_extra"));
		// The flag defaults to true, so the alarm is scheduled on every launch until
		// registerAMAlarmManger has succeeded once.
		if (needToActivateAMAlarmManager()) {
			registerAMAlarmManger();
		}
		mSaveFragmentToHistory = true;
		mFragmentsStack = new Stack<Integer>();
		mFragmentsStack.push(0);

		// Only the filter is built here. The receiver is registered in onResume, once the
		// connection check has passed.
		mImageClickReceiver = new ImageClickReceiver();
		mIntentFilter = new IntentFilter();
		mIntentFilter
				.addAction("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
		mIntentFilter
				.addAction("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");

		findViewById(R.id.btn_privacy).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								PrivacyPolicyActivity.class));
					}
				});

		// The returned AdView is kept so that the page listener, performVerseClick and the back
		// handler can show or hide the banner.
		adView = AdMobUtils.loadBannerAdd(
				MainActivity.this,
				MainActivity.this.getResources().getString(R.string.admob_banner_ads_id),
				(FrameLayout) findViewById(R.id.ad_container));
		// Starts the chain that ends in the consent form: on API 33 and above the notification
		// permission is asked for first.
		checkPostNotificationPermission();
	}

	private void checkPostNotificationPermission() {
		// Check if the version is 13 or above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On API 33 and above the consent form waits for the answer to the permission at
			// index 2 of READ_WRITE_PERMISSION_13. Older versions go straight to the consent form.
			if (ContextCompat.checkSelfPermission(this,
					Utility.READ_WRITE_PERMISSION_13[2]) == PackageManager.PERMISSION_GRANTED) {
				showConsentForm();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Utility.READ_WRITE_PERMISSION_13[2]}, 101);
			}
		} else {
			showConsentForm();
		}
	}

	/**
	 * Fetches the consent state through the User Messaging Platform, with the user marked as not
	 * under the age of consent. When a form is available it is loaded. Failures are ignored, so no
	 * form is shown and nothing is retried until the next launch.
	 */
	private void showConsentForm() {
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(this, params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						// The consent information state was updated.
						// You are now ready to check if a form is available.
						if (consentInformation.isConsentFormAvailable()) {
							loadForm();
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
					}
				});
	}

	/**
	 * Stores the loaded form and shows it only while consent status is REQUIRED. Each dismissal
	 * loads the form again, so it keeps coming back until the status is no longer REQUIRED.
	 */
	private void loadForm() {
		UserMessagingPlatform.loadConsentForm(
				this,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						MainActivity.this.consentForm = consentForm;
						if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							consentForm.show(MainActivity.this,new ConsentForm.OnConsentFormDismissedListener() {
								@Override
								public void onConsentFormDismissed(FormError formError) {
									loadForm();
								}
							});
						}
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError formError) {
					}
				}
		);


	}

	/**
	 * Hooks the shared interstitial held in DailyVersesApplication. When no ad is loaded, nothing
	 * is attached.
	 */
	private void setListener() {
		if (DailyVersesApplication.mInterstitialAd != null)
			DailyVersesApplication.mInterstitialAd
					.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// An interstitial can be shown only once, so the reference is cleared.
							// A new ad is requested only when a date is pending.
							DailyVersesApplication.mInterstitialAd = null;
							if (confessionDate != null
									&& confessionDate.length() > 0) {
								MainActivity.this
										.getMorningBlessingPicture(confessionDate);
								DailyVersesApplication
										.loadInterstitialAds(MainActivity.this);
							}
						}

						@Override
						public void onAdFailedToShowFullScreenContent(
								AdError adError) {
							// An ad that cannot be shown is dropped and the picture fetched as
							// after a dismissal.
							onAdDismissedFullScreenContent();
						}

						@Override
						public void onAdShowedFullScreenContent() {
						}
					});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Keeps the low 16 bits of the code. For example, 0x10065 becomes 0x65 (101) before it
		// goes to super and to the permission fragment.
		int maskedRequestCode = requestCode & 0xffff;
		super.onRequestPermissionsResult(maskedRequestCode, permissions, grantResults);

		// 101 is the code used in checkPostNotificationPermission. The consent form follows the
		// answer, a grant or a denial.
		if (requestCode == 101) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showConsentForm();
			} else {
				// Ads load without the notification grant too, so consent is still asked for.
				showConsentForm();
			}
		} else {
			if (permissionFragment != null) {
				permissionFragment.onRequestPermissionsResult(maskedRequestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Builds a "yyyy-MM-dd" string from the current Calendar. MONTH is 0-based, so 1 is added. Any
	 * day or month below 10 gets a leading "0", so month index 2 with day 5 gives "-03-05".
	 */
	private String getDateString(boolean getYesterdayDate) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		month += 1;
		int day = calendar.get(Calendar.DATE);
		if (getYesterdayDate) {
			day--;
			if (day == 0) {
				day = 1;
				if (month == 1) {
					year -= 1;
				} else {
					month -= 1;
				}
			}
		}

		String dayString;
		String monthString;
		String yearString = String.valueOf(year);

		if (day < 10) {
			dayString = "0" + String.valueOf(day);
		} else {
			dayString = String.valueOf(day);
		}

		if (month < 10) {
			monthString = "0" + String.valueOf(month);
		} else {
			monthString = String.valueOf(month);
		}

		String dateString = yearString + "-" + monthString + "-" + dayString;
		return dateString;
	}

	/**
	 * Looks up the page-0 fragment by its switcher tag. Any exception, such as a null fragment
	 * before the page exists, is swallowed, so the call then does nothing.
	 */
	private void setFragmentScrollToTop() {
		try {
			CustomFragmentPagerAdapter pagerAdapter = (CustomFragmentPagerAdapter) mViewPager
					.getAdapter();
			FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager()
					.findFragmentByTag(
							"android:switcher:" + mViewPager.getId() + ":"
									+ pagerAdapter.getItemId(0));
			fragment.scrollToTop();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityPaused = false;

		// A result that arrived while the activity was paused leaves the dialog open, because
		// RespHandler skips the dismiss while paused. It is closed here.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		// Offline, the activity shows a toast and then an alert whose OK button finishes it. No
		// receiver is registered in that case.
		if (!Device.isOnline()) {
			Toast.makeText(MainActivity.this,
					this.getResources().getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
			Log.i("onresume", "onresume");
			new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle("Daily Bible Verse")
					.setMessage("There is no Internet connection. The application will now close. Thank you!")
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		} else {
			if (!receiversRegistered) {
				if (mIntentFilter == null) {
					mIntentFilter = new IntentFilter();
					mIntentFilter
							.addAction("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
					mIntentFilter
							.addAction("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");

				}
				// From API 33 on, registering for broadcasts that are not from the system requires
				// an export flag. RECEIVER_EXPORTED also accepts these actions from other apps.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(mImageClickReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
				}else
					registerReceiver(mImageClickReceiver, mIntentFilter);

				receiversRegistered = true;
			}
			// The likes count image belongs to page 0, so it is hidden when the activity resumes
			// on any other page.
			if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
				mLikesCountImage.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Offline, the activity closes and the extras below are not processed.
		if (!Device.isOnline()) {
			Toast.makeText(MainActivity.this,
					this.getResources().getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// A reminder tapped while the app is running fetches that date's picture, switches to page
		// 0 and shows the button bar in place of the title.
		if (intent.hasExtra("get_morning_blessing_extra")) {
			getMorningBlessingPicture(intent.getStringExtra("alarm_date_extra"));
			if (mViewPager != null)
				mViewPager.setCurrentItem(0);
			if (mButtonsBlock != null) {
				mButtonsBlock.setVisibility(View.VISIBLE);
				txtTitle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isActivityPaused = true;
		if (!Device.isOnline()) {
			Toast.makeText(MainActivity.this,
					this.getResources().getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
		}
		// unregisterReceiver throws when the receiver is not registered, for example after an
		// offline onResume, so the call is wrapped and the flag is cleared only on success.
		try {
			unregisterReceiver(mImageClickReceiver);
			receiversRegistered = false;
		} catch (Exception e) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * When page 0's split view is visible, the title replaces the button bar. Otherwise, including
	 * when the fragment does not exist, the buttons are shown.
	 */
	private void buttonVisibility() {

		CustomFragmentPagerAdapter pagerAdapter = (CustomFragmentPagerAdapter) mViewPager
				.getAdapter();
		FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager()
				.findFragmentByTag(
						"android:switcher:" + mViewPager.getId() + ":"
								+ pagerAdapter.getItemId(0));

		if (fragment != null && fragment.isSplitVisible()) {
			mButtonsBlock.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);

		} else {
			mButtonsBlock.setVisibility(View.VISIBLE);
			txtTitle.setVisibility(View.GONE);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences preferences = getSharedPreferences(
					"daily_verses_preferences", Context.MODE_PRIVATE);
			boolean userLikedApp = preferences.getBoolean(
					"key_user_liked_app", false);

			FragmentTodayBlessing fragment_today = null;
			if (mViewPager != null) {
				CustomFragmentPagerAdapter pagerAdapter = (CustomFragmentPagerAdapter) mViewPager
						.getAdapter();

				fragment_today = (FragmentTodayBlessing) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:" + mViewPager.getId() + ":"

										+ pagerAdapter.getItemId(0));
			}
			// Back closes the full picture by showing the split view, hides the banner and the
			// button bar, and keeps the activity open.
			if (fragment_today != null && !fragment_today.isSplitVisible()) {
				fragment_today.showSplit();
				adView.setVisibility(View.GONE);
				mButtonsBlock.setVisibility(View.GONE);
				txtTitle.setVisibility(View.VISIBLE);
			} else {
				if (!userLikedApp) {
					// "firstrun" defaults to true. The second press within two seconds clears it
					// and exits, so later exits go through the timed stages or the exit dialog.
					if (preferences.getBoolean("firstrun", true)) {
						if (doubleBackToExitPressedOnce) {
							preferences.edit().putBoolean("firstrun", false)
									.commit();
							return super.onKeyDown(keyCode, event);
						} else {
							this.doubleBackToExitPressedOnce = true;
							Toast.makeText(MainActivity.this,
									"Press back button again to exit.",
									Toast.LENGTH_SHORT).show();
							// Clears the flag after 2000 ms, so two presses further apart than
							// that only show the toast again.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									doubleBackToExitPressedOnce = false;
								}
							}, 2000);
						}
					} else if (preferences.getBoolean("3days", false)) {
						Log.i(TAG,
								"no. of days: "
										+ getDateAgo(new Date(preferences
										.getLong("3days_value", 0))));
						if (getDateAgo(new Date(preferences.getLong(
								"3days_value", 0))) > 3) {
							preferences.edit().putBoolean("3days", false)
									.commit();
							showExitDialog();
						} else {
							if (doubleBackToExitPressedOnce)
								return super.onKeyDown(keyCode, event);
							else {
								this.doubleBackToExitPressedOnce = true;
								Toast.makeText(MainActivity.this,
										"Press back button again to exit.",
										Toast.LENGTH_SHORT).show();
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										doubleBackToExitPressedOnce = false;
									}
								}, 2000);
							}
						}
					} else if (preferences.getBoolean("7days", false)) {
						if (getDateAgo(new Date(preferences.getLong(
								"7days_value", 0))) > 7) {
							preferences.edit().putBoolean("7days", false)
									.commit();
							showExitDialog();
						} else {
							if (doubleBackToExitPressedOnce)
								return super.onKeyDown(keyCode, event);
							else {
								this.doubleBackToExitPressedOnce = true;
								Toast.makeText(MainActivity.this,
										"Press back button again to exit.",
										Toast.LENGTH_SHORT).show();
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										doubleBackToExitPressedOnce = false;
									}
								}, 2000);
							}
						}

					} else if (preferences.getBoolean("30days", false)) {
						if (getDateAgo(new Date(preferences.getLong(
								"30days_value", 0))) > 30) {
							preferences.edit().putBoolean("30days", false)
									.commit();
							showExitDialog();
						} else {
							if (doubleBackToExitPressedOnce)
								return super.onKeyDown(keyCode, event);
							else {
								this.doubleBackToExitPressedOnce = true;
								Toast.makeText(MainActivity.this,
										"Press back button again to exit.",
										Toast.LENGTH_SHORT).show();
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										doubleBackToExitPressedOnce = false;
									}
								}, 2000);
							}
						}
					} else {
						showExitDialog();
					}

				} else {
					// Users who rated the app skip the dialog. The picture-loaded flag is reset
					// first because it is static and would otherwise carry into the next instance.
					mImageLoaded = false;
					super.onBackPressed();
				}
			}
			// Returning true consumes the back key, so the activity stays open unless one of the
			// branches above exits explicitly.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the whole days between the stored time and now. For example, a stored 1000000 s
	 * against a current time of 1259200000 ms gives 259200 s, which is 3 days. That is not greater
	 * than 3, so the 3-day stage still asks for a double press.
	 */
	public int getDateAgo(Date olderDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long cal = 0;
		try {
			cal = getDateDiff(olderDate, new Date(System.currentTimeMillis()),
					TimeUnit.DAYS);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return (int) cal;
	}

	// date1 holds a stored value in seconds; date2 is the current time in milliseconds
	private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
		// The current time is divided from milliseconds to seconds to match the stored value.
		// TimeUnit.convert truncates, so 259199 s is 2 days. A missing key reads as 0, which
		// yields a very large day count and passes every threshold.
		long diffInSeconds = (date2.getTime() / 1000) - date1.getTime();
		Log.i(TAG, "date2: " + date2.getTime() + " date1: " + date1.getTime());
		return timeUnit.convert(diffInSeconds, TimeUnit.SECONDS);

	}

	/**
	 * Exit dialog with three choices. "Not Now" starts the first rating stage not yet set, storing
	 * the time in seconds so getDateDiff can compare it. "Exit App" finishes the activity. "Rate
	 * App" opens the store page.
	 */
	public void showExitDialog() {
		final SharedPreferences prefs = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);

		new MaterialDialog.Builder(this)
				.title(getString(R.string.app_name))
				.content("Want To Exit? God's word is worth more than 5 (*****). Please Rate It 5* for the good News to spread on Google. GBY")
				.positiveText("Not Now")
				.neutralText("Rate App")
				.negativeText("Exit App")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						Log.i(TAG, prefs.getBoolean("3days", false) + "");
						// Only the first unset stage of 3, 7 and 30 days is set on each press.
						// When all three are already set, nothing is written.
						if (!prefs.getBoolean("3days", false)) {
							Log.i(TAG, "3days");
							prefs.edit().putBoolean("3days", true).apply();
							prefs.edit()
									.putLong("3days_value",
											System.currentTimeMillis() / 1000)
									.commit();
						} else if (!prefs.getBoolean("7days", false)) {
							Log.i(TAG, "7days");

							prefs.edit().putBoolean("7days", true).commit();
							prefs.edit()
									.putLong("7days_value",
											System.currentTimeMillis() / 1000)
									.commit();
						} else if (!prefs.getBoolean("30days", false)) {
							Log.i(TAG, "30days");
							prefs.edit().putBoolean("30days", true).commit();
							prefs.edit()
									.putLong("30days_value",
											System.currentTimeMillis() / 1000)
									.commit();
						}

					}
				}).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						finish();

					}
				}).onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog,
							@NonNull DialogAction which) {
						String appPackageName = getPackageName();
						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ appPackageName)));
						}

					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.archive_btn:
			showArchives();
			break;
		case R.id.register_btn:
			// A signed-in user opens SignupActivity with layout extra 3. Others choose between
			// register (1) and login (2) in the dialog.
			if (DatabaseHelper.getInstance().hasCurrentUser())
				startSignupActivity(3);
			else
				showSignUpOrLoginDialog();
			break;
		case R.id.menu_btn:
			showHideRightBlock();
			break;
		case R.id.like_btn:
			// A like first checks the server for an existing like. The reply code in RespHandler
			// decides whether to like or unlike.
			if (DatabaseHelper.getInstance().hasCurrentUser())
				checkUserLikedPicture();
			else
				showSignUpOrLoginDialog();
			break;
		case R.id.settings_btn:
			// On API 31 and above, a new time can only be scheduled with exact-alarm permission,
			// because registerAMAlarmManger uses setAlarmClock. Without it, the permission dialog
			// is shown instead of the settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				if (alarmManager.canScheduleExactAlarms()) {
					showSettingsDialog();
				} else {
					Utility.openDialogForPermissionNotification(MainActivity.this);
				}
			}else showSettingsDialog();
			break;
		case R.id.save_btn:
			// Save, wallpaper and share each check the connection and the first entry of
			// READ_WRITE_PERMISSION. When that permission is missing, a PermissionFragment
			// continues the same action on grant and shows a toast on denial.
			if (Device.isOnline()) {
				hasPermission = ContextCompat.checkSelfPermission(this,
						Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					permissionFragment = new PermissionFragment(
							new PermissionListener() {
								@Override
								public void onPermissionGrant() {
									saveImageOnDevice();
								}

								@Override
								public void onPermissionDeny() {
									Toast.makeText(
											MainActivity.this,
											MainActivity.this
													.getResources()
													.getString(
															R.string.permission_deny_msg),
											Toast.LENGTH_LONG).show();
								}
							});
					permissionFragment.show(getSupportFragmentManager(),
							"frag_Permission");
				} else
					saveImageOnDevice();
			} else
				Toast.makeText(MainActivity.this,
						getString(R.string.text_no_connection),
						Toast.LENGTH_SHORT).show();

			break;
		case R.id.wallpaper_btn:
			if (Device.isOnline()) {
				hasPermission = ContextCompat.checkSelfPermission(this,
						Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					permissionFragment = new PermissionFragment(
							new PermissionListener() {
								@Override
								public void onPermissionGrant() {
									showSetWallpaperDialog();
								}

								@Override
								public void onPermissionDeny() {
									Toast.makeText(
											MainActivity.this,
											MainActivity.this
													.getResources()
													.getString(
															R.string.permission_deny_msg),
											Toast.LENGTH_LONG).show();
								}
							});
					permissionFragment.show(getSupportFragmentManager(),
							"frag_Permission");
				} else
					showSetWallpaperDialog();
			} else
				Toast.makeText(MainActivity.this,
						getString(R.string.text_no_connection),
						Toast.LENGTH_SHORT).show();

			break;
		case R.id.share_btn:
			if (Device.isOnline()) {
				hasPermission = ContextCompat.checkSelfPermission(this,
						Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
				if (!hasPermission) {
					permissionFragment = new PermissionFragment(
							new PermissionListener() {
								@Override
								public void onPermissionGrant() {
									shareImage();
								}

								@Override
								public void onPermissionDeny() {
									Toast.makeText(
											MainActivity.this,
											MainActivity.this
													.getResources()
													.getString(
															R.string.permission_deny_msg),
											Toast.LENGTH_LONG).show();
								}
							});
					permissionFragment.show(getSupportFragmentManager(),
							"frag_Permission");
				} else
					shareImage();
			} else
				Toast.makeText(MainActivity.this,
						getString(R.string.text_no_connection),
						Toast.LENGTH_SHORT).show();

			break;
		}
	}

	/**
	 * Any state other than GONE, including INVISIBLE, counts as shown, so the toggle hides the
	 * block.
	 */
	private void showHideRightBlock() {
		if (mRightBlock.getVisibility() == View.GONE)
			mRightBlock.setVisibility(View.VISIBLE);
		else
			mRightBlock.setVisibility(View.GONE);
	}

	private void showArchives() {
		startActivity(new Intent(MainActivity.this, ArchiveActivity.class));
	}

	/**
	 * A zero count hides the count, as updateLikesCount does.
	 */
	private void showLikesCount() {
		if (mBlessingPicture.getLikesCount() == 0) {
			mLikesCountImage.setVisibility(View.GONE);
			mLikesCountTv.setText("");
			return;
		}
		mLikesCountImage.setVisibility(View.VISIBLE);
		mLikesCountTv.setText(String.valueOf(mBlessingPicture.getLikesCount()));
	}

	/**
	 * The integer extra "what_layout_extra" tells SignupActivity which screen to open. This class
	 * passes 1 for register, 2 for login and 3 for a signed-in user.
	 */
	private void startSignupActivity(int fragmentID) {
		Intent intent = new Intent(MainActivity.this, SignupActivity.class);
		intent.putExtra("what_layout_extra", fragmentID);
		startActivity(intent);
	}

	/**
	 * Dismisses any open dialog before replacing the reference, so only one progress dialog is
	 * ever tracked. It cannot be cancelled by the user and closes only through the handler or
	 * onResume.
	 */
	private void prepareAndShowProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		mProgressDialog = ProgressDialog.show(MainActivity.this, null,
				getString(R.string.text_wait), false, false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * The download runs on its own thread and replies with code 12 (saved, with the name in
	 * msg.obj) or code 13 (failed).
	 */
	private void saveImageOnDevice() {
		if (mBlessingPicture == null) {
			return;
		}
		prepareAndShowProgressDialog();
		DownloadImageHelper helper = new DownloadImageHelper(
				mBlessingPicture.getShortName(), mBlessingPicture.getUrl(),
				mRespHanlder);
		new Thread(helper).start();
	}

	/**
	 * select is the index chosen from Constants.options in openWallpaperChooseDialog. The helper
	 * replies with code 15 on success and 14 on failure.
	 */
	private void setImageAsWallpaper(int select) {
		if (mBlessingPicture == null) {

			return;
		}
		prepareAndShowProgressDialog();
		SetImageAsWallpaperHelper helper = new SetImageAsWallpaperHelper(
				mBlessingPicture.getShortName(), mBlessingPicture.getUrl(),
				mRespHanlder, select);
		new Thread(helper).start();
	}

	/**
	 * Unlike save and wallpaper, share starts its helper without showing a progress dialog.
	 */
	private void shareImage() {
		if (mBlessingPicture == null)
			return;
		ShareImageHelper helper = new ShareImageHelper(MainActivity.this,
				mBlessingPicture.getShortName(), mBlessingPicture.getUrl(),
				mRespHanlder);
		new Thread(helper).start();
	}

	/**
	 * Returns 0 until the container has been laid out.
	 */
	public int getBottomContainerHeight() {
		return mBottomContainer.getHeight();
	}

	/**
	 * From 00:00 to 04:59 the previous day's picture is requested, and from 05:00 to 23:59
	 * today's. For example, 03:00 fetches yesterday's picture and 05:00 fetches today's. Both
	 * branches request the "morning" picture.
	 */
	private void getBlessingPictureOnStart() {
		Calendar calendar = Calendar.getInstance();
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		String todayDate = Helper.getCurrentDate();
		if ((currentHour >= 0) && (currentHour < 5)) {
			todayDate = Helper.getPreviousDayDate();
			prepareAndShowProgressDialog();
			GetBlessingPictureHelper helper = new GetBlessingPictureHelper(
					todayDate, "morning", mRespHanlder);
			new Thread(helper).start();
		} else if ((currentHour >= 5) && (currentHour <= 23)) { // fetch
																	// morning
																	// blessing
																	// picture
			prepareAndShowProgressDialog();
			GetBlessingPictureHelper helper = new GetBlessingPictureHelper(
					todayDate, "morning", mRespHanlder);
			new Thread(helper).start();
		}
	}

	/**
	 * Shared entry point used by onCreate, onNewIntent, the ad-dismiss callback and
	 * performVerseClick. The reply arrives as code 4.
	 */
	public void getMorningBlessingPicture(String alarmDate) {
		prepareAndShowProgressDialog();
		GetBlessingPictureHelper helper = new GetBlessingPictureHelper(
				alarmDate, "morning", mRespHanlder);
		new Thread(helper).start();
	}

	/**
	 * If the page-0 fragment is not found, the call throws. The try block in the code-4 case of
	 * RespHandler catches it, leaving the field set but the page unchanged.
	 */
	private void setBlessingPicture(BlessingPicture blessingPicture) {
		this.mBlessingPicture = blessingPicture;
		CustomFragmentPagerAdapter pagerAdapter = (CustomFragmentPagerAdapter) mViewPager
				.getAdapter();
		FragmentTodayBlessing fragment = (FragmentTodayBlessing) getSupportFragmentManager()
				.findFragmentByTag(
						"android:switcher:" + mViewPager.getId() + ":"
								+ pagerAdapter.getItemId(0));
		fragment.setBlessingPicture(mBlessingPicture);
		showLikesCount();
		Helper.serializePictureToFile(mBlessingPicture);
	}

	private void likePicture() {
		LikePictureHelper helper = new LikePictureHelper(mBlessingPicture,
				DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
		new Thread(helper).start();
	}

	/**
	 * The progress dialog shown here stays open across two round trips. GetLikeHelper replies 30
	 * or 31, which start the unlike or like helper, and that helper's reply (28/29 or 8/9) closes
	 * the dialog.
	 */
	private void checkUserLikedPicture() {
		prepareAndShowProgressDialog();
		GetLikeHelper helper = new GetLikeHelper(mBlessingPicture,
				DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
		new Thread(helper).start();
	}

	private void unlikePicture() {
		UnlikePictureHelper helper = new UnlikePictureHelper(mBlessingPicture,
				DatabaseHelper.getInstance().getCurrentUser(), mRespHanlder);
		new Thread(helper).start();
	}

	/**
	 * Like showLikesCount, but it also makes the count text visible and, when the count is above
	 * zero, broadcasts LIKE_PICTURE_ACTION.
	 */
	private void updateLikesCount() {
		if (mBlessingPicture.getLikesCount() == 0) {
			mLikesCountImage.setVisibility(View.GONE);
			mLikesCountTv.setText("");
		} else {
			mLikesCountImage.setVisibility(View.VISIBLE);
			mLikesCountTv.setVisibility(View.VISIBLE);
			mLikesCountTv.setText(String.valueOf(mBlessingPicture
					.getLikesCount()));
			Intent intent = new Intent(
					"com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
			sendBroadcast(intent);
		}
	}

	private void showSignUpOrLoginDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.register_login_dialog);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(this.getResources().getColor(
						R.color.yellow_light)));
		Button regButton = (Button) dialog.findViewById(R.id.reg_user_btn);
		Button loginButton = (Button) dialog.findViewById(R.id.login_user_btn);

		regButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSignupActivity(1);
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startSignupActivity(2);
			}
		});

		dialog.show();
	}

	/**
	 * Rebuilding the PendingIntent with the same intent and request code 0 matches the scheduled
	 * one, so cancel removes it. The stored flag records that the alarm is off.
	 */
	private void cancelAMAlarm() {
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
				PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);

		// get the alarm manager service
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// cancel the morning alarm
		alarmManager.cancel(mAMPendingIntent);

		SharedPreferences preferences = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("key_am_alarm_cancelled", true);
		editor.commit();
	}

	private void registerAMAlarmManger() {
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		// From API 31, a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE.
		// FLAG_UPDATE_CURRENT reuses the existing one.
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
				PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);

		SharedPreferences preferences = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);
		// Defaults give 9:00 when the settings dialog has never been saved.
		int morningHour = preferences.getInt("morning_time", 9);
		int minute = preferences.getInt("notification_time_minute", 0);

		// get the alarm manager service
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		/*
		 * Schedules the daily alarm at the stored time (9:00 by default),
		 * moving it to tomorrow if that time has already passed today.
		 */
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, morningHour);
		calendar.set(Calendar.MINUTE, minute);
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			calendar.add(Calendar.DATE, 1);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (alarmManager.canScheduleExactAlarms()) {
				// On API 31 and above the alarm is set with setAlarmClock, which fires once. It
				// needs exact-alarm permission, and without it nothing is scheduled here and the
				// flags below stay, so a later launch schedules it. Older versions repeat daily
				// through setRepeating.
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), mAMPendingIntent),mAMPendingIntent);
			}else {
				Utility.openDialogForPermissionNotification(MainActivity.this);
				return;
			}
		}else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
		}

		SharedPreferences.Editor editor = preferences.edit();
		// Clearing this flag stops onCreate from scheduling again on later launches.
		// needToActivateAMAlarmManager defaults to true, so launches schedule until one succeeds.
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.apply();
	}

	/**
	 * Runs on the main thread and dispatches helper replies by msg.what. Most cases dismiss the
	 * progress dialog only when the activity is neither paused nor finishing; onResume closes any
	 * dialog that is left.
	 */
	public class RespHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The button bar is shown and the loaded flag is set even while paused, but the
			// picture is handed to the fragment only when the activity is active. Any exception in
			// this case is swallowed.
			case 4: // blessing picture obtained
				try {
					if (!isFinishing() && mProgressDialog != null
							&& !isActivityPaused) {
						mProgressDialog.dismiss();
					}
					mImageLoaded = true;
					mButtonsBlock.setVisibility(View.VISIBLE);
					txtTitle.setVisibility(View.GONE);

					BlessingPicture picture = (BlessingPicture) msg.obj;
					if (picture != null && !isActivityPaused && !isFinishing())
						setBlessingPicture(picture);
				} catch (Exception e) {
				}
				break;
			case 9: // like error
				Toast.makeText(MainActivity.this.getApplicationContext(),
						getString(R.string.text_like_error), Toast.LENGTH_SHORT)
						.show();
				if (mProgressDialog.isShowing() && !isFinishing())
					mProgressDialog.dismiss();
				break;
			// The like is counted locally on the picture rather than fetched again, then the count
			// and views are refreshed.
			case 8: // like success
				if (isActivityPaused || isFinishing())
					break;
				mBlessingPicture.addLike();
				updateLikesCount();
				if (mProgressDialog.isShowing() && !isFinishing())
					mProgressDialog.dismiss();
				Intent intent = new Intent(
						"com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
				sendBroadcast(intent);
				break;
			// Codes 30 and 31 are the replies to checkUserLikedPicture. Each one chains to the
			// second request and keeps the progress dialog open.
			case 30: // user already liked the picture
				unlikePicture();
				break;
			case 31: // user has not liked the picture yet
				likePicture();
				break;
			case 29: // unlike error
				if (!isFinishing() && mProgressDialog != null
						&& !isActivityPaused) {
					mProgressDialog.dismiss();
				}
				break;
			// The local count drops only when the activity is active. While paused, the server
			// change is not reflected until the picture is fetched again.
			case 28: // unlike success
				if (!isFinishing() && mProgressDialog != null
						&& !isActivityPaused) {
					mBlessingPicture.unlike();
					updateLikesCount();
					mProgressDialog.dismiss();
					intent = new Intent(
							"com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
					sendBroadcast(intent);
				}
				break;
			case 12: // image saved on device
				if (!isFinishing() && mProgressDialog != null
						&& !isActivityPaused) {
					mProgressDialog.dismiss();
				}

				// The helper puts the saved file name in msg.obj, and it is appended to the
				// success text.
				String name = (String) msg.obj;
				Toast.makeText(
						MainActivity.this.getApplicationContext(),
						getString(R.string.text_image_saved_success) + name,
						Toast.LENGTH_LONG).show();
				break;

			case 13: // saving image failed
				if (!isFinishing() && mProgressDialog != null
						&& !isActivityPaused)
					mProgressDialog.dismiss();
				Toast.makeText(MainActivity.this.getApplicationContext(),
						getString(R.string.text_image_saved_error),
						Toast.LENGTH_SHORT).show();
				break;
			// Closes the progress dialog and shows nothing else.
			case 5:
				if (!isFinishing() && !isActivityPaused
						&& mProgressDialog != null)
					mProgressDialog.dismiss();
				break;

			case 14: // setting wallpaper failed
				if (!isFinishing() && mProgressDialog != null
						&& !isActivityPaused)
					mProgressDialog.dismiss();
				Log.i("error", "ff");
				Toast.makeText(MainActivity.this.getApplicationContext(),
						getString(R.string.text_set_wallpaper_error),
						Toast.LENGTH_SHORT).show();
				break;
			case 15: // wallpaper set
				if (!isFinishing() && mProgressDialog != null
						&& !isActivityPaused)
					mProgressDialog.dismiss();
				Toast.makeText(MainActivity.this.getApplicationContext(),
						getString(R.string.text_set_wallpaper_success),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Confirming writes "key_user_liked_app", so from then on back presses exit without the exit
	 * dialog. Both buttons finish the activity and reset the static loaded flag.
	 */
	private void showRateMeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rateme_dialog);
		Button okBtn = (Button) dialog.findViewById(R.id.rate_ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.rate_cancel_btn);

		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getSharedPreferences(
						"daily_verses_preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("key_user_liked_app", true);
				editor.commit();

				final String appPackageName = getPackageName();
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ appPackageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

				startActivity(intent);
				mImageLoaded = false;
				MainActivity.this.finish();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mImageLoaded = false;
				MainActivity.this.finish();
			}
		});
		dialog.show();
		/*
		 * Need to set width and height so that user can come to know that it is
		 * dialog.
		 */
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The dialog width is fixed at 250 dp, converted to pixels, after show() has created the
		// window.
		lp.width = Helper.convertDpToPx(250);
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Confirming leads to the target list. The chosen index is passed to setImageAsWallpaper.
	 */
	private void showSetWallpaperDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.set_wallpaper_dialog);
		Button yesBtn = (Button) dialog.findViewById(R.id.set_wallpaper_yes_btn);
		Button noBtn = (Button) dialog.findViewById(R.id.set_wallpaper_no_btn);
		yesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openWallpaperChooseDialog();
			}
		});
		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void openWallpaperChooseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose from below");

		builder.setItems(Constants.options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setImageAsWallpaper(which);
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Shows the stored reminder time, lets the time picker change the working hour and minute, and
	 * on OK cancels the old alarm, saves the new time and schedules again. Cancel leaves the
	 * preferences untouched.
	 */
	private void showSettingsDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings_dialog);
		dialog.setTitle(getString(R.string.text_settings));
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.yellow_dark)));

		SharedPreferences preferences = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);
			// The fields are reloaded on every open, so a time picked and then cancelled does not
			// carry over to the next opening.
			hour = preferences.getInt(
				"morning_time", 9);
			minute = preferences.getInt(
				"notification_time_minute", 0);
		final TextView txtTimerSelected = dialog
				.findViewById(R.id.txtTimerSelected);
		final ImageView timerImage = dialog.findViewById(R.id.imgtimer);
		txtTimerSelected.setText(getResources().getString(
				R.string.text_am_notification)
				+ " - " + hour + ":" + minute);
		timerImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				TimePickerDialog mTimePicker;
				// The last argument false selects the 12-hour picker layout. The values it returns
				// are still 0–23 hours.
				mTimePicker = new TimePickerDialog(MainActivity.this,
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minutee) {
								hour=hourOfDay;
								minute=minutee;
								txtTimerSelected.setText(getResources().getString(
										R.string.text_am_notification)
										+ " - " + hour + ":" + minute);
							}
						}, hour, minute, false);
				mTimePicker.show();
			}
		});

		Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
		Button cancelBtn = (Button) dialog
				.findViewById(R.id.settings_cancel_btn);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				cancelAMAlarm();
				// Store the selected time to preferences

				SharedPreferences preferences = getSharedPreferences(
						"daily_verses_preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("morning_time",
						hour);
				editor.putInt("notification_time_minute",
						minute);
				editor.apply();
				registerAMAlarmManger();
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A missing key counts as true, so a fresh install schedules the alarm on first launch.
	 */
	private boolean needToActivateAMAlarmManager() {
		SharedPreferences preferences = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);
		return preferences.getBoolean(
				"need_to_set_am_alarm_manager", true);
	}

	/**
	 * Public entry point taking the date of the picture to open. The date is stored before the
	 * permission check because the grant callback and the ad-dismiss callback both read it later.
	 */
	public void interstitialAds(String confessionDate) {
		this.confessionDate = confessionDate;
		hasPermission = ContextCompat.checkSelfPermission(this,
				Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			permissionFragment = new PermissionFragment(
					new PermissionListener() {
						@Override
						public void onPermissionGrant() {
							performVerseClick();
						}

						@Override
						public void onPermissionDeny() {
							Toast.makeText(
									MainActivity.this,
									MainActivity.this
											.getResources()
											.getString(
													R.string.permission_deny_msg),
									Toast.LENGTH_LONG).show();
						}
					});
			permissionFragment.show(getSupportFragmentManager(),
					"frag_Permission");
		} else
			performVerseClick();
	}

	/**
	 * Re-attaches the ad callback before any show. When the ad is shown, the picture fetch is
	 * deferred to the dismiss or show-failure callback. When no ad is loaded, the picture is
	 * fetched at once.
	 */
	private void performVerseClick() {
		adView.setVisibility(View.VISIBLE);
		setListener();
		if (confessionDate != null && confessionDate.length() > 0) {
			clickCountForAds++;
			if (clickCountForAds > 2) {
				if (DailyVersesApplication.mInterstitialAd != null) {
					DailyVersesApplication.mInterstitialAd.show(MainActivity.this);
					clickCountForAds = 0;
				} else {
					getMorningBlessingPicture(confessionDate);
				}
			} else {
				getMorningBlessingPicture(confessionDate);
			}
		}
	}

	/**
	 * HIDE hides the count and the button bar and shows the title. SHOW restores the count only
	 * when it is above zero, and restores the buttons only after a picture has loaded, using the
	 * same split-view rule as buttonVisibility.
	 */
	private class ImageClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equals("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION")) {
				mLikesCountImage.setVisibility(View.GONE);
				mLikesCountTv.setVisibility(View.GONE);
				mButtonsBlock.setVisibility(View.GONE);
				txtTitle.setVisibility(View.VISIBLE);

			} else if (intent
					.getAction()
					.equals("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION")) {
				if (mBlessingPicture != null
						&& mBlessingPicture.getLikesCount() > 0) {
					mLikesCountImage.setVisibility(View.VISIBLE);
					mLikesCountTv.setVisibility(View.VISIBLE);
				}

				if (mImageLoaded) {
					buttonVisibility();
				}

			}
		}
	}

	/**
	 * Records each selected page position on mFragmentsStack while mSaveFragmentToHistory is true.
	 */
	private class FragmentViewPagerChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			if (mSaveFragmentToHistory)
				mFragmentsStack.push(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}
}
