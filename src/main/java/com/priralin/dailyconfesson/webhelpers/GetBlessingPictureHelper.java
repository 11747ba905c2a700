/*
 * Fetches one blessing picture for a given show date and show time on a background thread and
 * reports the outcome to an Android Handler. run posts both values as form fields, and HttpClient
 * then calls the inner response handler. Its parseJSON builds a BlessingPicture with its comments
 * and likes and sends it as the message object. Message 5 signals failure; on success the what
 * code is 4, or 18 when setupForDetailPicture was called before the thread runs. The date and time
 * stored in the result are the requested ones, not values read from the response.
 */
package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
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
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "CanBeFinal", "FieldCanBeLocal", "UnusedAssignment"})
public class GetBlessingPictureHelper implements Runnable {

    // Receives the result or error message; messages are sent from the worker thread and handled
    // on the Handler's own looper thread.
    private Handler mRespHandler;

    // Sent as the show_date and show_time form fields and also copied into the BlessingPicture
    // built from the reply.
    private String mShowDate;
    private String mShowTime;

    // Only changes the what code of the success message, 4 when false and 18 when true; parsing is
    // identical in both modes.
    private boolean isForDetailPicture;
    
    // Only stores the arguments; no request is made until run executes.
    public GetBlessingPictureHelper(String showDate, String showTime, Handler respHandler) {
        // Set up the request parameters sent to the server
        mShowDate = showDate;
        mShowTime = showTime;
        mRespHandler = respHandler;
        
        isForDetailPicture = false;
    }
    
    // The function will be called when this thread starts to run
    public void run() {
        // A fresh client per run, so each call owns its connection manager and shuts it down in
        // the finally block.
        HttpClient httpClient = new DefaultHttpClient();
        
        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_BLESSING_PICTURE));
        
        try {
            // Capacity 2 matches the two form fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("show_date", mShowDate));
            nameValuePairs.add(new BasicNameValuePair("show_time", mShowTime));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
             
            // Create a response handler
            ResponseHandler<Object> responseHandler = new BlessingPictureResponseHandler();
            // execute blocks until the response handler returns, so parsing and messaging finish
            // on this thread before the connection manager is shut down; network and protocol
            // errors thrown here land in the catch below.
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            e.printStackTrace();
            if(mRespHandler != null){
            	// 5 is the same failure code parseJSON uses, so the receiver gets one code for
            	// both transport errors and server rejections.
            	mRespHandler.sendEmptyMessage(5);
            }
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    // Must be called before run reaches parseJSON, since the flag is read only when the success
    // message is built.
    public void setupForDetailPicture(){
    	isForDetailPicture = true;
    }
    
    // Create a response handler that will receive result or errors from the
    // server
    private class BlessingPictureResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            // JsonParser turns the response entity into a JSONObject for parseJSON; run ignores
            // the null return, and any exception escaping here propagates through execute to run's
            // catch.
            HttpEntity entity = response.getEntity();
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            // Parse the JSON results and extract needed information
            parseJSON(jsonObject);
            
            return null;
        }
        
        private void parseJSON(JSONObject jsonObj){
            try{
                // A missing or non-numeric result field throws here and ends in message 5; only 0
                // is a rejection, and any other number proceeds to parsing.
                int result = jsonObj.getInt("result");
                if(result == 0){
                	mRespHandler.sendEmptyMessage(5);
                    return;
                }
                // handle the retrived json
                JSONObject jsonpic = jsonObj.getJSONObject("pic");
                // A missing pic object, id or filename throws into the outer catch, so a picture
                // is reported only when all three exist.
                String picId = jsonpic.getString("id");
                String picFilename = jsonpic.getString("filename");
                
                // Parse comments of the picture
                ArrayList<Comment> comments = new ArrayList<Comment>();
                // Comment parsing is lenient: an error stops the loop but keeps the comments
                // already added, and the picture is still sent. For example, with three entries
                // where the second lacks status, the list holds only the first.
                try{
                    JSONArray jsonArray = jsonpic.getJSONArray("comments");
                    
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonComment = jsonArray.getJSONObject(i);
                        String commentContent = jsonComment.getString("content");
                        String commentCreatetime = jsonComment.getString("create_time");
                        String commentStatus = jsonComment.getString("status");
                        
                        JSONObject jsonCommentUser = jsonComment.getJSONObject("user");
                        String commentUsername = jsonCommentUser.getString("username");
                        String commentUserAvatar = jsonCommentUser.getString("avatar");
                        // The avatar name from the reply is appended to the avatars base URL and
                        // the result is passed through Device.getCorrectURL.
                        CommentUser commentUser = new CommentUser(commentUsername, Device.getCorrectURL(Constants.AVATARS_URL + commentUserAvatar));
                        
                        Comment comment = new Comment(commentContent, commentCreatetime, commentStatus, commentUser);
                        comments.add(comment);
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
                
                ArrayList<Like> likes = new ArrayList<Like>();
                // Parse Likes of the picture
                try {
                	// Likes follow the same lenient rule: a missing likes array leaves an empty
                	// list, and a bad entry keeps the earlier ones.
                	JSONArray jsonArray = jsonpic.getJSONArray("likes");
                	
                	for(int i = 0; i < jsonArray.length(); i++){
                		JSONObject jsonLike = jsonArray.getJSONObject(i);
                		String likeId = jsonLike.getString("id");
                		Like like = new Like(likeId);
                		likes.add(like);
                	}
                } catch (Exception e) {
                	e.printStackTrace();
				}
                
                // The picture URL is built from the filename the same way as the avatar URL.
                BlessingPicture blessingPic = new BlessingPicture(picId, picFilename, Device.getCorrectURL(Constants.PICS_URL + picFilename),
                		mShowDate, mShowTime, comments, likes);
                // obtainMessage takes a pooled Message already targeted at this handler.
                Message message = mRespHandler.obtainMessage();
                message.obj = blessingPic;
                if(!isForDetailPicture){
                	message.what = 4;
                }else {
                	message.what = 18;
				}
                mRespHandler.sendMessage(message);
           }
           catch(Exception e){
               e.printStackTrace();
               mRespHandler.sendEmptyMessage(5);
           }
        }
    }
}
