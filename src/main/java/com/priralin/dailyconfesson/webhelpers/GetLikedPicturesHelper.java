/*
 * Downloads a list of liked blessing pictures on a background thread and posts it to a Handler,
 * choosing between two endpoints by whether a user id is given. An empty mUserId calls the
 * liked-pictures endpoint with no form body, while any other id calls the liked-by-user endpoint
 * with a user_id field. The inner response handler turns each entry of the pics array into a
 * BlessingPicture with its comments and likes. It keeps only those whose show time is "morning"
 * and sends message 17 with that list. Message 16 signals a rejection, a transport error or a
 * malformed picture entry.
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

public class GetLikedPicturesHelper implements Runnable {

    /**
     * Receives message 17 with the filtered list, or 16 on failure.
     */
    private Handler mRespHandler;
    
    private String mShowDate;
    private String mShowTime;
    
    /**
     * Must be non-null, since run calls length on it outside any try; an empty string selects the
     * endpoint without a user id.
     */
    private String mUserId;
    
    public GetLikedPicturesHelper(Handler respHandler, String userId) {
        mRespHandler = respHandler;
        mUserId = userId;
    }
    
    // The function will be called when this thread starts to run
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();
        // Both branches below test the same emptiness, so the chosen URL and the presence of a
        // form body always agree.
        String requestURL = null;
        if(mUserId.length() == 0){
        	requestURL = Device.getCorrectURL(Constants.HOST_URL + Constants.API_GET_LIKED_PICS);
        }else {
			requestURL = Device.getCorrectURL(Constants.HOST_URL + Constants.API_GET_LIKED_BY_USER_PICS);
		}
        
        HttpPost httppost = new HttpPost(requestURL);
        
        if(mUserId.length() !=0){
        	try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user_id", mUserId));
                // An encoding failure here is only printed, and the request is then sent without a
                // body instead of failing.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        try{
            // Create a response handler
            ResponseHandler<Object> responseHandler = new LikedPicturesResponseHandler();
            // Blocks until the response handler has sent its message; transport errors are
            // reported here as 16.
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(16);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    // Create a response handler that will receive result or errors from the
    // server
    private class LikedPicturesResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            HttpEntity entity = response.getEntity();
            // JsonParser builds the JSONObject that parseJSON consumes; run ignores the null
            // return.
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            // Parse the JSON results and extract needed information
            parseJSON(jsonObject);
            
            return null;
        }
        
        private void parseJSON(JSONObject jsonObj){
            try{
                // Only 0 is a rejection; any other result value goes on to parse pics, whose
                // absence throws and ends as 16.
                int result = jsonObj.getInt("result");
                if(result == 0){
                	mRespHandler.sendEmptyMessage(16);
                    return;
                }
                ArrayList<BlessingPicture> blessingPics = new ArrayList<BlessingPicture>();
                // handle the retrived json
                JSONArray pics = jsonObj.getJSONArray("pics");
                // Each entry needs id, filename, show_date and show_time; one bad entry aborts the
                // whole list with 16, even if earlier pictures parsed.
                for(int i = 0; i < pics.length(); i++){
                	JSONObject jsonpic = pics.getJSONObject(i); 
                	// handle the retrived json
                    String picId = jsonpic.getString("id");
                    String picFilename = jsonpic.getString("filename");
                    String showDate = jsonpic.getString("show_date");
                    String showTime = jsonpic.getString("show_time");
                    
                    // Parse comments of the picture
                    ArrayList<Comment> comments = new ArrayList<Comment>();
                    // Comments are lenient per picture: an error keeps those parsed so far, and
                    // the picture is still built.
                    try{
                        JSONArray jsonArray = jsonpic.getJSONArray("comments");
                        
                        for(int j = 0; j < jsonArray.length(); j++){
                            JSONObject jsonComment = jsonArray.getJSONObject(j);
                            String commentContent = jsonComment.getString("content");
                            String commentCreatetime = jsonComment.getString("create_time");
                            String commentStatus = jsonComment.getString("status");
                            
                            JSONObject jsonCommentUser = jsonComment.getJSONObject("user");
                            String commentUsername = jsonCommentUser.getString("username");
                            String commentUserAvatar = jsonCommentUser.getString("avatar");
                            // The avatar URL is the avatars base URL plus the returned avatar
                            // name, passed through Device.getCorrectURL.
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
                    	// Likes follow the same lenient rule; a missing likes array gives an empty
                    	// list.
                    	JSONArray jsonArray = jsonpic.getJSONArray("likes");
                    	
                    	for(int j = 0; j < jsonArray.length(); j++){
                    		JSONObject jsonLike = jsonArray.getJSONObject(j);
                    		String likeId = jsonLike.getString("id");
                    		Like like = new Like(likeId);
                    		likes.add(like);
                    	}
                    } catch (Exception e) {
                    	e.printStackTrace();
    				}
                    
                    
                    // Unlike the single-picture helper, date and time come from each entry of the
                    // reply.
                    BlessingPicture blessingPic = new BlessingPicture(picId, picFilename, Device.getCorrectURL(Constants.PICS_URL + picFilename), 
                    		showDate, showTime, comments, likes);
                    // The comparison is exact and case-sensitive. For example, show times morning,
                    // evening and morning give a list of two; entries that fail the test are fully
                    // parsed and then dropped.
                    if(blessingPic.getShowTime().equals("morning")){
                    	blessingPics.add(blessingPic);
                    }
                }
                
                // Sent even when no entry passes the filter, in which case the list is empty.
                Message message = mRespHandler.obtainMessage();
                message.obj = blessingPics;
                message.what = 17;
                mRespHandler.sendMessage(message);
           }
           catch(Exception e){
               e.printStackTrace();
               mRespHandler.sendEmptyMessage(16);
           }
        }
    }

}
