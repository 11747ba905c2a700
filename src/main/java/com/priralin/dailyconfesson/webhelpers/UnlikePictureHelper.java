package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.JsonParser;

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
 * Runnable that posts user_id and pic_id to the remove-like endpoint. It sends 28 with the
 * picture when result is 1, and 29 for any other result or when anything fails.
 */
public class UnlikePictureHelper implements Runnable {

    private BlessingPicture mBlessingPicture;
    private Handler mResponseHandler;
    private CurrentUser mCurrentUser;

    public UnlikePictureHelper(BlessingPicture blessingPicture,
            CurrentUser currentUser, Handler responseHandler) {
        mBlessingPicture = blessingPicture;
        mResponseHandler = responseHandler;
        mCurrentUser = currentUser;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL
                + Constants.API_REMOVE_LIKE));

        try {
            // Add data. A null user or picture throws here and is reported as 29.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_id", String
                    .valueOf(mCurrentUser.getId())));
            nameValuePairs.add(new BasicNameValuePair("pic_id", mBlessingPicture.getId()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Create a response handler
            ResponseHandler<Object> responseHandler = new UnlikePictureResponseHandler();
            httpClient.execute(httppost, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            mResponseHandler.sendEmptyMessage(29);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Create a response handler that will receive result or errors from the
    // server
    private class UnlikePictureResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {

            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            // Parse the JSON results and extract needed information
            parseJSON(jsonObject);

            return null;
        }

        private void parseJSON(JSONObject jsonObj) {
            try {
                // Only result 1 means the like was removed; anything else is a refusal, so the
                // caller's dialog is always closed.
                int result = jsonObj.getInt("result");
                if (result == 1) {
                    mResponseHandler.obtainMessage(28, mBlessingPicture).sendToTarget();
                } else {
                    mResponseHandler.sendEmptyMessage(29);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mResponseHandler.sendEmptyMessage(29);
            }
        }
    }

}
