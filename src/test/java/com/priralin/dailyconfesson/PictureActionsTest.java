/*
 * Exercises the picture actions on MainActivity's today view and on ImagePagerActivity: like and
 * unlike, saving to MediaStore, setting the lock-screen wallpaper, sharing, and asking for the
 * storage permission. Likes are checked on both sides, in the count on screen and in the server's
 * get_like answer through likedOnServer. Server replies and file work finish on helper threads, so
 * each check waits with waitUntil for a toast or view state instead of asserting right after the
 * click.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Constants;
import com.priralin.dailyconfesson.util.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class PictureActionsTest extends AppTestBase {

    /** MainActivity after the today button, with today's picture shown. */
    private static MainActivity mainWithToday() {
        // The today button loads today's picture, seeded on the server as TODAY_morning.png;
        // waiting for a drawable ensures the picture and its data are in place before any action
        // is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.todayBtn).performClick();
        ImageView image = main.findViewById(R.id.blessing_image);
        waitUntil(() -> image.getDrawable() != null);
        return main;
    }

    /** The pager opened at the picture of that date, as the archive and the grids open it. */
    private static ImagePagerActivity pagerAt(String date) {
        String name = date + "_morning.png";
        ArrayList<BlessingPicture> pictures = new ArrayList<>();
        // One picture with empty like and comment lists; its id is the file name without
        // extension, the same pic_id the tests send to get_like.
        pictures.add(new BlessingPicture(date + "_morning", name, Constants.PICS_URL + name, date, "morning",
                new ArrayList<>(), new ArrayList<>()));
        // The pager reads its pictures from the application object, and image_position_extra 0
        // selects the only one.
        DailyVersesApplication.getInstance().setBlessingPictures(pictures);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putExtra("image_position_extra", 0);
        return Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
    }

    private static boolean likedOnServer(CurrentUser user, String picId) throws Exception {
        // get_like answers result 1 when that user likes that picture.
        return new JSONObject(post("api/get_like", "user_id=" + user.getId() + "&pic_id=" + picId)).getInt("result") == 1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The like button on Main likes today's picture on the server and the count follows; again unlikes. */
    @Test
    public void likeOnMainTogglesTheUsersLike() throws Exception {
        CurrentUser user = logIn("liker");
        MainActivity main = mainWithToday();
        // The picture model is read by reflection so its like count can be compared before and
        // after the clicks.
        BlessingPicture picture = field(main, "mBlessingPicture");
        int before = picture.getLikesCount();

        main.findViewById(R.id.like_btn).performClick();
        // After a like the shown count must be one more than before; the server is then asked
        // directly whether the like exists.
        waitUntil(() -> text(main, R.id.image_likes_count).equals(String.valueOf(before + 1)));
        assertTrue(likedOnServer(user, TODAY + "_morning"));

        main.findViewById(R.id.like_btn).performClick();
        // The second click unlikes, and the model's count returns to its starting value.
        waitUntil(() -> picture.getLikesCount() == before);
        assertFalse(likedOnServer(user, TODAY + "_morning"));
    }

    /** In the pager: like then unlike of the page's picture, with its count shown and hidden. */
    @Test
    public void likeInPagerTogglesTheUsersLike() throws Exception {
        CurrentUser user = logIn("pagerliker");
        ImagePagerActivity pager = pagerAt("2026-12-16");
        // The picture starts with no likes, so the count view is hidden.
        assertEquals(View.GONE, pager.findViewById(R.id.image_likes_count).getVisibility());

        pager.findViewById(R.id.like_btn).performClick();
        // One like shows the count as 1; unliking back to zero hides the count again.
        waitUntil(() -> text(pager, R.id.image_likes_count).equals("1"));
        assertTrue(likedOnServer(user, "2026-12-16_morning"));

        pager.findViewById(R.id.like_btn).performClick();
        waitUntil(() -> pager.findViewById(R.id.image_likes_count).getVisibility() == View.GONE);
        assertFalse(likedOnServer(user, "2026-12-16_morning"));
    }

    /** Without a user the like button offers register (layout 1) or login (layout 2). */
    @Test
    public void likeWithoutUserOffersRegisterOrLogin() {
        // No user is stored, so the like button opens a dialog offering to register or log in.
        DatabaseHelper.getInstance().deleteUser();
        ImagePagerActivity pager = pagerAt("2026-12-16");
        ShadowActivity shadow = shadowOf(pager);

        pager.findViewById(R.id.like_btn).performClick();
        // Each choice starts SignupActivity, and its what_layout_extra tells which form to show.
        ShadowDialog.getLatestDialog().findViewById(R.id.reg_user_btn).performClick();
        Intent register = shadow.getNextStartedActivity();
        pager.findViewById(R.id.like_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_user_btn).performClick();
        Intent login = shadow.getNextStartedActivity();

        assertEquals(SignupActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(1, register.getIntExtra("what_layout_extra", 0));
        assertEquals(SignupActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("what_layout_extra", 0));
    }

    /** A like the server refuses (user unknown there) toasts the error and counts nothing. */
    @Test
    public void likeRefusedByServerToastsError() throws Exception {
        // The user is added locally only, with no matching register_user call on the server.
        DatabaseHelper.getInstance().addNewUser(new CurrentUser(999999, "ghost", "ghost@mail.com"));
        MainActivity main = mainWithToday();
        BlessingPicture picture = field(main, "mBlessingPicture");
        int before = picture.getLikesCount();

        main.findViewById(R.id.like_btn).performClick();

        String error = main.getString(R.string.text_like_error);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // A refused like leaves the model's count unchanged.
        assertEquals(before, picture.getLikesCount());
    }

    /** The save button stores the picture through MediaStore and toasts its file name. */
    @Test
    public void saveStoresThePictureAndToastsItsName() {
        MainActivity main = mainWithToday();

        main.findViewById(R.id.save_btn).performClick();

        String name = TODAY + "_morning.png";
        // The success toast is the message directly followed by the file name.
        String saved = main.getString(R.string.text_image_saved_success) + name;
        waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Querying MediaStore by display name shows the file was really inserted and not only
        // announced.
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertNotNull(cursor);
            boolean found = false;
            while (cursor.moveToNext()) {
                found |= name.equals(cursor.getString(0));
            }
            assertTrue(found);
        }
    }

    /** Yes, then "Lock screen" sets the picture as the lock wallpaper only, and toasts. */
    @Test
    public void wallpaperChoiceSetsTheLockScreen() {
        MainActivity main = mainWithToday();

        main.findViewById(R.id.wallpaper_btn).performClick();
        // Yes in the first dialog opens a second dialog listing where to set the wallpaper.
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_yes_btn).performClick();
        androidx.appcompat.app.AlertDialog choose = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choose.getListView();
        // Item 1 must be the lock-screen entry of Constants.options before it is clicked.
        assertEquals(Constants.options[1], options.getAdapter().getItem(1));
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);

        String success = main.getString(R.string.text_set_wallpaper_success);
        waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        WallpaperManager wallpapers = WallpaperManager.getInstance(main);
        // The shadow WallpaperManager keeps one bitmap per flag, so a set lock bitmap and an empty
        // system bitmap show the choice was applied to the lock screen alone.
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    /** The share button hands the picture file to a chooser through the app's FileProvider. */
    @Test
    public void shareStartsChooserWithTheProvidersUri() {
        MainActivity main = mainWithToday();
        ShadowActivity shadow = shadowOf(main);
        // Emptying the record first makes the next started activity the share chooser.
        while (shadow.getNextStartedActivity() != null) {
            // drops the reminder permission screen Main opens on start
        }

        main.findViewById(R.id.share_btn).performClick();

        // peekNextStartedActivity waits for the start without consuming it, so the intent is still
        // there for the next line.
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream must be a content Uri of the app's
        // FileProvider authority ending in the picture's file name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertEquals("com.priralin.dailyconfesson.provider", stream.getAuthority());
        assertEquals(TODAY + "_morning.png", stream.getLastPathSegment());
    }

    /** Without the read permission, save asks first; a denial toasts, a grant saves. */
    @Test
    public void saveWithoutPermissionAsksAndFollowsTheAnswer() {
        MainActivity main = mainWithToday();
        // The base setup grants the permissions; denying the first one here forces save to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Utility.READ_WRITE_PERMISSION[0]);

        int code = askForPermissionBySaving(main);
        // The answer is fed straight to onRequestPermissionsResult with the code the activity
        // used, as the system would deliver it.
        main.onRequestPermissionsResult(code, Utility.READ_WRITE_PERMISSION, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_deny_msg), ShadowToast.getTextOfLatestToast());

        // Asking again shows the rationale and request anew; a grant then lets the save finish
        // with its success toast.
        code = askForPermissionBySaving(main);
        main.onRequestPermissionsResult(code, Utility.READ_WRITE_PERMISSION, new int[]{PackageManager.PERMISSION_GRANTED});
        String saved = main.getString(R.string.text_image_saved_success) + TODAY + "_morning.png";
        waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks save, checks the PermissionFragment shows, presses its OK and returns the request code. */
    private static int askForPermissionBySaving(MainActivity main) {
        main.findViewById(R.id.save_btn).performClick();
        // The rationale fragment is added asynchronously, so the test waits until its tag can be
        // found.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("frag_Permission") != null);
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("frag_Permission");
        Dialog dialog = fragment.getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK closes the rationale and issues the permission request, which Robolectric records
        // instead of showing a system prompt.
        waitUntil(() -> !dialog.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Utility.READ_WRITE_PERMISSION[0], request.requestedPermissions[0]);
        // The request code is returned so the caller answers that same request.
        return request.requestCode;
    }
}
