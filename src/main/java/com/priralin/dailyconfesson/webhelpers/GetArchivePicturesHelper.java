package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that fetches every picture the server has and groups them for the archive screen: one
 * YearArchiveHolder per year, newest year first, each holding one ArchivePictureHolder per month
 * that has pictures, January to December, in the server's order (by show date). It sends
 * what 20 with the ArrayList<YearArchiveHolder> in obj, or an empty message 19 on failure, on
 * result 0, or when there is no picture to show (the archive screen needs at least one year).
 */
public class GetArchivePicturesHelper implements Runnable {

    private Handler mRespHandler;

    public GetArchivePicturesHelper(Handler respHandler) {
        mRespHandler = respHandler;
    }

    // The function will be called when this thread starts to run
    public void run() {
        HttpClient httpClient = new DefaultHttpClient();

        // The archive request has no body.
        HttpPost httppost = new HttpPost(Device.getCorrectURL(Constants.HOST_URL + Constants.API_GET_ARCHIVE_PICS));

        try {
            // Create a response handler
            ResponseHandler<Object> responseHandler = new ArchivePicturesResponseHandler();
            httpClient.execute(httppost, responseHandler);
        }
        catch(Exception e){
            e.printStackTrace();
            mRespHandler.sendEmptyMessage(19);
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Create a response handler that will receive result or errors from the
    // server
    private class ArchivePicturesResponseHandler implements ResponseHandler<Object> {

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
                if(result == 0){
                    mRespHandler.sendEmptyMessage(19);
                    return;
                }

                // The server sends the pictures by show date, oldest first: each new year goes to
                // the front (newest year first), each new month to the end of its year.
                ArrayList<YearArchiveHolder> yearHolders = new ArrayList<YearArchiveHolder>();
                DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.US);
                JSONArray pics = jsonObj.getJSONArray("pics");
                for(int i = 0; i < pics.length(); i++){
                    BlessingPicture blessingPic = parsePicture(pics.getJSONObject(i));
                    String year = blessingPic.getShowDate().substring(0, 4);
                    int month = Integer.parseInt(blessingPic.getShowDate().substring(5, 7)) - 1;

                    if(yearHolders.isEmpty() || !yearHolders.get(0).getYear().equals(year)){
                        yearHolders.add(0, new YearArchiveHolder(year, new ArrayList<ArchivePictureHolder>()));
                    }
                    ArrayList<ArchivePictureHolder> months = yearHolders.get(0).getArchivePictureHolderList();
                    String monthText = symbols.getMonths()[month];
                    if(months.isEmpty() || !months.get(months.size() - 1).getMonthText().equals(monthText)){
                        months.add(new ArchivePictureHolder(monthText, year, symbols.getShortMonths()[month]));
                    }
                    months.get(months.size() - 1).addBlessingPicture(blessingPic);
                }

                // ArchiveActivity shows the first year at once, so an empty archive is reported
                // as a failure.
                if(yearHolders.isEmpty()){
                    mRespHandler.sendEmptyMessage(19);
                    return;
                }

                Message message = mRespHandler.obtainMessage();
                message.obj = yearHolders;
                message.what = 20;
                mRespHandler.sendMessage(message);
            }
            catch(Exception e){
                e.printStackTrace();
                mRespHandler.sendEmptyMessage(19);
            }
        }

        // A missing "id", "filename", "show_date" or "show_time" throws and fails the whole
        // reply. Likes are tolerant, as in the other picture helpers.
        private BlessingPicture parsePicture(JSONObject jsonpic) throws Exception {
            String picId = jsonpic.getString("id");
            String picFilename = jsonpic.getString("filename");
            String showDate = jsonpic.getString("show_date");
            String showTime = jsonpic.getString("show_time");

            // The archive screens show no comments; BlessingPicture.updateItself fetches them.
            ArrayList<Comment> comments = new ArrayList<Comment>();

            // Parse likes of the picture
            ArrayList<Like> likes = new ArrayList<Like>();
            try {
                JSONArray jsonArray = jsonpic.getJSONArray("likes");

                for(int j = 0; j < jsonArray.length(); j++){
                    JSONObject jsonLike = jsonArray.getJSONObject(j);
                    likes.add(new Like(jsonLike.getString("id")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new BlessingPicture(picId, picFilename, Device.getCorrectURL(Constants.PICS_URL + picFilename),
                    showDate, showTime, comments, likes);
        }
    }
}
