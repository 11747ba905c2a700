package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.BlessingPicture;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TodayPictureTest extends AppTestBase {

    @Test
    public void todayButtonShowsTodaysPictureWithItsLikes() throws Exception {
        String userId = registerOnServer("today");
        post("api/add_like", "user_id=" + userId + "&pic_id=" + TODAY + "_morning");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.todayBtn).performClick();

        ImageView image = main.findViewById(R.id.blessing_image);
        waitUntil(() -> image.getDrawable() != null);
        BlessingPicture picture = field(main, "mBlessingPicture");
        assertEquals(TODAY, picture.getShowDate());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_block).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
        assertEquals(String.valueOf(picture.getLikesCount()), ((TextView) main.findViewById(R.id.image_likes_count)).getText().toString());
        assertNotNull(picture);
    }
}
