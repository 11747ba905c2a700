/*
 * Shows the application's shared picture list as a grid, newest first, under a month and year
 * title taken from the launching intent, and opens the pager at the tapped position. The list is
 * sorted in place with BlessingPictureComparator and handed back to DailyVersesApplication before
 * the pager starts, so grid positions and pager positions index the same list object. Top bar
 * buttons toggle a side block and open the archive list, sign-up or login, or a settings dialog.
 * The settings dialog edits the morning notification time in "daily_verses_preferences". Saving
 * cancels the old morning alarm, stores the new hour and minute, then registers the alarm again
 * from those stored values.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priralin.dailyconfesson.adapters.ImageAdapterFavourite;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.AdMobUtils;
import com.priralin.dailyconfesson.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ArchiveGridActivity extends Activity implements View.OnClickListener {
	private GridView mArchiveImagesGrid;
	private ArrayList<BlessingPicture> mBlessingPics;
	private ImageAdapterFavourite mAdapter;
	private TextView mArchiveYear;
	private String mMonth;
	private String mYear;
	private LinearLayout mRightBlock;
	private ImageButton mMenuBtn;
	private ImageButton mArchivesBtn;
	private ImageButton mRegisterBtn;
	private ImageButton mSettingsBtn;
	/** AM alarm manager */
	private Intent mAMAlarmIntent;
	/**
	 * Built the same way by cancelAMAlarm and registerAMAlarmManger: same receiver intent and
	 * request code 0. The system therefore treats both as one alarm, and the cancel matches what
	 * register set.
	 */
	private PendingIntent mAMPendingIntent;
	private LinearLayout mBottomContainer;
	/**
	 * Morning notification time while the settings dialog is open. It is loaded from preferences
	 * when the dialog opens, changed by the time picker, and written back only by the OK button.
	 */
	int hour, minute;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archive_grid);

		mArchiveImagesGrid = (GridView) findViewById(R.id.archive_images_grid);
		mArchiveYear = (TextView) findViewById(R.id.archive_grid_year_tv);
		mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
		mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
		mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
		mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		mRightBlock = (LinearLayout) findViewById(R.id.right_block);
		mBottomContainer = (LinearLayout) findViewById(R.id.archives_bottom_container);

		mMenuBtn.setOnClickListener(this);
		mArchivesBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);

		// get the extras
		Intent intent = getIntent();
		// Both extras are used only for the title text; if one is absent, string concatenation
		// prints "null" in its place.
		mYear = intent.getStringExtra("archive_year_extra");
		mMonth = intent.getStringExtra("archive_month_extra");

		// get the images
		mBlessingPics = DailyVersesApplication.getInstance().getBlessingPictures();

		// getBlessingPictures returns the application's own field, so this reorders that shared
		// list and every other reader of it sees the new order.
		Collections.sort(mBlessingPics, new BlessingPictureComparator());

		// prepare the grid
		prepareGrid();

		// Loads a banner ad into ad_container using the banner unit id from resources.
		AdMobUtils.loadBannerAdd(this,
				getResources().getString(R.string.admob_banner_ads_id),
				(FrameLayout) findViewById(R.id.ad_container));

		findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ArchiveGridActivity.this, PrivacyPolicyActivity.class));
			}
		});
	}

	/**
	 * Orders pictures newest first by building a timestamp from the show date plus a fixed time:
	 * 09-00-00 for a "morning" show time and 15-00-00 for any other value. For example, 2020-05-01
	 * morning sorts after 2020-05-01 afternoon and before 2020-05-02 morning, because
	 * date2.compareTo(date1) reverses the natural order.
	 */
	class BlessingPictureComparator implements
			Comparator<BlessingPicture> {
		@Override
		public int compare(BlessingPicture lhs, BlessingPicture rhs) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd hh-mm-ss");

			try {
				String time1 = lhs.getShowTime().equals("morning") ? "09-00-00"
						: "15-00-00";
				String time2 = rhs.getShowTime().equals("morning") ? "09-00-00"
						: "15-00-00";
				Date date1 = dateFormat.parse(lhs.getShowDate() + " " + time1);
				Date date2 = dateFormat.parse(rhs.getShowDate() + " " + time2);
				return date2.compareTo(date1);
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.menu_btn:
			showRightBlock();
			break;
		case R.id.archive_btn:
			showArchives();
			break;
		case R.id.register_btn:
			// With no row in the current-user table, the user first chooses register or login. A
			// signed-in user goes straight to SignupActivity with layout value 3.
			if (!DatabaseHelper.getInstance().hasCurrentUser()) {
				showSignUpOrLoginDialog();
			} else {
				startSignupActivity(3);
			}
			break;
		case R.id.settings_btn:
			AlarmManager alarmManager_notifi = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// From Android 12 (API 31) exact alarms need a permission the user grants. The
			// settings dialog opens only when that permission is held; otherwise Utility shows its
			// permission prompt. Older versions open the dialog directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (alarmManager_notifi.canScheduleExactAlarms()) {
					showSettingsDialog();
				}else {
					Utility.openDialogForPermissionNotification(this);
				}


			}else {
				showSettingsDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Prepare grid to show images
	 */
	private void prepareGrid() {
		mArchiveYear.setText(mMonth + " " + mYear);

		// Images are cached in memory and on disk and rotated by their EXIF data. They are decoded
		// as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) and show the app icon while
		// loading.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.icon).build();

		// The adapter gets the same list object that was sorted above and that the click listener
		// later hands to the pager.
		mAdapter = new ImageAdapterFavourite(this, mBlessingPics, options,
				3);
		mArchiveImagesGrid.setOnItemClickListener(mGridViewClickListener);
		mArchiveImagesGrid.setAdapter(mAdapter);
	}

	private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Tells ImagePagerActivity the images come from "Archive" and which index was tapped.
			Intent intent = new Intent(ArchiveGridActivity.this,
					ImagePagerActivity.class);
			intent.putExtra("image_source_extra", "Archive");
			// The position indexes this grid's own list, which the pager reads.
			DailyVersesApplication.getInstance().setBlessingPictures(mBlessingPics);
			intent.putExtra("image_position_extra", position);
			startActivity(intent);

		}
	};

	private void showRightBlock() {
		// Toggles the side block between visible and gone on each menu press.
		if (mRightBlock.getVisibility() == View.VISIBLE) {
			mRightBlock.setVisibility(View.GONE);
		} else {
			mRightBlock.setVisibility(View.VISIBLE);
		}
	}

	private void showArchives() {
		Intent intent = new Intent(this, ArchiveActivity.class);
		startActivity(intent);
	}

	/**
	 * Value sent as what_layout_extra. This activity uses 1 after choosing register, 2 after
	 * choosing login and 3 when a user is already signed in.
	 */
	private void startSignupActivity(int whatLayout) {
		Intent intent = new Intent(this, SignupActivity.class);
		intent.putExtra("what_layout_extra", whatLayout);
		startActivity(intent);
	}

	/**
	 * Cancle M.O.R.N.I.N.G alarm to set request time
	 */
	private void cancelAMAlarm() {
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The cancel only takes effect because this PendingIntent matches the one
		// registerAMAlarmManger created: same receiver component and request code 0.
		alarmManager.cancel(mAMPendingIntent);
		SharedPreferences spref = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		// Records the cancellation with commit, which writes synchronously before the caller
		// continues.
		editor.putBoolean("key_am_alarm_cancelled", true);
		editor.commit();
	}

	/**
	 * Registers M.O.R.N.I.N.G alarm manager with new request time
	 */
	private void registerAMAlarmManger() {
		mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
		mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		SharedPreferences spref = getSharedPreferences(
				"daily_verses_preferences", Context.MODE_PRIVATE);

		// Get the time of when to register the AM alaram
		int amHour = spref.getInt("morning_time", 9);
		// Defaults of 9 and 0 give 09:00 when nothing is saved yet. These are the same two keys
		// the settings dialog writes.
		int amMinute = spref.getInt("notification_time_minute", 0);

		// Set up a pending intent for M.O.R.N.I.N.G verse
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Only hour and minute are replaced, so seconds and milliseconds stay those of the current
		// moment.
		calendar.set(Calendar.HOUR_OF_DAY, amHour);
		calendar.set(Calendar.MINUTE, amMinute);

		// A time already past today moves to tomorrow. At 10:15 with a stored 09:00 the alarm is
		// set for 09:00 next day, while at 08:00 it stays today.
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// On Android 12 and later one exact alarm-clock entry is set, which does not repeat on its
		// own. Without the exact-alarm permission nothing is scheduled and the prompt is shown
		// instead. Older versions get an inexact daily repeating wakeup starting at the computed
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (alarmManager.canScheduleExactAlarms()) {
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
								calendar.getTimeInMillis(), mAMPendingIntent),
						mAMPendingIntent);
			} else {
				Utility.openDialogForPermissionNotification(this);
			}
		} else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					mAMPendingIntent);

		}



		// Written in every branch above, including the one that only shows the permission prompt.
		SharedPreferences.Editor editor = spref.edit();
		editor.putBoolean("need_to_set_am_alarm_manager", false);
		editor.putBoolean("key_am_alarm_cancelled", false);
		editor.apply();
	}

	/**
	 * Show dialog for settings
	 */
	private void showSettingsDialog() {
        // Plain dialog with the settings layout, titled and given the dark yellow background.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.yellow_dark)));
        SharedPreferences spref = getSharedPreferences("daily_verses_preferences",
                Context.MODE_PRIVATE);

        // Reloads the stored time into the shared fields each time the dialog opens, so a picker
        // choice from an earlier cancelled dialog is discarded.
        hour = spref.getInt("morning_time", 9);
        minute = spref.getInt("notification_time_minute", 0);
		final TextView txtTimerSelected = (TextView) dialog.findViewById(R.id.txtTimerSelected);
		ImageView imgtimer = (ImageView) dialog.findViewById(R.id.imgtimer);

		// Hour and minute are printed as plain integers, so hour 21 and minute 30 give " - 21:30".
		txtTimerSelected.setText(getResources().getString(R.string.text_am_notification) + " - " + hour + ":" + minute);
		imgtimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the current field values in 12-hour mode, yet onTimeSet
				// still delivers hourOfDay from 0 to 23. It only updates the fields and the label;
				// nothing is saved until OK.
				TimePickerDialog timePickerDialog = new TimePickerDialog(ArchiveGridActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
										  int minuteSet) {
						hour = hourOfDay;
						minute = minuteSet;

						txtTimerSelected.setText(getResources().getString(R.string.text_am_notification) + " - " + hour + ":" + minute);
					}
				}, hour, minute, false);
				timePickerDialog.show();
			}
		});
        Button okBtn = (Button) dialog
                .findViewById(R.id.settings_ok_btn);
        Button cancelBtn = (Button) dialog
                .findViewById(R.id.settings_cancel_btn);

        // Order matters: the old alarm is cancelled first, then the new time is saved, then
        // registerAMAlarmManger reads it back from preferences. apply updates the in-memory
        // preferences at once, so that read sees the new values before the disk write finishes.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels AM alarm with old request time
                cancelAMAlarm();

                SharedPreferences spref = getSharedPreferences(
                        "daily_verses_preferences",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = spref.edit();
                editor.putInt("morning_time", hour);
                editor.putInt("notification_time_minute", minute);
                editor.apply();
                // Registers AM alarm manager with new request time
                registerAMAlarmManger();
                dialog.dismiss();
            }
        });
        // Closes without touching preferences or alarms.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Makes the shown dialog span the screen width, with height fitting its content.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Show reg & login dialog
     */
    private void showSignUpOrLoginDialog() {
        // Untitled dialog on the light yellow background. Each button dismisses it before starting
        // SignupActivity with its layout value.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        R.color.yellow_light)));
        Button regBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
        Button loginBtn = (Button) dialog.findViewById(R.id.login_user_btn);

        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        dialog.show();
    }
    
    /**
     * Measured height of the bottom container; 0 until that view has been laid out, as
     * View.getHeight returns before layout.
     */
    public int getBottomContainerHeight() {
    	return mBottomContainer.getHeight();
    }
}
