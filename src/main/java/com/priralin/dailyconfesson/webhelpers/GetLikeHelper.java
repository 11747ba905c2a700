/*
 * Posts the current user's id and a picture's id to the get-like endpoint on a background thread
 * and turns the reply into a bare Handler message. run sends the form, and the inner handler maps
 * result 0 to message 31 and result 1 to message 30. Transport errors, a null user or picture, and
 * unreadable replies all become message 32, while any other result value sends nothing. Nothing
 * besides the result code is read, so each message carries no object.
 */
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

public class GetLikeHelper implements Runnable{
	
	/**
	 * Only its id is used, as the pic_id field.
	 */
	private BlessingPicture mBlessingPicture;
	private Handler mResponseHandler;
	/**
	 * Only getId is used; its value is converted with String.valueOf for the user_id field.
	 */
	private CurrentUser mCurrentUser;
	
	public GetLikeHelper(BlessingPicture blessingPicture, CurrentUser currentUser,
			Handler responseHandler){
		mBlessingPicture = blessingPicture;
		mResponseHandler = responseHandler;
		mCurrentUser = currentUser;
	}
	
	@Override
	public void run() {
		// Fresh client per run, shut down in the finally block.
		HttpClient httpClient = new DefaultHttpClient();
        
        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_GET_LIKE));
        
        try {
            // Add data
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	// These calls sit inside the try, so a null user or picture raises an exception that
        	// ends as message 32.
        	nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(mCurrentUser.getId())));
            nameValuePairs.add(new BasicNameValuePair("pic_id", mBlessingPicture.getId()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
             
            // Create a response handler
            ResponseHandler<Object> responseHandler = new GetLikeResponseHandler();
            // Synchronous: the response handler runs and sends its message before this returns.
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            // show error
            e.printStackTrace();
            mResponseHandler.sendEmptyMessage(32);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
	}
	
    // Create a response handler that will receive result or errors from the
    // server
    private class GetLikeResponseHandler implements ResponseHandler<Object> {

        // Invoked by the HttpClient after it has received a response
        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

            HttpEntity entity = response.getEntity();
            // JsonParser converts the entity to a JSONObject for parseJSON; the returned null is
            // unused.
            JsonParser jsonParser = new JsonParser(entity);
            JSONObject jsonObject = jsonParser.getJSONObject();
            // Parse the JSON results and extract needed information
            parseJSON(jsonObject);
            
            return null;
        }

        private void parseJSON(JSONObject jsonObj){
           try{
               // A missing result field throws and is reported as 32, the same code as a network
               // failure.
               int result = jsonObj.getInt("result");
               // handle the retrived json
               if(result == 0){
            	   mResponseHandler.sendEmptyMessage(31);
                   return;
               }
               if(result == 1){
            	   mResponseHandler.sendEmptyMessage(30);
            	   return;
               }
           }
           catch(Exception e){
               e.printStackTrace();
               mResponseHandler.sendEmptyMessage(32);
           }
        }
    }

}
