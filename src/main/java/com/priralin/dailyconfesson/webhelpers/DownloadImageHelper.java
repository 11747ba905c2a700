package com.priralin.dailyconfesson.webhelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.SaveMediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runnable that downloads a picture and keeps it on the device: on API 29 and above in the shared
 * pictures collection through SaveMediaUtil, below that as a file in a DailyConfession folder of
 * the public Pictures directory. It sends what 12 with the short name in obj, or an empty message
 * 13 on failure.
 *
 * downloadBytes is the one image download used by the share, wallpaper and avatar helpers too.
 */
public class DownloadImageHelper implements Runnable {

    private static final String FOLDER_NAME = "DailyConfession";

    private Handler mRespHandler;

    private String mShortName;
    private String mUrl;

    public DownloadImageHelper(String shortName, String url, Handler respHandler) {
        mShortName = shortName;
        mUrl = url;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        try {
            byte[] imageBytes = downloadBytes(mUrl);
            Context context = DailyVersesApplication.getContext();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if(bitmap == null){
                    throw new IOException("Not an image: " + mUrl);
                }
                Uri savedUri = SaveMediaUtil.saveImage(context, bitmap, mShortName);
                if(savedUri == null){
                    throw new IOException("Image not saved: " + mShortName);
                }
            }else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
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
                // Lets the gallery find the new file.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            }

            Message message = mRespHandler.obtainMessage(12, mShortName);
            mRespHandler.sendMessage(message);
        }
        catch(Exception e){
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(13);
        }
    }

    /**
     * GETs url (after Device.getCorrectURL) and returns the body; any status other than 200 or an
     * empty body throws IOException.
     */
    static byte[] downloadBytes(String url) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(Device.getCorrectURL(url));
        try {
            return httpClient.execute(httpget, new BytesResponseHandler());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Create a response handler that reads the whole image body
    private static class BytesResponseHandler implements ResponseHandler<byte[]> {

        // Invoked by the HttpClient after it has received a response
        public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if(status != 200){
                EntityUtils.consumeQuietly(entity);
                throw new IOException("HTTP " + status);
            }
            byte[] bytes = entity == null ? null : EntityUtils.toByteArray(entity);
            if(bytes == null || bytes.length == 0){
                throw new IOException("Empty body");
            }
            return bytes;
        }
    }
}
