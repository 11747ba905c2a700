package com.priralin.dailyconfesson.webhelpers;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import com.priralin.dailyconfesson.DailyVersesApplication;

import java.io.IOException;

/**
 * Runnable that downloads a picture and sets it as wallpaper on the screen chosen by select, an
 * index into Constants.options: 0 home screen, 1 lock screen, 2 both. It sends 15 when the
 * wallpaper is set and 14 on any failure.
 */
public class SetImageAsWallpaperHelper implements Runnable {

    private Handler mRespHandler;

    private String mShortName;
    private String mUrl;
    private int mSelect;

    public SetImageAsWallpaperHelper(String shortName, String url, Handler respHandler, int select) {
        mShortName = shortName;
        mUrl = url;
        mRespHandler = respHandler;
        mSelect = select;
    }

    @Override
    public void run() {
        try {
            byte[] imageBytes = DownloadImageHelper.downloadBytes(mUrl);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if(bitmap == null){
                throw new IOException("Not an image: " + mShortName);
            }

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(DailyVersesApplication.getContext());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                int flags;
                switch (mSelect) {
                    case 0:
                        flags = WallpaperManager.FLAG_SYSTEM;
                        break;
                    case 1:
                        flags = WallpaperManager.FLAG_LOCK;
                        break;
                    default:
                        flags = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
                        break;
                }
                // A result of 0 means the wallpaper was not set.
                if(wallpaperManager.setBitmap(bitmap, null, true, flags) == 0){
                    throw new IOException("Wallpaper not set");
                }
            }else {
                // Before API 24 there is only the one wallpaper.
                wallpaperManager.setBitmap(bitmap);
            }

            mRespHandler.sendEmptyMessage(15);
        }
        catch(Exception e){
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(14);
        }
    }
}
