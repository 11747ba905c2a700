package com.priralin.dailyconfesson.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.priralin.dailyconfesson.NotificationPermissionActivity;

/**
 * Runtime permissions the app asks for. DailyVersesApplication picks READ_WRITE_PERMISSION for
 * the running Android version.
 */
public class Utility {
    public static String[] READ_WRITE_PERMISSION;

    // Index 0 reads the pictures, index 2 posts the reminder notification.
    public static final String[] READ_WRITE_PERMISSION_13 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.SET_WALLPAPER,
            Manifest.permission.POST_NOTIFICATIONS
    };

    public static final String[] READ_WRITE_PERMISSION_BELOW_13 = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Exact alarms need the user's grant from Android 12 on: NotificationPermissionActivity
     * explains it and opens the system page.
     */
    public static void openDialogForPermissionNotification(Context context) {
        context.startActivity(new Intent(context, NotificationPermissionActivity.class));
    }
}
