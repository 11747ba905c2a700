package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.DatabaseHelper;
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
 * Runnable that posts username and password to the login endpoint. On success the returned user
 * becomes the current user in DatabaseHelper and what 22 is sent. When the server refuses, its
 * message text (if any) is sent first as what 21 with the String in obj, then 23. Any failure
 * sends 23.
 */
public class LoginUserHelper implements Runnable {

    private Handler mRespHandler;

    private String mUsername;
    private String mPassword;

    public LoginUserHelper(String username, String password, Handler respHandler) {
        mUsername = username;
        mPassword = password;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_LOGIN_USER));

        try {
            // Add data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("username", mUsername));
            nameValuePairs.add(new BasicNameValuePair("password", mPassword));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Create a response handler
            ResponseHandler<Object> responseHandler = new LoginUserResponseHandler();
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(23);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Create a response handler that will receive result or errors from the
    // server
    private class LoginUserResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            // Parse the JSON results and extract needed information
            storeUserFromReply(jsonObject, mRespHandler, 22, 23);

            return null;
        }
    }

    /**
     * Reads a login or register reply: on success the returned user becomes the current user and
     * doneCode is sent; a refusal sends the server's message (what 21) if it gives one, then
     * failCode, as does any failure. RegisterUserHelper reads its reply here too.
     */
    static void storeUserFromReply(JSONObject jsonObj, Handler respHandler, int doneCode, int failCode){
        try{
            int result = jsonObj.getInt("result");
            if(result != 1){
                // Refused: show the server's reason, then report the failure.
                String text = jsonObj.optString("message", "");
                if(text.length() > 0){
                    Message message = respHandler.obtainMessage(21, text);
                    respHandler.sendMessage(message);
                }
                respHandler.sendEmptyMessage(failCode);
                return;
            }

            JSONObject jsonUser = jsonObj.getJSONObject("user");
            int id = jsonUser.getInt("id");
            String username = jsonUser.getString("username");
            String email = jsonUser.getString("email");

            DatabaseHelper.getInstance().addNewUser(new CurrentUser(id, username, email));

            respHandler.sendEmptyMessage(doneCode);
        }
        catch(Exception e){
            e.printStackTrace();
            respHandler.sendEmptyMessage(failCode);
        }
    }
}
