/*
 * Loads the comments of one picture, identified by its id, on a background thread and posts the
 * outcome to a Handler. run sends pic_id as a form field. The inner response handler reads the
 * body as a string, builds a JSONObject and hands it to parseJSON. A result of 1 yields message 7
 * carrying an ArrayList of Comment, while a result of 0, a transport error or a parse failure
 * yields message 10. Unlike the picture helpers, one malformed comment discards the whole list.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsForPicHelper implements Runnable{
	
	/**
	 * Target for message 7 with the comment list, or 10 on failure.
	 */
	private Handler mResponseHandler;
	
	/**
	 * Sent unchanged as the pic_id form field.
	 */
	private String mPicId;
	
    public GetCommentsForPicHelper(String picId, Handler responseHandler){
    	mPicId = picId;
    	mResponseHandler = responseHandler;
    }
    
    @Override
    public void run() {
        // New client per run; its connection manager is shut down in the finally block whether or
        // not the call succeeded.
        HttpClient httpClient = new DefaultHttpClient();
        
        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_GET_COMMENTS_FOR_PIC));
        
        try {
            // Add data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("pic_id", mPicId));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
             
            // Create a response handler
            ResponseHandler<Object> responseHandler = new GetCommentsForPicResponseHandler();
            // Blocks until handleResponse returns; an IOException from reading the body propagates
            // back here and becomes message 10.
            httpClient.execute(httppost, responseHandler);
        } catch (Exception e) {
            // show error
            e.printStackTrace();
            this.mResponseHandler.sendEmptyMessage(10);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    
    // Create a response handler that will receive result or errors from the
    // server
    private class GetCommentsForPicResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            // UTF-8 is the fallback charset, used only when the entity's content type names none.
            String respStr = EntityUtils.toString(entity, "UTF-8");
            try {
                // Invalid JSON is caught just below and reported as 10, so it never reaches the
                // catch in run.
                parseJSON(new JSONObject(respStr));
            } catch (JSONException e) {
                e.printStackTrace();
                mResponseHandler.sendEmptyMessage(10);
            }
            return null;
        }

        private void parseJSON(JSONObject jsonObj){
           try{
               // Only 0 and 1 are handled; any other result value sends no message at all.
               int result = jsonObj.getInt("result");
               if(result == 0){
                   mResponseHandler.sendEmptyMessage(10);
                   return;
               }
               if(result == 1){
            	   ArrayList<Comment> comments = new ArrayList<Comment>();
            	   // If the comments array is missing or malformed, only message 10 is sent.
            	   try{
                       JSONArray jsonArray = jsonObj.getJSONArray("comments");
                       
                       // Required per entry: content, create_time, status and a user object with
                       // username and avatar.
                       for(int i = 0; i < jsonArray.length(); i++){
                           JSONObject jsonComment = jsonArray.getJSONObject(i);
                           String commentContent = jsonComment.getString("content");
                           String commentCreatetime = jsonComment.getString("create_time");
                           String commentStatus = jsonComment.getString("status");
                           
                           JSONObject jsonCommentUser = jsonComment.getJSONObject("user");
                           String commentUsername = jsonCommentUser.getString("username");
                           String commentUserAvatar = jsonCommentUser.getString("avatar");
                           // The avatar URL is the avatars base URL plus the returned name, passed
                           // through Device.getCorrectURL.
                           CommentUser commentUser = new CommentUser(commentUsername, Device.getCorrectURL(Constants.AVATARS_URL + commentUserAvatar));
                           
                           Comment comment = new Comment(commentContent, commentCreatetime, commentStatus, commentUser);
                           comments.add(comment);
                       }
                   } catch (Exception e) {
                       mResponseHandler.sendEmptyMessage(10);
                       e.printStackTrace();
                       return;
                   }
               	
               	   // Reached only after every entry has parsed; an empty comments array gives
               	   // message 7 with an empty list.
               	   Message message = mResponseHandler.obtainMessage();
               	   message.what = 7;
               	   message.obj = comments;
               	   mResponseHandler.sendMessage(message);
               }
           }
           catch(Exception e){
               e.printStackTrace();
               mResponseHandler.sendEmptyMessage(10);
           }
        }
    }

}
