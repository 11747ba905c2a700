/*
 * Holds one comment's text, its create-time string, a status string and the user who wrote it, and
 * can travel as Serializable or Parcelable. The parcel carries the user as a nested Parcelable.
 */
package com.priralin.dailyconfesson.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Comment implements Serializable,Parcelable {
    private String mContent;
    private String mCreateTime;
    private String mStatus;
    private CommentUser mCommentUser;

    public Comment(String content, String createTime, String status, CommentUser commentUser) {
        mContent = content;
        mCreateTime = createTime;
        mStatus = status;
        mCommentUser = commentUser;
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them; changing one side without the
        // other shifts every field after the change.
        dest.writeString(mContent);
        dest.writeString(mCreateTime);
        dest.writeString(mStatus);
        dest.writeParcelable(mCommentUser, flags);
    }

    private Comment(Parcel in) {
        mContent = in.readString();
        mCreateTime = in.readString();
        mStatus = in.readString();
        // The class loader lets the nested CommentUser be resolved by its class when it is
        // unparcelled.
        mCommentUser = in.readParcelable(CommentUser.class.getClassLoader());
    }

    public CommentUser getCommentUser() {
        return mCommentUser;
    }

    public String getContent() {
        return mContent;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public String getStatus() {
        return mStatus;
    }
}
