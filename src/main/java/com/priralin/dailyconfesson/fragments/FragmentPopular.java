/*
 * Fetches every liked picture, passing no user id, on a background thread while a progress bar
 * shows, then lays them out in a two-span RecyclerView grid where some positions fill a whole row.
 * PopularResponseHandler gets the result, hides the progress bar and builds the adapter, which
 * reports taps back through onItemClick. A tap shows a loaded interstitial after saving the
 * position in shared preferences, or opens ImagePagerActivity directly; both paths mark the intent
 * as coming from this tab. A like-picture broadcast, received between onResume and onPause, starts
 * a new fetch. Unlike the favourites tab, resuming alone does not fetch.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.ImagePagerActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.adapters.ImageAdapter;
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

public class FragmentPopular extends Fragment implements ImageAdapter.OnItemClicked{
    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Made visible when a fetch starts and hidden when the handler receives either result code.
     */
    private ProgressBar mPopularLoading;
    private int mPage;
    /**
     * Null until the handler's first message; a failure message sets it to an empty list. The
     * adapter and the pager both receive this same list.
     */
    private ArrayList<BlessingPicture> mBlessingPics;
    private RecyclerView mPopularImagesGrid;
    private ImageAdapter mAdapter;
    /**
     * Created in onCreateView, so its messages are handled on that thread's looper, where the
     * views can be changed.
     */
    private PopularResponseHandler mRespHandler;
    /**
     * Non-null only from a successful load until the ad is dismissed or fails to show. onItemClick
     * uses it to decide whether to show the ad first.
     */
    private InterstitialAd mInterstitialAd;
    private LikePictureReceiver mLikePictureReceiver;
    private IntentFilter mIntentFilter;

    public static FragmentPopular newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentPopular fragment = new FragmentPopular();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws unless the fragment was created through newInstance, which sets the arguments.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_popular, container, false);
        // The interstitial loads only after asynchronous initialization completes. Taps made
        // before then open the pager without an ad.
        MobileAds.initialize(requireActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadInterstitialAds();
            }
        });
        mPopularLoading = (ProgressBar) v.findViewById(R.id.popular_loading);
        mPopularImagesGrid = (RecyclerView) v.findViewById(R.id.popular_images_grid);
        mRespHandler = new PopularResponseHandler();
        // This is the only fetch during view creation; later fetches come only from the
        // like-picture receiver.
        getLikedPics();
        mLikePictureReceiver = new LikePictureReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the export-flag argument to registerReceiver; older versions take only
            // the receiver and filter.
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(mLikePictureReceiver, mIntentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws.
        requireActivity().unregisterReceiver(mLikePictureReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The null check covers a hint that arrives before the fragment is attached, when
        // requireActivity would throw.
        if (isVisibleToUser && getActivity() != null) {
            Intent intent = new Intent("com.howtopraythescriptures.dailyverses.HIDE_BOTTOM_BUTTONS_ACTION");
            requireActivity().sendBroadcast(intent);
        }
    }

    /**
     * Shows the progress bar and starts one thread per call. Offline, nothing changes and the bar
     * keeps its current visibility.
     */
    private void getLikedPics() {
        if (Device.isOnline()) {
            mPopularLoading.setVisibility(View.VISIBLE);
            // Passing an empty id in place of a user id, with no sign-in check here, unlike the
            // favourites tab.
            GetLikedPicturesHelper req = new GetLikedPicturesHelper(mRespHandler, "");
            Thread thread = new Thread(req);
            thread.start();
        }
    }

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
                // Cleared before the pager opens, so this ad is never shown again. Later taps skip
                // ads until a new view triggers another load.
                mInterstitialAd = null;
                // The pager launch is posted to the activity's UI thread. requireActivity throws
                // if the fragment has been detached by the time the callback runs.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
                        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                        // Reads the position saved in onItemClick just before the ad showed, with
                        // 0 as the default.
                        intent.putExtra("image_position_extra", sharedPreferences.getInt("position", 0));
                        intent.putExtra("image_source_extra", "Popular Interstitial");
                        // Both the ad path and the direct path set this extra, so the pager gets
                        // it however it is opened.
                        intent.putExtra("IS_FROM_POPULAR", true);
                        DailyVersesApplication.getInstance().setBlessingPictures(mBlessingPics);
                        requireActivity().startActivity(intent);
                    }
                });
            }
        });
    }

    public void loadInterstitialAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(requireActivity(), getResources().getString(R.string.admob_interstitial_ads_id), adRequest,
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
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.icon).build();

        // mBlessingPics is non-null here because the handler always assigns it before calling
        // prepareGrid.
        Log.i("FRAGMENTPOPULAR", "" + mBlessingPics.size());
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        // With 2 spans, position 2 and every position whose remainder mod 5 is 2 fill a full row.
        // For example, items 0 and 1 share a row, 2 is alone, then 3 and 4, then 5 and 6, then 7
        // alone, and 12 alone after that.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 2) ? 2 : ((position % 5 == 2) ? 2 : 1);
            }
        });

        // Each arriving list gets a new adapter and click hookup, replacing the previous one on
        // the RecyclerView.
        mAdapter = new ImageAdapter(getActivity(), mBlessingPics, options, 1);
        mPopularImagesGrid.setLayoutManager(manager);
        mPopularImagesGrid.setAdapter(mAdapter);
        mAdapter.setOnClick(this);
    }

    @Override
    public void onItemClick(int pos) {
        if (mInterstitialAd != null) {
            // commit stores the position synchronously, before the ad shows and before its
            // dismissal callback reads it back. A tap on item 5 saves 5, and the pager then opens
            // at 5.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).edit();
            editor.putInt("position", pos);
            editor.commit();
            mInterstitialAd.show(getActivity());

        }else{
            // Start image gallery activity
            Intent i = new Intent(getActivity(), ImagePagerActivity.class);
            i.putExtra("image_position_extra", pos);
            i.putExtra("image_source_extra", "Popular Clicked");
            i.putExtra("IS_FROM_POPULAR", true);
            // The list reaches the pager through the application object, not through the intent.
            DailyVersesApplication.getInstance().setBlessingPictures(mBlessingPics);
            startActivity(i);
        }

    }

    public ArrayList<BlessingPicture> getBlessingPics() {
        return mBlessingPics;
    }

    private class PopularResponseHandler extends Handler {
        /**
         * Message 17's obj is cast without a check, so the helper must send an ArrayList of
         * BlessingPicture. Any other code leaves the progress bar visible.
         */
        @Override
        public void handleMessage(Message msg) {

            // 16 signals a failed request, 17 carries the picture list
            if (msg.what == 16) {
                mPopularLoading.setVisibility(View.GONE);
                mBlessingPics = new ArrayList<BlessingPicture>();
                mPopularImagesGrid.setVisibility(View.VISIBLE);
                // A failed request still builds an empty grid, so the adapter is replaced with one
                // that has no items.
                prepareGrid();
            } else if (msg.what == 17) {
                mPopularLoading.setVisibility(View.GONE);
                mBlessingPics = (ArrayList<BlessingPicture>) msg.obj;
                prepareGrid();
                mPopularImagesGrid.setVisibility(View.VISIBLE);
            }
        }
    }

    private class LikePictureReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every delivered broadcast that carries this action shows the progress bar again and
            // starts a new fetch.
            if (intent.getAction().equals("com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION")) {
                getLikedPics();
            }
        }
    }

}
