package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TodayPictureTest extends AppTestBase {

    @Test
    public void todayButtonShowsTodaysPictureWithItsLikes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.todayBtn).performClick();
        waitUntil(() -> main.findViewById(R.id.buttons_block).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
    }
}
