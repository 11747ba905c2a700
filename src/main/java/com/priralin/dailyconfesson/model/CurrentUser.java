package com.priralin.dailyconfesson.model;

/**
 * The logged-in user as DatabaseHelper stores it.
 */
public class CurrentUser {
    private int mId;
    private String mUsername;
    private String mEmail;

    public CurrentUser(int id, String username, String email) {
        mId = id;
        mUsername = username;
        mEmail = email;
    }

    public int getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }
}
