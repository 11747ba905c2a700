/*
 * Models one blessing picture with its comments and likes, and can be copied as Serializable or
 * Parcelable. Comments are kept newest first by comparing their create-time strings. updateItself
 * starts a background thread running UpdateBlessingPictureHelper for this picture's show date and
 * time. Its result comes back to BlessingResponseHandler, which either replaces the comments and
 * likes and rebuilds one row per comment in the given layout, or empties that layout on failure.
 * The inflater and layout are transient and are not parcelled.
 */
package com.priralin.dailyconfesson.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.webhelpers.UpdateBlessingPictureHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlessingPicture implements Serializable,Parcelable {
    private String mId;
    private String mShortName;
    private String mUrl;
    private String mThumbnail;
    private String mShowDate;
    private String mShowTime;

    /**
     * Every method here that changes mLikes keeps this equal to mLikes.size().
     */
    private int mLikesCount;
    private ArrayList<Comment> mComments;
    private ArrayList<Like> mLikes;

    /**
     * updateItself sets these and the response handler reads them, so they must be set before the
     * fetch thread starts.
     */
    private transient LayoutInflater mInflater;
    private transient LinearLayout mMainLayout;

    public BlessingPicture(String id, String shortName, String url, String showDate, String showTime, ArrayList<Comment> comments, ArrayList<Like> likes) {
        mId = id;
        mShortName = shortName;
        mUrl = url;
	    // Derived rather than passed in: Constants.PICS_URL, the prefix "thumb_" and the short
	    // name, run through Device.getCorrectURL.
	    mThumbnail = Device.getCorrectURL(Constants.PICS_URL + "thumb_" + mShortName);
        mShowDate = showDate;
        mShowTime = showTime;
        mComments = comments;
        mLikes = likes;
        // A null likes list throws NullPointerException here, and the sort below needs a non-null
        // comments list as well.
        mLikesCount = mLikes.size();
        // Sorts the caller's list in place, because that same list object is the one stored.
        Collections.sort(mComments,new CustomComparator());
    }

    /**
     * Applies the constructor's sort; afterwards the stored list and the caller's list are one
     * object.
     */
    public void setNewCommentsList(ArrayList<Comment> comments) {
        mComments = comments;
        Collections.sort(comments,new CustomComparator());
    }

    public void addLike() {
        // Appends a Like with an empty id and raises the count to match the new list size.
        mLikes.add(new Like(""));
        mLikesCount++;
    }

    /**
     * Requires at least one like in the list, because remove(0) throws IndexOutOfBoundsException
     * on an empty list.
     */
    public void unlike() {
        mLikesCount--;
        mLikes.remove(0);
    }

    /**
     * Orders comments by descending createTime string, because the arguments are swapped. For
     * example, "10:05" sorts before "09:30". The result is newest first only when the strings sort
     * lexically in time order, and a null createTime throws NullPointerException.
     */
    public class CustomComparator implements Comparator<Comment> {
        @Override
        public int compare(Comment o1, Comment o2) {
            return o2.getCreateTime().compareTo(o1.getCreateTime());
        }
    }

    /**
     * Takes the comments and likes from the freshly fetched picture, recounts the likes, and
     * rebuilds the layout with one row per comment in the fetched list's order.
     */
    private void onSuccess(BlessingPicture blessingPicture) {
        mComments = blessingPicture.getComments();
        mLikes = blessingPicture.getLikes();
        mLikesCount = mLikes.size();

        // Old rows are removed first so that a repeated update does not stack duplicate rows.
        mMainLayout.removeAllViews();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        for(Comment comment : mComments) {
            // Inflated without a parent, so the row keeps the layout params that are set on it
            // below.
            View vi = mInflater.inflate(R.layout.comment_item, null,false);

            TextView commentTv = (TextView) vi.findViewById(R.id.comment_tv);
            TextView usernameTv = (TextView) vi.findViewById(R.id.username_tv);
            TextView dateTv = (TextView) vi.findViewById(R.id.date_tv);

            ImageView userAvatar = (ImageView) vi.findViewById(R.id.user_avatar_im_view);

            commentTv.setText(comment.getContent());
            usernameTv.setText(comment.getCommentUser().getUsername());
            dateTv.setText(comment.getCreateTime());

            // Each avatar loads with the same options as a full picture; the listener's callbacks
            // do nothing.
            ImageLoader.getInstance().displayImage(comment.getCommentUser().getAvatarUrl(), userAvatar, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, five above and five below each row.
            params.setMargins(0, 5, 0, 5);

            vi.setLayoutParams(params);

            mMainLayout.addView(vi);
        }
    }

    private void onError() {
        mMainLayout.removeAllViews();
    }

    /**
     * Runs on the looper of the thread that called updateItself. On what 24 the fetched
     * BlessingPicture arrives in obj, what 25 means failure, and other codes are ignored.
     */
    private class BlessingResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 24:
                    BlessingPicture blessingPicture = (BlessingPicture) msg.obj;
                    onSuccess(blessingPicture);
                    break;
                case 25:
                    onError();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must be called on a thread that has a Looper, because the handler created here binds to the
     * calling thread's looper and the no-argument Handler constructor throws on a thread without
     * one.
     */
    public void updateItself(LayoutInflater layoutInflater, LinearLayout mainLayout) {
        mInflater = layoutInflater;
        mMainLayout = mainLayout;

        BlessingResponseHandler respHandler = new BlessingResponseHandler();

        UpdateBlessingPictureHelper updateBlessingPictureHelper = new UpdateBlessingPictureHelper(mShowDate, mShowTime, respHandler);

        // The fetch runs off the calling thread, and its result returns through the handler, so
        // the view changes happen on the handler's thread.
        Thread th = new Thread(updateBlessingPictureHelper);
        th.start();
    }

    public static final Parcelable.Creator<BlessingPicture> CREATOR = new Parcelable.Creator<BlessingPicture>() {
        public BlessingPicture createFromParcel(Parcel in) {
            return new BlessingPicture(in);
        }

        public BlessingPicture[] newArray(int size) {
            return new BlessingPicture[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in exactly the order the Parcel constructor reads them; the like count is
     * not written and is recomputed from the likes on read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mShortName);
        dest.writeString(mUrl);
        dest.writeString(mThumbnail);
        dest.writeString(mShowDate);
        dest.writeString(mShowTime);
        dest.writeTypedList(mComments);
        dest.writeTypedList(mLikes);
    }

    private BlessingPicture(Parcel in) {
        mId = in.readString();
        mShortName = in.readString();
        mUrl = in.readString();
        mThumbnail = in.readString();
        mShowDate = in.readString();
        mShowTime = in.readString();

        // Both lists are created first, because readTypedList fills an existing list.
        mComments  = new ArrayList<>();
        mLikes = new ArrayList<>();

        in.readTypedList(mComments, Comment.CREATOR);
        in.readTypedList(mLikes, Like.CREATOR);

        mLikesCount = mLikes.size();
    }

    public ArrayList<Comment> getComments() {
        return mComments;
    }

    public String getId() {
        return mId;
    }

    public ArrayList<Like> getLikes() {
        return mLikes;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public String getShortName() {
        return mShortName;
    }

    public String getShowDate() {
        return mShowDate;
    }

    public String getShowTime() {
        return mShowTime;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public String getUrl() {
        return mUrl;
    }
}
