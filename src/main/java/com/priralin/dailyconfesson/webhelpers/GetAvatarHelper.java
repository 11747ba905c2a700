package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.DatabaseHelper;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Runnable that asks the server for the current user's avatar (user_id) and, when the server
 * names a file, downloads it from AVATARS_URL into the app's files folder. It sends what 34 with
 * the saved file's absolute path in obj, or an empty message 33 when there is no current user, no
 * avatar, or on any failure.
 */
public class GetAvatarHelper implements Runnable {

    private Handler mRespHandler;

    public GetAvatarHelper(Handler respHandler) {
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_GET_AVATAR));

        try {
            CurrentUser currentUser = DatabaseHelper.getInstance().getCurrentUser();
            if(currentUser == null){
                mRespHandler.sendEmptyMessage(33);
                return;
            }

            // Add data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(currentUser.getId())));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Create a response handler
            ResponseHandler<Object> responseHandler = new GetAvatarResponseHandler();
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(33);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Create a response handler that will receive result or errors from the
    // server
    private class GetAvatarResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            // Parse the JSON results and extract needed information
            parseJSON(jsonObject);

            return null;
        }

        private void parseJSON(JSONObject jsonObj){
            try{
                int result = jsonObj.getInt("result");
                String avatarName = jsonObj.optString("avatar", "");
                if(result != 1 || avatarName.length() == 0){
                    mRespHandler.sendEmptyMessage(33);
                    return;
                }

                byte[] imageBytes = DownloadImageHelper.downloadBytes(Constants.AVATARS_URL + avatarName);

                // Only the name's last segment is used, so the file stays in the files folder.
                String fileName = "avatar_" + new File(avatarName).getName();
                File file = new File(DailyVersesApplication.getContext().getFilesDir(), fileName);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(imageBytes);
                } finally {
                    out.close();
                }

                Message message = mRespHandler.obtainMessage(34, file.getAbsolutePath());
                mRespHandler.sendMessage(message);
            }
            catch(Exception e){
                e.printStackTrace();
                mRespHandler.sendEmptyMessage(33);
            }
        }
    }
}
