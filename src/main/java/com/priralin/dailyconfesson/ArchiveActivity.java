/*
 * Shows the archive as a grid of months for one year at a time and lets the user page between
 * years, open a month, sign up or log in, and set the morning notification time. onCreate leaves
 * at once when offline. Otherwise it measures the grid once and calls showArchives, which opens a
 * non-cancelable progress dialog and runs GetArchivePicturesHelper on a new thread. That helper
 * reports back through mRespHandler: 20 carries the list of years and builds an ArchiveAdapter for
 * currentArchiveNum, and 19 means the load failed. The handler, nextArchive and prevArchive all
 * share currentArchiveNum and mYearArchiveHolderList. The settings dialog saves the chosen time to
 * preferences, then cancels and re-registers the morning alarm.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.priralin.dailyconfesson.adapters.ArchiveAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.AdMobUtils;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.util.Utility;
import com.priralin.dailyconfesson.webhelpers.GetArchivePicturesHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class ArchiveActivity extends Activity implements View.OnClickListener {
    private GridView mArchivesGrid;
    private ImageButton mMenuBtn;
    private ArchiveAdapter mArchiveAdapter;
    private ArchiveResponseHandler mRespHandler;
    private ProgressDialog mProgressDialog;
    /**
     * Set in onPause and cleared in onResume, so the handler knows whether it may dismiss the
     * progress dialog.
     */
    private boolean isActivityPaused = false;
    /**
     * True from showArchives until the handler receives any message. onResume leaves the dialog
     * open while a load is still running.
     */
    private boolean isLoadPending = false;

    private ImageView mPrevArchiveBtn;
    private ImageView mNextArchiveBtn;
    /**
     * Zero until the first layout pass, and passed to every ArchiveAdapter this activity builds.
     */
    private int mGridWidth;
    private int mGridHeight;
    private RelativeLayout mArchiveNavigationContainer;
    private ArrayList<YearArchiveHolder> mYearArchiveHolderList;

    /**
     * Index into mYearArchiveHolderList. It is set to 0 only in onCreate, so a refresh keeps the
     * year being viewed.
     */
    private int currentArchiveNum;
    private LinearLayout mRightBlock;
    private ImageButton mRegisterBtn;
    private ImageButton mSettingsBtn;
    private ImageButton mRefreshArchives;

    private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;

    /**
     * Pending picker values. They reach preferences only when the settings dialog's OK button is
     * pressed.
     */
    int minute, hour;

    @Override
    public void onCreate(Bundle savedInstanceState,
	    PersistableBundle persistentState) {
	super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// The return comes before setContentView, so when offline no views are inflated and no load is
	// started.
	if (!Device.isOnline()) {
	    Toast.makeText(this, getString(R.string.text_no_connection),
		    Toast.LENGTH_SHORT).show();
	    finish();
	    return;
	}

	setContentView(R.layout.activity_archives);

	// Initializing views
	mArchivesGrid = (GridView) findViewById(R.id.archives_grid);
	mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
	mPrevArchiveBtn = (ImageView) findViewById(R.id.prev_archive_btn);
	mNextArchiveBtn = (ImageView) findViewById(R.id.next_archive_btn);
	mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
	mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
	mRefreshArchives = (ImageButton) findViewById(R.id.refresh_archives);
	mArchiveNavigationContainer = (RelativeLayout) findViewById(R.id.archive_navigation_container);
	mRightBlock = (LinearLayout) findViewById(R.id.right_block);

	// Load banner AdMob.
	FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
	AdMobUtils.loadBannerAdd(this, getResources().getString(R.string.admob_banner_ads_id), adContainer);

	currentArchiveNum = 0;
	mRespHandler = new ArchiveResponseHandler();

	// Attaching onclick listeners
	mPrevArchiveBtn.setOnClickListener(this);
	mNextArchiveBtn.setOnClickListener(this);
	mMenuBtn.setOnClickListener(this);
	mRegisterBtn.setOnClickListener(this);
	mSettingsBtn.setOnClickListener(this);
	mRefreshArchives.setOnClickListener(this);

	mArchivesGrid.getViewTreeObserver().addOnGlobalLayoutListener(
		new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {
			// The listener removes itself on its first call, so the grid size is captured once and
			// later layout changes do not update it.
			mArchivesGrid.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);

			mGridWidth = mArchivesGrid.getWidth();
			mGridHeight = mArchivesGrid.getHeight();
		    }
		});

	showArchives();

	//Privacy policy button
	findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(new Intent(ArchiveActivity.this, PrivacyPolicyActivity.class));
	    }
	});
    }

    @Override
    public void onResume() {
	super.onResume();

	isActivityPaused = false;

	// A load that ended while paused left its dialog open; it is closed on return.
	if (!isLoadPending && mProgressDialog != null && mProgressDialog.isShowing()) {
	    mProgressDialog.dismiss();
	}

	// Unlike onCreate there is no return here, because nothing follows the finish call.
	if (!Device.isOnline()) {
	    Toast.makeText(this, getString(R.string.text_no_connection),
		    Toast.LENGTH_SHORT).show();
	    finish();
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	isActivityPaused = true;
    }

    // Archive item on click event listener
    private AdapterView.OnItemClickListener mArchivesGridClickListener = new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	    ArchivePictureHolder holder = (ArchivePictureHolder) mArchiveAdapter
		    .getItem(position);
	    ArrayList<BlessingPicture> pictures = holder.getArchivePictures();

	    // Months that Helper.canSeeArchive rejects only show a toast with the month text and open
	    // nothing.
	    if (!Helper.canSeeArchive(holder.getYear(), holder.getMonthText())) {
		Toast.makeText(
			ArchiveActivity.this,
			getString(R.string.text_you_cant_see_this_archive)
				+ " " + holder.getMonthText(),
			Toast.LENGTH_SHORT).show();
		return;
	    }

	    Intent intent = new Intent(ArchiveActivity.this,
		    ArchiveGridActivity.class);
	    intent.putExtra("archive_year_extra", holder.getYear());
	    intent.putExtra("archive_month_extra", holder.getMonthText());
	    // Setting all pictures for the archive grid activity
	    DailyVersesApplication.getInstance().setBlessingPictures(pictures);
	    startActivity(intent);
	}
    };

    private class ArchiveResponseHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    // Cleared for every message code, including codes this switch does not handle.
	    isLoadPending = false;
	    switch (msg.what) {

	    // Archive pictures loaded
	    case 20:

		// The code that follows reads index currentArchiveNum of this list, so that index must be
		// within the size of the new list.
		mYearArchiveHolderList = (ArrayList<YearArchiveHolder>) msg.obj;

		// Navigation is shown only when more than one year exists. Prev is hidden at index 0,
		// where browsing starts; after a refresh at a later year it stays, so newer years remain
		// reachable.
		if (mYearArchiveHolderList.size() > 1) {
		    mArchiveNavigationContainer.setVisibility(View.VISIBLE);
		    mPrevArchiveBtn.setVisibility(currentArchiveNum > 0 ? View.VISIBLE : View.GONE);
		}

		YearArchiveHolder holder = mYearArchiveHolderList
			.get(currentArchiveNum);

		mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this,
			holder.getArchivePictureHolderList(), mGridWidth,
			mGridHeight);

		mArchivesGrid.setAdapter(mArchiveAdapter);
		mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);

		// The progress dialog is dismissed only while the activity is visible and not finishing.
		// Otherwise onResume closes it.
		if (!isFinishing() && mProgressDialog != null
			&& !isActivityPaused) {
		    mProgressDialog.dismiss();
		}

		break;

	    // Loading archive pictures failed
	    case 19:

		if (!isFinishing() && mProgressDialog != null
			&& !isActivityPaused) {
		    mProgressDialog.dismiss();
		}

		break;
	    }
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	case R.id.menu_btn:
	    showRightBlock();
	    break;

	case R.id.next_archive_btn:
	    nextArchive();
	    break;

	case R.id.prev_archive_btn:
	    prevArchive();
	    break;

	case R.id.register_btn:
	    // With no current user, the dialog offers register (1) or login (2); otherwise the signup
	    // screen opens with layout 3.
	    if (!DatabaseHelper.getInstance().hasCurrentUser()) {
		showSignUpOrLoginDialog();
	    } else {
		startSignupActivity(3);
	    }

	    break;

	case R.id.settings_btn:
	    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// From API 31 on, the settings dialog opens only when exact alarms may be scheduled, so
		// its OK button can register the alarm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (am.canScheduleExactAlarms()) {
				showSettingsDialog();
			} else {
				Utility.openDialogForPermissionNotification(this);
			}
		} else {
				showSettingsDialog();
		}
	    break;

	case R.id.refresh_archives:
	    showArchives();
	    break;
	}

    }

    private void showRightBlock() {
	if (mRightBlock.getVisibility() == View.VISIBLE) {
	    mRightBlock.setVisibility(View.GONE);
	} else {
	    mRightBlock.setVisibility(View.VISIBLE);
	}
    }

    private void nextArchive() {
	// Stops at the last year. With three years and index 2, 2 + 1 == 3, so nothing changes.
	if (currentArchiveNum + 1 == mYearArchiveHolderList.size()) {
	    return;
	}

	YearArchiveHolder holder = mYearArchiveHolderList
		.get(++currentArchiveNum);

	mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this,
		holder.getArchivePictureHolderList(), mGridWidth, mGridHeight);

	mArchivesGrid.setAdapter(mArchiveAdapter);
	mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);

	// After moving, next is hidden once the new index is the last one. With size 3, moving from
	// index 1 to 2 hides it.
	if (currentArchiveNum + 1 == mYearArchiveHolderList.size()) {
	    mNextArchiveBtn.setVisibility(View.GONE);
	} else {
	    mNextArchiveBtn.setVisibility(View.VISIBLE);
	}

	// Any forward move leaves at least one earlier year, so prev is always shown.
	mPrevArchiveBtn.setVisibility(View.VISIBLE);
    }

    private void prevArchive() {
	if (currentArchiveNum - 1 < 0) {
	    return;
	}

	YearArchiveHolder holder = mYearArchiveHolderList
		.get(--currentArchiveNum);

	mArchiveAdapter = new ArchiveAdapter(ArchiveActivity.this,
		holder.getArchivePictureHolderList(), mGridWidth, mGridHeight);

	mArchivesGrid.setAdapter(mArchiveAdapter);
	mArchivesGrid.setOnItemClickListener(mArchivesGridClickListener);

	// Prev is hidden once index 0 is reached, for example when moving from 1 to 0.
	if (currentArchiveNum - 1 < 0) {
	    mPrevArchiveBtn.setVisibility(View.GONE);
	} else {
	    mPrevArchiveBtn.setVisibility(View.VISIBLE);
	}
	// Any backward move leaves at least one later year, so next is shown.
	mNextArchiveBtn.setVisibility(View.VISIBLE);
    }

    private void showArchives() {
	// Each call shows a new blocking progress dialog and starts a background load. The handler
	// dismisses the dialog on success (20) or failure (19), or onResume when it came while paused.
	isLoadPending = true;
	prepareAndShowProgressDialog();
	// Getting archives data
	GetArchivePicturesHelper helper = new GetArchivePicturesHelper(
		mRespHandler);
	// The helper gets mRespHandler, which was created on the main thread in onCreate, so its
	// results are handled on the UI thread.
	new Thread(helper).start();
    }

    /**
     * what selects the signup layout: 1 for register, 2 for login, and 3 when a user already
     * exists.
     */
    private void startSignupActivity(int what) {
	Intent intent = new Intent(this, SignupActivity.class);
	intent.putExtra("what_layout_extra", what);
	startActivity(intent);
    }

    private void prepareAndShowProgressDialog() {
	mProgressDialog = new ProgressDialog(this);
	mProgressDialog.setMessage(getString(R.string.text_wait));
	// Neither back nor an outside touch closes the dialog, so only the handler or onResume
	// dismisses it.
	mProgressDialog.setCancelable(false);
	mProgressDialog.setCanceledOnTouchOutside(false);
	mProgressDialog.show();
    }

    private void showSettingsDialog() {
	final Dialog dialog = new Dialog(this);
	dialog.setContentView(R.layout.settings_dialog);
	dialog.setTitle(getString(R.string.text_settings));

	dialog.getWindow().setBackgroundDrawable(
		new ColorDrawable(getResources().getColor(R.color.yellow_dark)));

	SharedPreferences prefs = getSharedPreferences("daily_verses_preferences",
		MODE_PRIVATE);

	// Defaults to 9:00 when nothing is saved. registerAMAlarmManger reads the same two keys.
	hour = prefs.getInt("morning_time", 9);
	minute = prefs.getInt("notification_time_minute", 0);

	final TextView txtTimerSelected = (TextView) dialog
		.findViewById(R.id.txtTimerSelected);
	final ImageView imageTimer = (ImageView) dialog
		.findViewById(R.id.imgtimer);
	// The minute is not zero-padded, so 9 and 5 display as "- 9:5".
	txtTimerSelected.setText(getResources().getString(
		R.string.text_am_notification)
		+ " - " + hour + ":" + minute);
	imageTimer.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
		// The false argument selects 12-hour mode. The picker only updates hour, minute and the
		// label, and stores nothing.
		new TimePickerDialog(ArchiveActivity.this,
			new TimePickerDialog.OnTimeSetListener() {

			    @Override
			    public void onTimeSet(TimePicker view,
				    int hourOfDay, int minuteppick) {
				hour = hourOfDay;
				minute = minuteppick;
				txtTimerSelected.setText(getResources()
					.getString(R.string.text_am_notification)
					+ " - " + hour + ":" + minute);
			    }
			}, hour, minute, false).show();
	    }
	});

	Button okBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
	Button cancelBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);

	okBtn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// The steps run in order: cancel the old alarm, save the new time, then register. apply
		// updates the in-memory preferences at once, so registerAMAlarmManger reads the new
		// values.
		cancelAMAlarm();
		SharedPreferences prefs = getSharedPreferences(
			"daily_verses_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("morning_time", hour);
		editor.putInt("notification_time_minute", minute);
		editor.apply();
		registerAMAlarmManger();
		dialog.dismiss();
	    }
	});

	cancelBtn.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		dialog.dismiss();
	    }
	});

	dialog.show();
	// The width is set after show so the dialog spans the screen width, with height fitting its
	// content.
	dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void showSignUpOrLoginDialog() {
	final Dialog dialog = new Dialog(this);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.register_login_dialog);

	dialog.getWindow().setBackgroundDrawable(
		new ColorDrawable(getResources().getColor(R.color.yellow_light)));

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

    // Cancels the morning alarm
    private void cancelAMAlarm() {
	mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
	// Request code 0 with the same receiver intent matches the PendingIntent built in
	// registerAMAlarmManger, so cancel removes that alarm. FLAG_IMMUTABLE is required from API 31.
	mAMPendingIntent = PendingIntent
		.getBroadcast(this, 0, mAMAlarmIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

	// Cancel alarms
	am.cancel(mAMPendingIntent);

	SharedPreferences prefs = getSharedPreferences("daily_verses_preferences",
		MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();
	// registerAMAlarmManger sets this flag back to false.
	editor.putBoolean("key_am_alarm_cancelled", true);
	editor.commit();
    }

    private void registerAMAlarmManger() {
	mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
	mAMPendingIntent = PendingIntent
		.getBroadcast(this, 0, mAMAlarmIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	SharedPreferences prefs = getSharedPreferences("daily_verses_preferences",
		MODE_PRIVATE);
	int hours = prefs.getInt("morning_time", 9);
	int minute = prefs.getInt("notification_time_minute", 0);

	// Getting alarm service instance
	AlarmManager am = (AlarmManager) this
		.getSystemService(Context.ALARM_SERVICE);

	// Only hour and minute are set, so seconds and milliseconds keep the current values. At 10:30
	// with 9:00 saved, the time is already past and becomes tomorrow at 9:00.
	Calendar calendar = Calendar.getInstance();
	calendar.setTimeInMillis(System.currentTimeMillis());
	calendar.set(Calendar.HOUR_OF_DAY, hours);
	calendar.set(Calendar.MINUTE, minute);

	if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
	    calendar.add(Calendar.DAY_OF_MONTH, 1);
	}

	// setAlarmClock fires once, while setRepeating repeats every INTERVAL_DAY from the first
	// trigger.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		if (am.canScheduleExactAlarms()) {
			// From API 31 on, exact alarms need permission; using setAlarmClock
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),
					mAMPendingIntent), mAMPendingIntent);
		} else {
			Utility.openDialogForPermissionNotification(this);
		}
	} else {
			// Below API 31, using setRepeating
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, mAMPendingIntent);
	}

	// These flags are written after both branches, including the branch that only opens the
	// permission dialog.
	SharedPreferences.Editor editor = prefs.edit();
	editor.putBoolean("need_to_set_am_alarm_manager", false);
	editor.putBoolean("key_am_alarm_cancelled", false);
	editor.commit();
    }
}
