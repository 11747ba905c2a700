package com.priralin.dailyconfesson.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priralin.dailyconfesson.DailyVersesApplication;

/**
 * Network state and URL clean-up. The application context must be set before isOnline is called.
 */
public class Device {

    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DailyVersesApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Encodes the spaces a file name may hold, e.g. "my pic.png" gives "my%20pic.png".
     */
    public static String getCorrectURL(String url) {
        return url.replace(" ", "%20");
    }
}
