package com.priralin.dailyconfesson.webhelpers;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.priralin.dailyconfesson.DailyVersesApplication;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Runnable that posts username, password, email and, when an avatar Uri is given, the avatar image
 * (Base64 in "avatar", its last path segment in "avatar_name") to the register endpoint. The given
 * progress dialog is dismissed as soon as the reply (or the failure) is in, before any message is
 * sent. On success the returned user becomes the current user in DatabaseHelper and what 1 is
 * sent. When the server refuses, its message text (if any) is sent first as what 21 with the String
 * in obj, then -2. Any failure, including an unreadable avatar, sends -2.
 */
public class RegisterUserHelper implements Runnable {

    private Handler mRespHandler;
    private ProgressDialog mProgressDialog;

    private String mUsername;
    private String mPassword;
    private String mEmail;
    private Uri mAvatarUri;

    public RegisterUserHelper(String username, String password, String email, Uri avatarUri,
            ProgressDialog progressDialog, Handler respHandler) {
        mUsername = username;
        mPassword = password;
        mEmail = email;
        mAvatarUri = avatarUri;
        mProgressDialog = progressDialog;
        mRespHandler = respHandler;
    }

    @Override
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_REGISTER_USER));

        try {
            // Add data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("username", mUsername));
            nameValuePairs.add(new BasicNameValuePair("password", mPassword));
            nameValuePairs.add(new BasicNameValuePair("email", mEmail));
            if(mAvatarUri != null){
                nameValuePairs.add(new BasicNameValuePair("avatar", Base64.encodeToString(readAvatar(), Base64.NO_WRAP)));
                nameValuePairs.add(new BasicNameValuePair("avatar_name", mAvatarUri.getLastPathSegment()));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Create a response handler
            ResponseHandler<Object> responseHandler = new RegisterUserResponseHandler();
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            e.printStackTrace();
            dismissProgressDialog();
            mRespHandler.sendEmptyMessage(-2);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Reads the whole avatar image; the ContentResolver serves file: and content: uris alike.
    private byte[] readAvatar() throws IOException {
        InputStream in = DailyVersesApplication.getContext().getContentResolver().openInputStream(mAvatarUri);
        if(in == null){
            throw new IOException("Cannot open " + mAvatarUri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1){
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // SignupActivity opens a new dialog on success, so this one must be closed before the message
    // goes out. Dialog.dismiss may be called from this worker thread.
    private void dismissProgressDialog() {
        try {
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Create a response handler that will receive result or errors from the
    // server
    private class RegisterUserResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            dismissProgressDialog();
            // Parse the JSON results and extract needed information
            LoginUserHelper.storeUserFromReply(jsonObject, mRespHandler, 1, -2);

            return null;
        }
    }
}
