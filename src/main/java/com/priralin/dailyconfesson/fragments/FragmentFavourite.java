/*
 * Fetches the signed-in user's liked pictures on a background thread and shows them in a GridView.
 * The thread reports through FavouriteResponseHandler, which stores the list and builds a new
 * adapter. A tap either shows a loaded interstitial first or opens ImagePagerActivity at once.
 * Before the ad shows, the tapped position is saved in shared preferences so the ad's dismissal
 * callback can open the pager at that position. A receiver registered between onResume and onPause
 * fetches again when a like-picture broadcast arrives.
 */
package com.priralin.dailyconfesson.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapterFavourite;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.GetLikedPicturesHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class FragmentFavourite extends Fragment {

    /**
     * Bundle key under which newInstance stores the page number that onCreate reads back.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    private int mPage;
    /**
     * Null until the response handler gets its first message; a failure message replaces it with
     * an empty list. The adapter and the pager both receive this same list.
     */
    private ArrayList<BlessingPicture> mBlessingPics;
    private GridView mFavouriteImagesGrid;
    private ImageAdapterFavourite mAdapter;
    /**
     * Created in onCreateView, so handleMessage runs on that thread's looper and can touch the
     * grid.
     */
    private FavouriteResponseHandler mRespHandler;
    /**
     * Non-null only from a successful load until the ad is dismissed or fails to show. The click
     * listener uses it to choose between showing the ad and opening the pager directly.
     */
    private InterstitialAd mInterstitialAd;
    private LikePictureReceiver mLikePictureReceiver;
    private IntentFilter mIntentFilter;

    private AdapterView.OnItemClickListener mGridViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mInterstitialAd != null) {
                // commit writes synchronously, so the position is stored before the ad shows and
                // the dismissal callback reads it back. For example, a tap on item 3 saves 3 and
                // the pager later opens at 3.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).edit();
                editor.putInt("position", position);
                editor.commit();
                mInterstitialAd.show(getActivity());
            } else {
                Intent i = new Intent(getActivity(), ImagePagerActivity.class);
                i.putExtra("image_position_extra", position);
                i.putExtra("image_source_extra", "Favourite Clicked");
                // The picture list reaches the pager through the application object, not through
                // the intent extras.
                DailyVersesApplication.getInstance().setBlessingPictures(mBlessingPics);
                startActivity(i);
            }
        }
    };

    public static FragmentFavourite newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentFavourite fragment = new FragmentFavourite();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only set when the fragment is built through newInstance; otherwise this
        // call throws.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_favourite, container, false);
        // Initialization completes asynchronously, and the ad loads only after it does. Until then
        // mInterstitialAd is null and taps open the pager directly.
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadInterstitialAds();
            }
        });
        mFavouriteImagesGrid = (GridView) v.findViewById(R.id.favourite_images_grid);
        mRespHandler = new FavouriteResponseHandler();
        // onResume also calls getLikedPics, so opening the tab usually starts two fetches. Each
        // fetch sends its own message, and the later one replaces the list and the adapter.
        getLikedPics();
        mLikePictureReceiver = new LikePictureReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before the fragment is attached. The null check keeps
        // requireActivity from throwing in that case.
        if (isVisibleToUser && getActivity() != null) {
            Intent intent = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
            requireActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // API 33 added the export-flag argument; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
        }
        // Fetching again on every resume brings in likes that changed while the fragment was
        // paused.
        getLikedPics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay in matching lifecycle methods.
        requireActivity().unregisterReceiver(mLikePictureReceiver);
    }

    /**
     * Does nothing when offline or when no user is signed in, so the grid keeps its last list or,
     * on a first call, is never built. Each call starts its own thread and is never cancelled.
     */
    private void getLikedPics() {
        if (Device.isOnline()) {
            if (!DatabaseHelper.getInstance().hasCurrentUser()) {
                return;
            }

            String user_id = String.valueOf(DatabaseHelper.getInstance().getCurrentUser().getId());
            GetLikedPicturesHelper req = new GetLikedPicturesHelper(mRespHandler, user_id);
            Thread thread = new Thread(req);
            thread.start();
        }
    }

    /**
     * After the ad closes, or fails to show, the pager opens at the position saved before.
     */
    private void setListener(InterstitialAd interstitialAd) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // An ad that cannot be shown is dropped and the pager opens as after a dismissal.
                onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the field first means the same ad is never shown twice. Later taps go
                // straight to the pager until onCreateView runs again and a new ad loads.
                mInterstitialAd = null;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                // Falls back to 0 when no position has been saved.
                intent.putExtra("image_position_extra", sharedPreferences.getInt("position", 0));
                intent.putExtra("image_source_extra", "Favourite Interstitial");
                DailyVersesApplication.getInstance().setBlessingPictures(mBlessingPics);
                startActivity(intent);
            }
        });
    }

    public void loadInterstitialAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from string resources. The load reports back asynchronously through
        // the callback below.
        InterstitialAd.load(getActivity(), getResources().getString(R.string.admob_interstitial_ads_id), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        setListener(mInterstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    private void prepareGrid() {
        // Images are cached in memory and on disk and rotated by their EXIF data, with the icon
        // shown while each one loads. RGB_565 uses 2 bytes per pixel instead of the 4 of
        // ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).showImageOnLoading(R.drawable.icon).bitmapConfig(Bitmap.Config.RGB_565).build();
        // A new adapter is built for each list that arrives, replacing the previous one on the
        // grid.
        mAdapter = new ImageAdapterFavourite(getActivity(), mBlessingPics, options, 2);
        mFavouriteImagesGrid.setAdapter(mAdapter);
        mFavouriteImagesGrid.setOnItemClickListener(mGridViewClickListener);
    }

    public ArrayList<BlessingPicture> getBlessingPics() {
        return mBlessingPics;
    }

    private class FavouriteResponseHandler extends Handler {
        /**
         * Message codes other than 16 and 17 are ignored. For 17, msg.obj is cast without a check,
         * so the helper must send an ArrayList of BlessingPicture.
         */
        @Override
        public void handleMessage(Message msg) {
            // 16 signals a failed request, 17 carries the picture list
            if (msg.what == 16) {
                mBlessingPics = new ArrayList<BlessingPicture>();
                prepareGrid();
            } else if (msg.what == 17) {
                mBlessingPics = (ArrayList<BlessingPicture>) msg.obj;
                prepareGrid();
            }
        }
    }

    private class LikePictureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any delivered broadcast that carries this action starts a new fetch for the current
            // user.
            if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")) {
                getLikedPics();
            }
        }
    }

}
