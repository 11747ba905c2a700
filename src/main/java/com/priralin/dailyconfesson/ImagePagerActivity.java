/*
 * Shows the application's list of blessing pictures in a swipeable pager. From the toolbar the
 * user can save, share, set as wallpaper, like or unlike the current picture, and choose a daily
 * morning notification time. Each network action shows a blocking progress dialog and runs a
 * helper on a new thread; ImagePagerHandler, created on the main thread, receives the reply, shows
 * a toast or updates the like count, and then closes the dialog. Liking takes two steps: a lookup
 * reply starts either likePicture or unlikePicture, and their replies change the picture's count.
 * The settings dialog saves the chosen hour and minute to preferences, then cancels and
 * re-registers the DailyAMAlarmReceiver alarm.
 */
package com.priralin.dailyconfesson;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.adapters.ImagePagerAdapter;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.permision.PermissionFragment;
import com.priralin.dailyconfesson.permision.PermissionListener;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.Utility;
import com.priralin.dailyconfesson.webhelpers.DownloadImageHelper;
import com.priralin.dailyconfesson.webhelpers.GetLikeHelper;
import com.priralin.dailyconfesson.webhelpers.LikePictureHelper;
import com.priralin.dailyconfesson.webhelpers.SetImageAsWallpaperHelper;
import com.priralin.dailyconfesson.webhelpers.ShareImageHelper;
import com.priralin.dailyconfesson.webhelpers.UnlikePictureHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The activity is the click listener for all eight toolbar buttons, and onClick dispatches on the
 * view id.
 */
public class ImagePagerActivity extends AppCompatActivity implements OnClickListener {
    
    /**
     * Created only when the picture list is non-empty, so it stays null when there is nothing to
     * show.
     */
    private ImagePagerAdapter mImagePagerAdapter;
    private ImagePagerPageChangeListener mPageChangeListener;
    private ViewPager mImagesPager;
    private LinearLayout mBottomLayout;
    private RelativeLayout mPagerScrollContainer;
    private LinearLayout mLandscapeScrollContainer;
    private LinearLayout mRightBlockContainer;
    private ImageButton mSaveImageBtn;
    private ImageButton mLikeImageBtn;
    private ImageButton mMenuBtn;
    private ImageButton mShareImageBtn;
    private ImageButton mSetAsWallpaperBtn;
    private ImageButton mArchivesBtn;
    private ImageButton mRegisterBtn;
    private ImageButton mSettingsBtn;
    private TextView mLikesCountTV;
    private ImageView mLikesCountImage;

    private ProgressDialog mProgressDialog;
    
    /**
     * The start page comes from the launching intent and is -1 when the extra is absent. It is
     * read only at startup; after that every action uses the pager's getCurrentItem.
     */
    private int mCurrentPosition;
    /**
     * onCreate replaces this with the list from the application instance. Every action and reply
     * indexes it by the pager's current item and first checks for null or empty.
     */
    private ArrayList<BlessingPicture> mBlessingPics = new ArrayList<BlessingPicture>();
    /**
     * Built in onCreate on the main thread, so handleMessage runs on the UI thread even though the
     * helpers post from their own threads.
     */
    private ImagePagerHandler mRespHandler;
    /**
     * This field and the next are rebuilt by both cancelAMAlarm and registerAMAlarmManger before
     * use.
     */
    private Intent mAMAlarmIntent;
    private PendingIntent mAMPendingIntent;

