/*
 * Shows one blessing picture in a fragment that first offers a chooser container holding a today
 * button and a yesterday button. A tap builds a year-month-day string for that day, passes it to
 * the host MainActivity's interstitialAds method and hides the chooser. setBlessingPicture, called
 * from outside, also hides the chooser and loads the picture's image while a spinner shows, and
 * showSplit brings the chooser back and blanks the image. onCreateView must run before any public
 * method that touches the views, because it binds every view field and the activity reference.
 */
package com.priralin.dailyconfesson.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.SignupActivity;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Calendar;

public class FragmentTodayBlessing extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the page number.
     */
    public static final String ARG_PAGE = "ARG_PAGE";

    private ImageView mTodaysBtn;
    private ImageView mYesterdaysBtn;
    private ImageView mBlessingImage;
    private ProgressBar mBlessingLoading;
    private LinearLayout mTypeContainer;
    private ScrollView mScrollView;
    private String mComment;
    private BlessingPicture mBlessingPicture;

    private ProgressDialog mProgressDialog;
    private BlessingFragmentRespHandler mRespHandler;
    private MainActivity mMainActivity;

    /**
     * Passes the page through setArguments rather than a constructor, so it lives in the arguments
     * bundle that the framework restores when it recreates the fragment.
     */
    public static FragmentTodayBlessing newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentTodayBlessing fragment = new FragmentTodayBlessing();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_blessing, container, false);

        mBlessingImage = view.findViewById(R.id.blessing_image);
        mBlessingLoading = view.findViewById(R.id.blessing_loading);

        mScrollView = view.findViewById(R.id.scrollView);
        mTypeContainer = view.findViewById(R.id.typeContainer);

        mTodaysBtn = view.findViewById(R.id.todayBtn);
        mYesterdaysBtn = view.findViewById(R.id.yesterdayBtn);

	    mTodaysBtn.setOnClickListener(this);
        mYesterdaysBtn.setOnClickListener(this);

        // Only registers a one-shot layout listener; the actual resize happens later, on the first
        // global layout pass.
        setViewWidth();

        // Created here on the main thread, so the handler delivers its messages on the main
        // looper, where it may touch dialogs and toasts.
        mRespHandler = new BlessingFragmentRespHandler();
        // Throws ClassCastException if any activity other than MainActivity hosts this fragment.
        mMainActivity = (MainActivity) getActivity();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the device-local date of today, or of the day before, as the year, a two-digit month
     * and a two-digit day joined by hyphens.
     */
    private String getDateString(boolean isYesterdayBtn) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Yesterday is the day before, across month and year ends.
        if(isYesterdayBtn) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        int year = calendar.get(Calendar.YEAR);

        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH counts from zero, so January arrives as 0 and becomes 1 here.
        month++;

        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String dayString = "";

        // Pads single digits with a leading zero: day 7 becomes "07", while day 15 stays "15". The
        // month is padded the same way below, so each part has a fixed width.
        if (day < 10) {
            dayString = "0" + String.valueOf(day);
        } else {
            dayString = String.valueOf(day);
        }

        String monthString = "";

        if (month < 10) {
            monthString = "0" + String.valueOf(month);
        } else {
            monthString = String.valueOf(month);
        }

        return String.valueOf(year) + "-" + monthString + "-" + dayString;
    }

    @Override
    public void onClick(View v) {
    	// Both buttons hand on their date string and then hide the chooser; any other view id
    	// falls through and does nothing.
    	switch (v.getId()) {
            case R.id.todayBtn:
			    mMainActivity.interstitialAds(getDateString(false));
			    mTypeContainer.setVisibility(View.GONE);
			    break;
		    case R.id.yesterdayBtn:
                mMainActivity.interstitialAds(getDateString(true));
                mTypeContainer.setVisibility(View.GONE);
                break;
		}
    }

    /**
     * Replaces any open progress dialog with a new one that neither the back key nor an outside
     * touch can cancel.
     */
    private void prepareAndShowProgressDialog() {
        // The old dialog is dismissed only while the hosting activity exists and is not finishing;
        // the field is overwritten either way.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                mProgressDialog.dismiss();
            }
        }

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Opens SignupActivity with an int extra under "what_layout_extra"; the dialog below passes 1
     * from its register button and 2 from its login button.
     */
    private void startSignupActivity(int what) {
	    Intent signupIntent = new Intent(getActivity(), SignupActivity.class);
	    signupIntent.putExtra("what_layout_extra", what);
	    startActivity(signupIntent);
    }

    private void showSignUpOrLoginDialog() {
	    final Dialog dialog = new Dialog(getActivity());

	    // The title feature has to be requested before setContentView; the platform rejects the
	    // request once content has been added.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.register_login_dialog);
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.yellow_light)));

	    Button registerButton = (Button) dialog.findViewById(R.id.reg_user_btn);
	    Button loginButton = (Button) dialog.findViewById(R.id.login_user_btn);

	    registerButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Each button closes the dialog before starting the activity, so the dialog is
			    // already gone when the user comes back.
			    dialog.dismiss();
			    startSignupActivity(1);
		    }
	    });

	    loginButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    dialog.dismiss();
			    startSignupActivity(2);
		    }
	    });

	    dialog.show();
    }

	/**
	 * In portrait, sets the picture's height to the display height plus 130 pixels. For example, a
	 * display 1920 pixels tall gives an image 2050 pixels tall, which reaches past the bottom of
	 * the screen inside the scroll view.
	 */
	private void setViewWidth() {
		mBlessingImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the resize runs once; setLayoutParams
				// causes another layout pass, which would otherwise call it again.
				mBlessingImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The cast requires the image's parent in the layout to be a FrameLayout; any
				// other parent throws ClassCastException.
				FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) mBlessingImage.getLayoutParams();
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point point = new Point();

				display.getSize(point);

				int height = point.y + 130;
				int width = point.x;

				int orientation = getActivity().getResources().getConfiguration().orientation;

				// In landscape the height from the layout file is left unchanged.
				if(orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutparams.height = height;
					mBlessingImage.setLayoutParams(layoutparams);
				}
			}
		});
	}

	/**
	 * Stores the picture, hides the chooser and starts an asynchronous load of the picture's full
	 * URL into the image view.
	 */
	public void setBlessingPicture(BlessingPicture blessingPicture) {
        mBlessingPicture = blessingPicture;
		mTypeContainer.setVisibility(View.GONE);
		// Clears the view before loading, caches on disk, scales exactly to the view, decodes as
		// RGB_565 (two bytes per pixel instead of four), follows EXIF rotation and fades in over
		// 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		ImageLoader.getInstance().displayImage(blessingPicture.getUrl(), mBlessingImage, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// The spinner shows while the load runs and is hidden again on both success and
				// failure.
				mBlessingLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mBlessingLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mBlessingLoading.setVisibility(View.GONE);
			}
		});
	}

    /**
     * Acts only on what 6: it closes the progress dialog if it is showing and the activity is
     * still alive, then shows the comment error toast. It ignores every other message code.
     */
    public class BlessingFragmentRespHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 6) {
                if (mProgressDialog.isShowing()) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.text_error_comment), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scrolls back to the top, and only in portrait.
     */
    public void scrollToTop() {
        try {
            int orientation = getResources().getConfiguration().orientation;

            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                mScrollView.smoothScrollTo(0, 0);
                // After smoothScrollTo starts the animated scroll, fullScroll(FOCUS_UP) also jumps
                // to the top and moves focus to the top.
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * True while the today/yesterday chooser is visible; onClick and setBlessingPicture hide it,
     * and showSplit reveals it.
     */
    public boolean isSplitVisible() {
	    return mTypeContainer.getVisibility() == View.VISIBLE;
    }

    public void showSplit() {
	    mTypeContainer.setVisibility(View.VISIBLE);
        // Clears the previous picture so it does not show when the chooser is closed again before
        // a new image arrives.
        mBlessingImage.setImageDrawable(null);
    }
}
