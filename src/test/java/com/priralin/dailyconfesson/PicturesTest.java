/*
 * Robolectric tests that drive the picture screens of the app against the server that the
 * AppTestBase helpers reach. The Popular and Favourite tests seed likes with post before they
 * build MainActivity. They then switch tabs with openTab, poll with waitUntil until the
 * asynchronous load has filled the grid, and read fragment state through fragment and the
 * reflective field helper. A tap records an intent that openedPager checks and turns into a real
 * ImagePagerActivity, so each test covers the handoff of the position. The pager and comment tests
 * build BlessingPicture objects locally with picture. askComments runs GetCommentsForPicHelper on
 * its own thread and collects its reply on the main looper.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.fragments.FragmentFavourite;
import com.priralin.dailyconfesson.fragments.FragmentPopular;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.Comment;
import com.priralin.dailyconfesson.model.Like;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.webhelpers.GetCommentsForPicHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PicturesTest extends AppTestBase {
    /**
     * Broadcast action that the Favourite test sends by hand after it adds a like directly on the
     * server; the tab is expected to reload its list when it receives it.
     */
    static final String LIKE_ACTION = "com.howtopraythescriptures.dailyverses.LIKE_PICTURE_ACTION";

    /** The Popular tab lists liked pictures most liked first; a tap opens the pager at that picture. */
    @Test
    public void popularTabListsMostLikedFirstAndOpensThePager() throws Exception {
        // Six likes against five give a fixed order, so 2025-06-11 must come before 2025-06-10
        // whatever other liked pictures the server also returns.
        like("2025-06-11", 6);
        like("2025-06-10", 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, 1);
        FragmentPopular popular = fragment(main, FragmentPopular.class);
        RecyclerView grid = main.findViewById(R.id.popular_images_grid);
        // Waits for more than one item because both seeded pictures must be loaded before the
        // order can be checked.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);

        List<String> ids = new ArrayList<>();
        // Starting at MAX_VALUE lets the first picture pass the non-increasing check; every later
        // count must be at most the one before it, and every listed picture needs at least one
        // like.
        int previous = Integer.MAX_VALUE;
        for (BlessingPicture picture : popular.getBlessingPics()) {
            assertTrue(picture.getLikesCount() > 0 && picture.getLikesCount() <= previous);
            previous = picture.getLikesCount();
            ids.add(picture.getId());
        }
        // Ids carry the "_morning" suffix that the add_like posts used as pic_id.
        int position = ids.indexOf("2025-06-11_morning");
        assertTrue(position >= 0 && position < ids.indexOf("2025-06-10_morning"));
        // The adapter count must equal the fragment's list size, so the grid shows that list one
        // item per row.
        assertEquals(ids.size(), grid.getAdapter().getItemCount());

        // The grid is scrolled first because findViewHolderForAdapterPosition returns null for a
        // row that is not laid out.
        grid.scrollToPosition(position);
        waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ImagePagerActivity pager = openedPager(main, position);
        // "6" is the number of likes seeded for 2025-06-11, so the pager shows the count of the
        // picture that was tapped.
        assertEquals("6", ((TextView) pager.findViewById(R.id.image_likes_count)).getText().toString());
    }

    /** The Favourite tab lists the user's liked pictures, follows a like broadcast, and a tap opens the pager. */
    @Test
    public void favouriteTabListsUsersLikesRefreshesAfterLikeAndOpensThePager() throws Exception {
        // The logged-in user's id is used for the likes, so the Favourite tab counts these likes
        // as the user's own.
        String userId = String.valueOf(logIn("fav").getId());
        post("api/add_like", "user_id=" + userId + "&pic_id=2026-12-01_morning");
        post("api/add_like", "user_id=" + userId + "&pic_id=2027-01-05_morning");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, 2);
        GridView grid = main.findViewById(R.id.favourite_images_grid);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // The third like goes only to the server; the grid keeps showing two items until the
        // broadcast below triggers a reload.
        post("api/add_like", "user_id=" + userId + "&pic_id=2026-12-31_morning");
        main.sendBroadcast(new Intent(LIKE_ACTION));
        // Both the adapter count and the child count are checked because performItemClick below
        // needs the third child view to exist.
        waitUntil(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3);
        // The expected list is ordered by show date: 2026-12-31 was liked last but sits in the
        // middle.
        assertEquals(List.of("2026-12-01", "2026-12-31", "2027-01-05"), dates(fragment(main, FragmentFavourite.class).getBlessingPics()));

        // Position 2 is 2027-01-05 in that date order, and the pager's own list read by reflection
        // must hold the same picture at index 2.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ImagePagerActivity pager = openedPager(main, 2);
        List<BlessingPicture> shown = field(pager, "mBlessingPics");
        assertEquals("2027-01-05", shown.get(2).getShowDate());
    }

    /** A loaded ad that fails to show is dropped, and the tap still opens the pager. */
    @Test
    public void favouriteTapOpensThePagerWhenTheAdFailsToShow() throws Exception {
        String userId = String.valueOf(logIn("adfail").getId());
        post("api/add_like", "user_id=" + userId + "&pic_id=2026-12-01_morning");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, 2);
        GridView grid = main.findViewById(R.id.favourite_images_grid);
        waitUntil(() -> grid.getChildCount() == 1);
        FragmentFavourite favourite = fragment(main, FragmentFavourite.class);
        // Reads the interstitial that the fragment loaded, so the test can get at the callback the
        // app set on it.
        InterstitialAd ad = field(favourite, "mInterstitialAd");
        // The app's callback is kept in a private field of the SDK's base ad class, so reflection
        // is the only way to get it for the replacement to forward to.
        Field callbackField = FullScreenAd.class.getDeclaredField("fullScreenContentCallback");
        callbackField.setAccessible(true);
        FullScreenContentCallback appCallback = (FullScreenContentCallback) callbackField.get(ad);
        // The ad SDK reports that the ad could not be shown instead of closing it.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Forwards a failure to the app's callback at the point where the ad would close,
                // so the app takes its failed-to-show path instead of its dismissed path.
                appCallback.onAdFailedToShowFullScreenContent(new AdError());
            }
        });

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        openedPager(main, 0);
        // The fragment's ad field is null after the failure, so the failed ad is not kept for the
        // next tap.
        assertNull(field(favourite, "mInterstitialAd"));
    }

    /** Swiping through the pager shows each page's likes count; a page without likes hides it. */
    @Test
    public void pagerShowsTheLikesCountOfEachPage() {
        // The like counts 0, 2 and 1 give each page a different value, and the first page tests
        // the hidden case.
        ArrayList<BlessingPicture> pictures = new ArrayList<>();
        pictures.add(picture("2026-12-01", 0));
        pictures.add(picture("2026-12-16", 2));
        pictures.add(picture("2026-12-31", 1));
        // The pager takes its list from the application object; the intent carries only the
        // starting position.
        DailyVersesApplication.getInstance().setBlessingPictures(pictures);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class).putExtra("image_position_extra", 1);
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ViewPager images = pager.findViewById(R.id.images_pager);
        TextView likes = pager.findViewById(R.id.image_likes_count);

        assertEquals(3, images.getAdapter().getCount());
        assertEquals(1, images.getCurrentItem());
        assertEquals("2", likes.getText().toString());
        // No looper idle follows setCurrentItem, so the likes text must already be updated when
        // the call returns.
        images.setCurrentItem(2);
        assertEquals("1", likes.getText().toString());
        images.setCurrentItem(0);
        // With zero likes, both the count text and its icon view are GONE, not just empty.
        assertEquals(View.GONE, likes.getVisibility());
        assertEquals(View.GONE, pager.findViewById(R.id.likes_count_image).getVisibility());
    }

    /** A picture lays out its comments with comment_item; GetCommentsForPicHelper answers 7 with them. */
    @Test
    @SuppressWarnings("unchecked")
    public void pictureCommentsAreFetchedAndLaidOut() throws Exception {
        // The placeholder child lets the test see that updateItself clears old rows: a final count
        // of one means the placeholder was removed and one comment row was added.
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        layout.addView(new View(RuntimeEnvironment.getApplication()));

        picture(TODAY, 0).updateItself(LayoutInflater.from(RuntimeEnvironment.getApplication()), layout);

        // The wait also requires comment_tv inside the child, which tells an inflated comment row
        // apart from the placeholder.
        waitUntil(() -> layout.getChildCount() == 1 && layout.getChildAt(0).findViewById(R.id.comment_tv) != null);
        assertEquals("A good word", ((TextView) layout.findViewById(R.id.comment_tv)).getText().toString());
        assertEquals("anna", ((TextView) layout.findViewById(R.id.username_tv)).getText().toString());

        // The same picture id is asked of the helper directly; 7 is the message code it sends on
        // success, with the comment list as obj.
        Message reply = askComments(TODAY + "_morning");
        assertEquals(7, reply.what);
        List<Comment> comments = (List<Comment>) reply.obj;
        assertEquals(1, comments.size());
        assertEquals("A good word", comments.get(0).getContent());
        assertEquals("anna", comments.get(0).getCommentUser().getUsername());
    }

    /** Error path: a server answer of result 0 empties the comments layout and makes the helper send 10. */
    @Test
    public void commentsOfAMissingPictureFail() throws Exception {
        LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
        layout.addView(new View(RuntimeEnvironment.getApplication()));

        // The server answers result 0 for this date, which is the error path.
        picture("2027-06-02", 0).updateItself(LayoutInflater.from(RuntimeEnvironment.getApplication()), layout);

        // The layout ends empty: on failure the placeholder is removed and no row is added.
        waitUntil(() -> layout.getChildCount() == 0);
        Message reply = askComments("2027-06-02_morning");
        assertEquals(10, reply.what);
        // The failure message, code 10, carries no payload.
        assertNull(reply.obj);
    }

    /**
     * Each like is posted by a newly registered server user, so a call with times = 6 adds likes
     * from six different users.
     */
    private static void like(String date, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            post("api/add_like", "user_id=" + registerOnServer("popular") + "&pic_id=" + date + "_morning");
        }
    }

    private static void openTab(MainActivity main, int tab) {
        // The tabs view wraps an inner strip at child 0, and the tab views are children of that
        // strip, indexed 0 to 2.
        ViewGroup strip = main.findViewById(R.id.tabs);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(tab).performClick();
        // Waits for the ViewPager to reach the tab, because the page change may finish after the
        // click.
        waitUntil(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == tab);
    }

    private static <T> T fragment(MainActivity main, Class<T> type) {
        // Returns the first added fragment of the type; get() throws NoSuchElementException when
        // there is none.
        return type.cast(main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private static ImagePagerActivity openedPager(MainActivity main, int position) {
        // peekNextStartedActivity leaves the intent in place for the wait, and
        // getNextStartedActivity then takes it off the queue.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("image_position_extra", -1));
        // Robolectric only records a started activity, so the test builds the pager itself from
        // the recorded intent.
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        // The pager must open on the page named by the "image_position_extra" value.
        assertEquals(position, ((ViewPager) pager.findViewById(R.id.images_pager)).getCurrentItem());
        return pager;
    }

    private static List<String> dates(List<BlessingPicture> pictures) {
        List<String> dates = new ArrayList<>();
        pictures.forEach(p -> dates.add(p.getShowDate()));
        return dates;
    }

    /**
     * Builds a picture whose id is date plus "_morning", with a matching png name and URL, no
     * comments, and one Like per count named "0", "1" and so on.
     */
    private static BlessingPicture picture(String date, int likes) {
        ArrayList<Like> likeList = new ArrayList<>();
        for (int i = 0; i < likes; i++) {
            likeList.add(new Like(String.valueOf(i)));
        }
        String name = date + "_morning.png";
        return new BlessingPicture(date + "_morning", name, Constants.PICS_URL + name, date, "morning", new ArrayList<>(), likeList);
    }

    private static Message askComments(String picId) {
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) stores a copy, because the looper recycles the original
                // message once handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        // The helper is a Runnable and runs on its own thread; its reply reaches the list only
        // through the main-looper handler.
        new Thread(new GetCommentsForPicHelper(picId, handler)).start();
        waitUntil(() -> !replies.isEmpty());
        // Only the first reply is returned; any later messages are ignored.
        return replies.get(0);
    }
}
