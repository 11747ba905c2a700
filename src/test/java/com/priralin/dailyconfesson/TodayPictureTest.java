/*
 * Robolectric tests build MainActivity, click its today or yesterday button and check the picture
 * it loads, its likes count and which of the type choice and bottom button blocks are visible. The
 * server, clock and polling helpers come from AppTestBase. Loading finishes later than the click,
 * so each check first waits with waitUntil, reading the activity's private fields mBlessingPicture
 * and mProgressDialog through read.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.BlessingPicture;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class TodayPictureTest extends AppTestBase {

    /** The today button shows today's picture with its likes count and the bottom buttons. */
    @Test
    public void todayButtonShowsTodaysPictureWithItsLikes() throws Exception {
        String userId = registerOnServer("today");
        // The like is added before the activity is built, so the picture fetched after the click
        // already carries it.
        post("api/add_like", "user_id=" + userId + "&pic_id=" + TODAY + "_morning");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.todayBtn).performClick();

        BlessingPicture picture = waitForPicture(main, TODAY);
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_block).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
        // Compares the label with the count the loaded picture reports, not with a fixed number.
        assertEquals(String.valueOf(picture.getLikesCount()), ((TextView) main.findViewById(R.id.image_likes_count)).getText().toString());
    }

    /**
     * Yesterday is the day before across a year end and a month end; the back key
     * returns to the today/yesterday choice; a picture without likes shows no count after one with.
     */
    @Test
    public void yesterdayCrossesYearAndMonthEndsAndBackReturnsToTheChoice() throws Exception {
        post("api/add_like", "user_id=" + registerOnServer("yesterday") + "&pic_id=2026-12-31_morning");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView likes = main.findViewById(R.id.image_likes_count);

        // Set after the activity is built and before the click, so the yesterday date must be
        // worked out from this clock: 2027-01-01 gives 2026-12-31.
        setClock(2027, Calendar.JANUARY, 1);
        main.findViewById(R.id.yesterdayBtn).performClick();
        assertEquals(String.valueOf(waitForPicture(main, "2026-12-31").getLikesCount()), likes.getText().toString());

        pressBack(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.typeContainer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttons_block).getVisibility());
        assertNull(((ImageView) main.findViewById(R.id.blessing_image)).getDrawable());
        // The back key goes back to the choice instead of closing the activity.
        assertFalse(main.isFinishing());

        // 2027 is not a leap year, so the day before March 1 is February 28.
        setClock(2027, Calendar.MARCH, 1);
        main.findViewById(R.id.yesterdayBtn).performClick();
        waitForPicture(main, "2027-02-28");
        // The same TextView still held the earlier picture's count, so this checks that it is
        // cleared and not left in place.
        assertEquals("", likes.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.likes_count_image).getVisibility());
    }

    /** Error path: a date the server has no picture for shows nothing and closes the wait dialog. */
    @Test
    public void dateWithoutPictureShowsNothingAndClosesTheDialog() throws Exception {
        setClock(2027, Calendar.JUNE, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.todayBtn).performClick();

        // The null check is needed because the dialog field may not be set yet when polling
        // starts.
        waitUntil(() -> {
            ProgressDialog dialog = read(main, "mProgressDialog");
            return dialog != null && !dialog.isShowing();
        });
        assertNull(read(main, "mBlessingPicture"));
        assertNull(((ImageView) main.findViewById(R.id.blessing_image)).getDrawable());
    }

    private static BlessingPicture waitForPicture(MainActivity main, String date) {
        ImageView image = main.findViewById(R.id.blessing_image);
        // The date must match as well as the drawable, so a picture left from an earlier click
        // (such as 2026-12-31) does not end the wait for a later date.
        waitUntil(() -> {
            BlessingPicture picture = read(main, "mBlessingPicture");
            return picture != null && date.equals(picture.getShowDate()) && image.getDrawable() != null;
        });
        return read(main, "mBlessingPicture");
    }

    private static void pressBack(MainActivity main) {
        // Calls onKeyDown directly, so only the activity's own key handling is exercised.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The cast to T is unchecked: a field of another type fails with ClassCastException in the
     * caller. Any exception from field comes back as an IllegalStateException, so callers need no
     * throws clause.
     */
    private static <T> T read(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
