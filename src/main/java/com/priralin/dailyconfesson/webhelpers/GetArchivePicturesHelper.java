package com.priralin.dailyconfesson.webhelpers;

import android.os.Handler;
import android.os.Message;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.CommentUser;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Device;
import com.priralin.dailyconfesson.util.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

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
 * that has pictures, January to December. Pictures in a month are ordered by show date. It sends
 * what 20 with the ArrayList<YearArchiveHolder> in obj, or an empty message 19 on failure, on
 * result 0, or when there is no picture to show (the archive screen needs at least one year).
 */
public class GetArchivePicturesHelper implements Runnable {

    private static final String[] MONTH_TEXTS = {"January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November", "December"};
    private static final String[] MONTH_SHORTS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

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

                // year -> (month index 0..11 -> pictures); years newest first, months in
                // calendar order.
                TreeMap<String, TreeMap<Integer, ArrayList<BlessingPicture>>> years =
                        new TreeMap<String, TreeMap<Integer, ArrayList<BlessingPicture>>>(Collections.<String>reverseOrder());

                JSONArray pics = jsonObj.getJSONArray("pics");
                for(int i = 0; i < pics.length(); i++){
                    BlessingPicture blessingPic = parsePicture(pics.getJSONObject(i));

                    // show_date is "yyyy-MM-dd"; a picture with another date form cannot be
                    // placed in a month and is left out.
                    String showDate = blessingPic.getShowDate();
                    int month;
                    try {
                        month = Integer.parseInt(showDate.substring(5, 7)) - 1;
                    } catch (Exception e) {
                        continue;
                    }
                    if(showDate.charAt(4) != '-' || month < 0 || month > 11){
                        continue;
                    }
                    String year = showDate.substring(0, 4);

                    TreeMap<Integer, ArrayList<BlessingPicture>> months = years.get(year);
                    if(months == null){
                        months = new TreeMap<Integer, ArrayList<BlessingPicture>>();
                        years.put(year, months);
                    }
                    ArrayList<BlessingPicture> monthPics = months.get(month);
                    if(monthPics == null){
                        monthPics = new ArrayList<BlessingPicture>();
                        months.put(month, monthPics);
                    }
                    monthPics.add(blessingPic);
                }

                ArrayList<YearArchiveHolder> yearHolders = new ArrayList<YearArchiveHolder>();
                for(String year : years.keySet()){
                    ArrayList<ArchivePictureHolder> monthHolders = new ArrayList<ArchivePictureHolder>();
                    TreeMap<Integer, ArrayList<BlessingPicture>> months = years.get(year);
                    for(Integer month : months.keySet()){
                        ArchivePictureHolder monthHolder = new ArchivePictureHolder(MONTH_TEXTS[month], year, MONTH_SHORTS[month]);
                        ArrayList<BlessingPicture> monthPics = months.get(month);
                        // Stable sort: same-day pictures keep the server's order.
                        Collections.sort(monthPics, new ShowDateComparator());
                        for(BlessingPicture blessingPic : monthPics){
                            monthHolder.addBlessingPicture(blessingPic);
                        }
                        monthHolders.add(monthHolder);
                    }
                    yearHolders.add(new YearArchiveHolder(year, monthHolders));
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
        // reply. Comments and likes are tolerant, as in the other picture helpers.
        private BlessingPicture parsePicture(JSONObject jsonpic) throws Exception {
            String picId = jsonpic.getString("id");
            String picFilename = jsonpic.getString("filename");
            String showDate = jsonpic.getString("show_date");
            String showTime = jsonpic.getString("show_time");

            // Parse comments of the picture
            ArrayList<Comment> comments = new ArrayList<Comment>();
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
                    CommentUser commentUser = new CommentUser(commentUsername, Device.getCorrectURL(Constants.AVATARS_URL + commentUserAvatar));

                    Comment comment = new Comment(commentContent, commentCreatetime, commentStatus, commentUser);
                    comments.add(comment);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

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

    private static class ShowDateComparator implements Comparator<BlessingPicture> {
        @Override
        public int compare(BlessingPicture o1, BlessingPicture o2) {
            return o1.getShowDate().compareTo(o2.getShowDate());
        }
    }
}
