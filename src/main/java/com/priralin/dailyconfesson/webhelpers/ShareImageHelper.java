package com.priralin.dailyconfesson.webhelpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.priralin.dailyconfesson.GenericFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runnable that downloads a picture into the cache folder "shared" and opens the system chooser
 * to send it (ACTION_SEND of an image/* content Uri from GenericFileProvider). The chooser is
 * started on the UI thread. It always ends with what 5, after a failure too, so the caller's
 * progress dialog is closed.
 */
public class ShareImageHelper implements Runnable {

    private static final String AUTHORITY = "com.priralin.dailyconfesson.provider";

    private Activity mActivity;
    private Handler mRespHandler;

    private String mShortName;
    private String mUrl;

    public ShareImageHelper(Activity activity, String shortName, String url, Handler respHandler) {
        mActivity = activity;
        mShortName = shortName;
        mUrl = url;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        try {
            byte[] imageBytes = DownloadImageHelper.downloadBytes(mUrl);

            File dir = new File(mActivity.getCacheDir(), "shared");
            if(!dir.isDirectory() && !dir.mkdirs()){
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, mShortName);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(imageBytes);
            } finally {
                out.close();
            }

            Uri uri = GenericFileProvider.getUriForFile(mActivity, AUTHORITY, file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(shareIntent, null);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mActivity.startActivity(chooser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // The handlers only close their dialog on 5, so it is sent whatever happened.
        mRespHandler.sendEmptyMessage(5);
    }
}
