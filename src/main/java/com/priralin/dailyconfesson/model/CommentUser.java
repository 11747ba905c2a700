/*
 * Holds a comment author's username and avatar URL; it is carried inside Comment parcels and read
 * by BlessingPicture when it fills comment rows.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CommentUser implements Serializable,Parcelable {
    private String mUsername;
    private String mAvatarUrl;

    public CommentUser(String username, String avatarUrl) {
        mUsername = username;
        mAvatarUrl = avatarUrl;
    }

    /**
     * Used when Comment reads its nested author back from a parcel.
     */
    public static final Parcelable.Creator<CommentUser> CREATOR = new Parcelable.Creator<CommentUser>() {
        public CommentUser createFromParcel(Parcel in) {
            return new CommentUser(in);
        }

        public CommentUser[] newArray(int size) {
            return new CommentUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The username is written before the avatar URL, and the Parcel constructor reads them in
        // that same order.
        dest.writeString(mUsername);
        dest.writeString(mAvatarUrl);
    }

    private CommentUser(Parcel in) {
        mUsername = in.readString();
        mAvatarUrl = in.readString();
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getUsername() {
        return mUsername;
    }
}
