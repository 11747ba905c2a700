/*
 * Represents one like by an id string; BlessingPicture keeps a list of these and counts them, and
 * this single field is the whole parcel.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Like implements Serializable,Parcelable {
    private String mId;

    /**
     * BlessingPicture.addLike passes an empty id for likes it adds locally.
     */
    public Like(String id) {
        mId = id;
    }

    public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
        public Like createFromParcel(Parcel in) {
            return new Like(in);
        }

        public Like[] newArray(int size) {
            return new Like[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
    }

    private Like(Parcel in) {
        mId = in.readString();
    }

    public String getId() {
        return mId;
    }
}