    /**
     * Lets the handler skip dismissing the progress dialog while the activity is paused; onResume
     * dismisses it instead.
     */
    private boolean isActivityPaused = false;
    /**
     * Receives the banner only after an ad has loaded.
     */
    FrameLayout layoutAdView;
    /**
     * Recomputed on each storage-related click, because the permission can change while the screen
     * is open.
     */
    boolean hasPermission;
    /**
     * Holds the last permission fragment shown, so onRequestPermissionsResult can pass results on
     * to it.
     */
    PermissionFragment permissionFragment;
    /**
     * Notification time being edited in the settings dialog. It is shared by the dialog and the
     * time picker callback, seeded from preferences each time the dialog opens, and saved only on
     * OK.
     */
    int hour, minute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no connection the activity closes before inflating its layout; the return keeps the
        // rest of onCreate from touching views that were never created.
        if(Device.isOnline() == false) {
            Toast.makeText(this, getString(R.string.text_no_connection), 
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        setContentView(R.layout.image_pager_activity);

        layoutAdView = findViewById(R.id.ad_container);

        mImagesPager = (ViewPager) findViewById(R.id.images_pager);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_container);
        mRightBlockContainer = (LinearLayout) findViewById(R.id.right_block);
        mPagerScrollContainer = (RelativeLayout) findViewById(R.id.pager_scroll_container);
        mLandscapeScrollContainer = (LinearLayout) findViewById(R.id.landscape_pager_scroll_container);
        mSaveImageBtn = (ImageButton) findViewById(R.id.save_btn);
        mLikeImageBtn = (ImageButton) findViewById(R.id.like_btn);
        mSetAsWallpaperBtn = (ImageButton) findViewById(R.id.wallpaper_btn);
        mShareImageBtn = (ImageButton) findViewById(R.id.share_btn);
        mMenuBtn = (ImageButton) findViewById(R.id.menu_btn);
        mArchivesBtn = (ImageButton) findViewById(R.id.archive_btn);
        mRegisterBtn = (ImageButton) findViewById(R.id.register_btn);
        mSettingsBtn = (ImageButton) findViewById(R.id.settings_btn);
        mLikesCountImage = (ImageView) findViewById(R.id.likes_count_image);
        mLikesCountTV = (TextView) findViewById(R.id.image_likes_count);
        
        mSaveImageBtn.setOnClickListener(this);
        mLikeImageBtn.setOnClickListener(this);
        mSetAsWallpaperBtn.setOnClickListener(this);
        mShareImageBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mArchivesBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        
        // This value and the list must be set before prepareViewPager, which reads both.
        mCurrentPosition = getIntent().getIntExtra("image_position_extra", -1);
        mBlessingPics = DailyVersesApplication.getInstance().getBlessingPictures();
        // Must exist before any click, since every helper started later gets this handler to reply
        // to.
        mRespHandler = new ImagePagerHandler();
        
        prepareViewPager();

        initAdMob();

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ImagePagerActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);
            }
        });
        // Checks only the first entry of Utility.READ_WRITE_PERMISSION. At startup the grant
        // callback does nothing, so each later action checks the permission again on click.
        hasPermission = ContextCompat.checkSelfPermission(this, Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
        if(!hasPermission) {
            permissionFragment = new PermissionFragment(new PermissionListener() {
                @Override
                public void onPermissionGrant() {

                }

                @Override
                public void onPermissionDeny() {
                    Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                }
            });

            permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
        }


    }

    /**
     * Converts the screen width from pixels to dp for an adaptive banner; for example, 1080 pixels
     * at density 2.75 gives 392.7, which the cast truncates to 392.
     */
    private static AdSize getAdSize(Activity activity) {
        // Determine the screen dimensions.
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Builds the banner in code and starts loading it. The view's tag records whether the last
     * load succeeded, and the banner joins the container only in onAdLoaded.
     */
    private void initAdMob(){
        final AdView mAdView = new AdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.admob_banner_ads_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdSize(getAdSize(this));
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                mAdView.setTag(false);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setTag(true);
                // Clears any earlier banner, so repeated load callbacks leave a single child in
                // the container.
                if(layoutAdView != null && layoutAdView.getChildCount() > 0){
                    layoutAdView.removeAllViews();
                }
                layoutAdView.addView(mAdView);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Keeps only the low 16 bits of the request code; for example, 0x10005 becomes 5 before it
        // is passed on.
        int readCode = requestCode & 0xffff;
        super.onRequestPermissionsResult(readCode, permissions, grantResults);
        // The permission fragment's own request result arrives here, so it is forwarded for the
        // fragment's grant or deny callback to run.
        if(permissionFragment != null)
            permissionFragment.onRequestPermissionsResult(readCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityPaused = false;
        
        // dismiss the progress dialog if visible, since this activity becomes visible again
        // that means the operation performed in other activity is completed
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        // Connectivity is checked again on every resume, so a connection lost while the user was
        // away closes the screen.
        if(Device.isOnline() == false) {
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
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        
        case R.id.menu_btn :
            showRightBlock();
            break;
            
        case R.id.archive_btn :
            showArchives();
            break;
            
        case R.id.wallpaper_btn :
            // With the permission granted, the action runs at once; without it, the action is
            // deferred to the fragment's grant callback. The share and save branches below follow
            // the same pattern.
            hasPermission = ContextCompat.checkSelfPermission(this, Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
            if(!hasPermission) {
                permissionFragment = new PermissionFragment(new PermissionListener() {
                    @Override
                    public void onPermissionGrant() {
                        showSetWallpaperDialog();
                    }

                    @Override
                    public void onPermissionDeny() {
                        Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                    }
                });

                permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
            } else
                showSetWallpaperDialog();
            break;
            
        case R.id.like_btn :
            // Liking needs a logged-in user. Without one, the sign-up or login dialog opens; with
            // one, the server is first asked whether this user already liked the picture, and that
            // reply decides between like and unlike.
            if(!DatabaseHelper.getInstance().hasCurrentUser())
                showSignUpOrLoginDialog();
            else{
                checkUserLikedPicture();
            }
            
            break;
            
        case R.id.share_btn :
            hasPermission = ContextCompat.checkSelfPermission(this, Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
            if(!hasPermission) {
                permissionFragment = new PermissionFragment(new PermissionListener() {
                    @Override
                    public void onPermissionGrant() {
                        shareImage();
                    }

                    @Override
                    public void onPermissionDeny() {
                        Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                    }
                });

                permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
            } else
                shareImage();
          
            break;
            
        case R.id.save_btn :
            hasPermission = ContextCompat.checkSelfPermission(this, Utility.READ_WRITE_PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
            if(!hasPermission) {
                permissionFragment = new PermissionFragment(new PermissionListener() {
                    @Override
                    public void onPermissionGrant() {
                        saveImageOnDevice();
                    }

                    @Override
                    public void onPermissionDeny() {
                        Toast.makeText(ImagePagerActivity.this, getResources().getString(R.string.permission_deny_msg), Toast.LENGTH_LONG).show();
                    }
                });

                permissionFragment.show(getSupportFragmentManager(), "frag_Permission");
            } else
                saveImageOnDevice();
            break;
            
        case R.id.register_btn :
            // A logged-in user goes straight to SignupActivity with layout value 3; otherwise the
            // dialog offers values 1 and 2.
            if(!DatabaseHelper.getInstance().hasCurrentUser())
                showSignUpOrLoginDialog();
            else
                startSignupActivity(3);
            break;
            
        case R.id.settings_btn :

            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // On Android 12 and later, exact alarms need the user's permission. Without it, this
            // opens the permission dialog from Utility instead of the settings dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmMgr.canScheduleExactAlarms()) {
                    showSettingsDialog();
                } else {
                    Utility.openDialogForPermissionNotification(this);
                }
            } else {
                showSettingsDialog();
            }
            break;
        }   
        
    }
    
    /**
     * Sets adapter for the view pager and adds an OnPageChangeListener
     */
    private void prepareViewPager() {
        // An empty or null list leaves the pager with no adapter and no page listener.
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;

        mImagePagerAdapter = new ImagePagerAdapter(this, mBlessingPics);
        mImagesPager.setAdapter(mImagePagerAdapter);
        mImagesPager.setCurrentItem(mCurrentPosition);
        
        mPageChangeListener = new ImagePagerPageChangeListener();
        mImagesPager.setOnPageChangeListener(mPageChangeListener);
        // Any exception here, such as an index outside the list when the start position is -1, is
        // swallowed and skips both the likes display and the height adjustment.
        try{
            setLikesForPicture(mBlessingPics.get(mCurrentPosition));
            setImagePagerHeight();
        }catch (Exception e){

        }

    }
    
    /**
     * A count of zero hides both the likes icon and the number; any other count shows both, with
     * the number as text, for example 12 shown as "12".
     */
    private void setLikesForPicture(BlessingPicture pic){
        if(pic.getLikesCount() == 0) {
            mLikesCountImage.setVisibility(View.GONE);
            mLikesCountTV.setVisibility(View.GONE);
        } else {
            mLikesCountImage.setVisibility(View.VISIBLE);
            mLikesCountTV.setVisibility(View.VISIBLE);
            mLikesCountTV.setText(String.valueOf(pic.getLikesCount()));
        }
    }
    
    /**
     * OnPageChangeListener that shows the likes count of the selected page
     *
     */
    private class ImagePagerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Redraws the likes display from the in-memory picture object of the newly selected
            // page; nothing is fetched from the server.
            if(mBlessingPics == null || mBlessingPics.size() == 0)
                return;

            BlessingPicture pic = mBlessingPics.get(position);
            setLikesForPicture(pic);
        }
    }
    
    // sets the pager height to the height of its scroll container (portrait only)
    private void setImagePagerHeight() {
        // In landscape the pager keeps the height set in its layout.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return;

        // Waits for layout, because before the first measure the container reports a height of 0.
        mPagerScrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                            // The listener removes itself on its first call, so the height is
                            // copied once and setting new layout params cannot start another
                            // round.
                            mPagerScrollContainer
                                    .getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        
                        int height = mPagerScrollContainer.getHeight();
                        // The cast requires the pager's parent to be a RelativeLayout.
                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams)mImagesPager.getLayoutParams();
                        layoutParams.height = height;
                        mImagesPager.setLayoutParams(layoutParams);
                    }
                });
    }
    
    /**
     * Shows right block containing menu buttons
     */
    private void showRightBlock() {
        // Toggles the menu block: GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE.
        if(mRightBlockContainer.getVisibility() == View.GONE)
            mRightBlockContainer.setVisibility(View.VISIBLE);
        else
            mRightBlockContainer.setVisibility(View.GONE);
    }

    /**
     * This overload only forwards to super; all the setup is in the one-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Shows an activity displaying the archives
     */
    private void showArchives() {
        Intent intent = new Intent(this, ArchiveActivity.class);
        startActivity(intent);
    }
    
    /**
     * Shows set/save wallpaper dialog
     */
    private void showSetWallpaperDialog() {
       
        // Setting the wallpaper takes two dialogs: a yes/no confirmation, then a list built from
        // Constants.options whose tapped index becomes the wallpaper mode.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.set_wallpaper_dialog);
        
        Button yesBtn = (Button) dialog.findViewById(R.id.set_wallpaper_yes_btn);
        Button noBtn = (Button) dialog.findViewById(R.id.set_wallpaper_no_btn);
        
        yesBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                AlertDialog.Builder m_alertDialog = new AlertDialog.Builder(ImagePagerActivity.this);
                m_alertDialog.setTitle("Choose from below");
                m_alertDialog.setItems(Constants.options,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // which is the position of the tapped item in Constants.options
                                // and is passed on unchanged as selectedMode.
                                setImageAsWallpaper(which);
                            }
                        });
                m_alertDialog.create().show();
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
    
    /**
     * Shows signup or login layout
     * @param whichLayout which layout SignupActivity should show
     */
    private void startSignupActivity(int whichLayout) {
        // This screen passes 1 from the register button, 2 from the login button and 3 when a user
        // is already logged in.
        Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("what_layout_extra", whichLayout);
        startActivity(intent);
    }
    
    /**
     * Performs the like operation
     */
    private void likePicture() {
        // Started only from the handler's reply 31. It shows no dialog of its own, and the dialog
        // from checkUserLikedPicture closes at the end of that same handleMessage, so the like
        // request runs without one.
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;

        // The picture is the one current when the click happens. The reply carries it back, so its
        // count changes even after a swipe to another page.
        int currentItem = mImagesPager.getCurrentItem();
        BlessingPicture blessingPic = mBlessingPics.get(currentItem);
        
        LikePictureHelper likePicHelper = new LikePictureHelper(
                blessingPic, DatabaseHelper.getInstance().getCurrentUser(), mRespHandler);
        new Thread(likePicHelper).start();
    }
    
    /**
     * Checks whether currently logged in user has liked this
     * picture before.
     */
    private void checkUserLikedPicture() {
        
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;

        // The dialog opens before the thread starts and closes at the end of whichever reply the
        // handler receives.
        prepareAndShowProgressDialog();

        // The picture is fixed when the click happens, so swiping during the request does not
        // change which picture is looked up.
        GetLikeHelper getLikeHelper = new GetLikeHelper(
                mBlessingPics.get(mImagesPager.getCurrentItem()),
                DatabaseHelper.getInstance().getCurrentUser(),
                mRespHandler);
        
        new Thread(getLikeHelper).start();
                
    }
    
    /**
     * Performs the unlike operation for the currently logged in user
     */
    private void unlikePicture() {
        // Started only from the handler's reply 30, and, like likePicture, it shows no progress
        // dialog.
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;
        
        UnlikePictureHelper unlikePicHelper = new UnlikePictureHelper(
                mBlessingPics.get(mImagesPager.getCurrentItem()),
                DatabaseHelper.getInstance().getCurrentUser(),
                mRespHandler);
        
        new Thread(unlikePicHelper).start();

    }
    
    /**
     * Saves or downloads the pic to the device
     */
    private void saveImageOnDevice() {
        // The helper receives the short name and the URL; its success reply carries the saved
        // path, which the handler appends to the toast.
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;

        prepareAndShowProgressDialog();
        int currentItem = mImagesPager.getCurrentItem();
        BlessingPicture pic = mBlessingPics.get(currentItem);
        
        DownloadImageHelper downloadImgHelper = new DownloadImageHelper(
                pic.getShortName(), pic.getUrl(), mRespHandler);
        new Thread(downloadImgHelper).start();
    }
    
    /**
     * Shares or sends the pic to other users
     */
    private void shareImage() {
        // Unlike the other helpers, this one also gets the activity as a context. The dialog it
        // leaves open is closed either by the handler or by onResume when the user comes back.
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;
        prepareAndShowProgressDialog();
        int currentItem = mImagesPager.getCurrentItem();
        BlessingPicture pic = mBlessingPics.get(currentItem);
        Log.i("error", pic.getUrl()+"");
        ShareImageHelper shareHelper =
            new ShareImageHelper(this, pic.getShortName(), pic.getUrl(), mRespHandler);
        new Thread(shareHelper).start();
    }
    
    /**
     * Sets the current displayed picture as wallpaper
     */
    private void setImageAsWallpaper(int selectedMode) {
        // selectedMode is the index chosen in the wallpaper options list.
        if(mBlessingPics == null || mBlessingPics.size() == 0)
            return;

        prepareAndShowProgressDialog();
        int currentItem = mImagesPager.getCurrentItem();
        BlessingPicture pic = mBlessingPics.get(currentItem);
        
        SetImageAsWallpaperHelper setWallpaperHelper = 
                new SetImageAsWallpaperHelper(pic.getShortName(), 
                        pic.getUrl(), mRespHandler, selectedMode);
        
        new Thread(setWallpaperHelper).start();
        
        
    }

    /**
     * Handler to handle responses coming from the web helper threads.
     *
     */
    private class ImagePagerHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            
            switch(msg.what) {
            
            // msg.obj must be the BlessingPicture the unlike request was made for, or the cast
            // fails.
            case 28:
            {
                // the like was removed, decrease the displayed count
                
                if(mBlessingPics == null || mBlessingPics.size() == 0)
                    return;

                // The count of the unliked picture, carried by the reply, changes locally only after
                // the server reply arrives, then the likes display of the current page is refreshed.
                BlessingPicture pic = (BlessingPicture) msg.obj;
                pic.unlike();
                
                // If the user swiped from page 2 to page 3 before the reply arrived, page 2's
                // count drops while page 3's display is redrawn unchanged.
                setLikesForPicture(mBlessingPics.get(mImagesPager.getCurrentItem()));
                break;
            }
                
            case 8:
            {
                // the like was added, increase the displayed count
                if(mBlessingPics == null || mBlessingPics.size() == 0)
                    return;

                int currentItem = mImagesPager.getCurrentItem();
                // The reply carries the liked picture, which may no longer be the current page.
                BlessingPicture blessingPic = (BlessingPicture) msg.obj;
                blessingPic.addLike();
                
                setLikesForPicture(mBlessingPics.get(currentItem));
                
                // After a like, sends a broadcast with this action string to any receiver
                // registered for it.
                Intent intent = new Intent("com.howtopraythescriptures.dailyverses.SHOW_BOTTOM_BUTTONS_ACTION");
                sendBroadcast(intent);
                
                break;
            }
                
            case 31:
            {
                // the user has not liked this picture before,
                // this click is being performed to like the picture
                likePicture();
                break;
            }
            
            case 30:
                // the user has already liked the picture,
                // this click is being performed to remove (unlike) the picture
                unlikePicture();
                break;
            
            case 9:
            {
                Toast.makeText(getApplicationContext(), 
                        getString(R.string.text_like_error), Toast.LENGTH_SHORT).show();
                break;
            }
            
            case 6:
            {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.text_error_comment),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            
            case 13:
            {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.text_image_saved_error),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            
            case 12:
            {
                // This reply carries the saved file path as a String, placed directly after the
                // success text with no separator.
                String imagePath = (String) msg.obj;
                Toast.makeText(getApplicationContext(),
                        getString(R.string.text_image_saved_success) + imagePath,
                        Toast.LENGTH_LONG).show();
                break;
            }

            case 15:
            {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.text_set_wallpaper_success),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            
            case 14:
            {
                Log.i("error", "ffff");
                Toast.makeText(getApplicationContext(), 
                        getString(R.string.text_set_wallpaper_error),
                        Toast.LENGTH_SHORT).show();
                break;
            }
                
            }
                
            // Closes the dialog only while the activity is in the foreground; if it is paused,
            // onResume closes the dialog on return.
            if(mProgressDialog != null && mProgressDialog.isShowing())
                if(isActivityPaused == false)
                    mProgressDialog.dismiss();
        
        }
    }

    /**
     * Builds the same PendingIntent as registerAMAlarmManger (same receiver class, request code
     * 0), so cancel matches the registered alarm. The cancelled flag is written synchronously with
     * commit.
     */
    private void cancelAMAlarm() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(mAMPendingIntent);

        SharedPreferences sp = getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("key_am_alarm_cancelled", true);
        edit.commit();
    }

    /**
     * Reads the saved time, defaulting to 9:00, and schedules the receiver at its next occurrence.
     */
    private void registerAMAlarmManger() {
        mAMAlarmIntent = new Intent(this, DailyAMAlarmReceiver.class);
        mAMPendingIntent = PendingIntent.getBroadcast(this, 0, mAMAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        SharedPreferences sp = this.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        int morningHour = sp.getInt("morning_time", 9);
        int morningMinute = sp.getInt("notification_time_minute", 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // next occurrence of the chosen time, tomorrow if it has already passed today
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, morningHour);
        calendar.set(Calendar.MINUTE, morningMinute);

        // Example: at 10:30 with 9:00 saved, today's 9:00 has already passed, so the alarm moves
        // to 9:00 tomorrow; at 8:00 it stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // On Android 12 and later, setAlarmClock schedules a single exact alarm; earlier versions
        // repeat every day from the first time. Without exact-alarm permission nothing is
        // scheduled, yet the flags below are still written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmMgr.canScheduleExactAlarms()) {
                alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), mAMPendingIntent), mAMPendingIntent);
            } else {
                Utility.openDialogForPermissionNotification(ImagePagerActivity.this);
            }
        } else {
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAMPendingIntent);
        }

        // Marks the alarm as set and not cancelled, undoing the flag cancelAMAlarm wrote just
        // before.
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("need_to_set_am_alarm_manager", false);
        edit.putBoolean("key_am_alarm_cancelled", false);
        edit.apply();
    }
    
    /**
     * Shows a dialog that offers options for either
     * signing up or logging in.
     */
    private void showSignUpOrLoginDialog() {
        
        // Its two buttons close the dialog and open SignupActivity with layout value 1 or 2.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_login_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.yellow_light)));
        
        Button regUserBtn = (Button) dialog.findViewById(R.id.reg_user_btn);
        Button loginUserBtn = (Button) dialog.findViewById(R.id.login_user_btn);
        
        regUserBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(1);
            }
        });
        loginUserBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startSignupActivity(2);
            }
        });
        
        dialog.show();
    }
    
    /**
     * Shows dialog for setting notification times
     */
    private void showSettingsDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.settings_dialog);
        dialog.setTitle(getString(R.string.text_settings));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.yellow_dark)));

        // set saved text for the select notification time
        SharedPreferences sp = this.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        int savedHour = sp.getInt("morning_time", 9);
        int savedMinute = sp.getInt("notification_time_minute", 0);

        TextView txtTimerSelected = dialog.findViewById(R.id.txtTimerSelected);
        ImageView timerImage = dialog.findViewById(R.id.imgtimer);

        // The picker starts from the saved time. Edits change only these fields until OK; Cancel
        // discards them.
        hour = savedHour;
        minute = savedMinute;

        // The minute is not zero-padded, so 9 hours and 5 minutes shows as "9:5".
        txtTimerSelected.setText(getResources().getString(R.string.text_am_notification) + " - " + hour + ":" + minute);

        timerImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(ImagePagerActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        hour = selectedHour;
                        minute = selectedMinute;

                        txtTimerSelected.setText(getResources().getString(R.string.text_am_notification) + " - " + hour + ":" + minute);
                    }
                }, hour, minute, false);

                mTimePicker.show();
            }
        });


        
        Button okSettingsBtn = (Button) dialog.findViewById(R.id.settings_ok_btn);
        Button cancelSettingsBtn = (Button) dialog.findViewById(R.id.settings_cancel_btn);

        okSettingsBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // cancel any AM alarm set earlier
                cancelAMAlarm();

                SharedPreferences sp = ImagePagerActivity.this.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // Saved before registerAMAlarmManger, which reads these same keys back. apply
                    // updates the in-memory preferences at once, so that read sees the new values.
                    edit.putInt("morning_time", hour);
                    edit.putInt("notification_time_minute", minute);
                    edit.apply();

                registerAMAlarmManger();

                dialog.dismiss();
            }
        });

        cancelSettingsBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.show();

        // Sets the dialog to full screen width; this is done after show.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }
    
    /**
     * Each call makes a new non-cancelable dialog and replaces the field, so the handler and
     * onResume only close the most recent one.
     */
    private void prepareAndShowProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
}
