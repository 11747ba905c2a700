/*
 * Drives SignupActivity through its register, login and profile layouts against the local picture
 * server that AppTestBase starts. It checks the screen, the toasts, the app's stored current user
 * and, by posting forms itself, what the server holds. Each test opens the activity with a layout
 * number through open, types with fill, clicks, then waits with waitUntil for the server's answer
 * to reach the main looper. The server keeps its accounts for the whole test JVM, so each test
 * builds its user name from a prefix plus System.nanoTime to keep names apart between tests.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.CurrentUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Base64;

import javax.imageio.ImageIO;

public class AccountTest extends AppTestBase {

    /** The user tables outlive a test in this JVM; each test here starts logged out. */
    @Before
    public void logOut() {
        // Removing the stored user makes hasCurrentUser false at the start, which the refusal
        // tests rely on when they assert it is still false after their clicks.
        DatabaseHelper.getInstance().deleteUser();
    }

    /** A typed account is made on the server, stored as current user and its profile shown. */
    @Test
    public void registerMakesAccountStoresUserAndShowsProfile() throws Exception {
        String name = "reg" + System.nanoTime();
        // Layout 1 is the register form; the same activity switches to its profile layout in
        // place, which is why the profile views are later looked up on this same activity.
        SignupActivity activity = open(1);

        fill(activity, R.id.signup_username_et, name);
        fill(activity, R.id.signup_password_et, "secret");
        fill(activity, R.id.signup_re_password_et, "secret");
        activity.findViewById(R.id.signup_ok_btn).performClick();

        // The register request runs off the main thread, so the profile only turns visible after
        // waitUntil has idled the main looper enough times for the reply to be handled.
        waitUntil(() -> activity.findViewById(R.id.profile_user_layout).getVisibility() == View.VISIBLE);
        assertEquals(name, text(activity, R.id.profile_username));
        assertEquals(View.GONE, activity.findViewById(R.id.reg_user_layout).getVisibility());
        CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
        assertEquals(name, user.getUsername());
        // Logging in with the typed password through the server's own API proves the account was
        // created with that password, and the id in the reply must equal the id the app stored.
        JSONObject login = new JSONObject(post("api/login_user", "username=" + name + "&password=secret"));
        assertEquals(1, login.getInt("result"));
        assertEquals(user.getId(), login.getJSONObject("user").getInt("id"));
        assertEquals(activity.getString(R.string.text_user_registered), ShadowToast.getTextOfLatestToast());
        // The wait dialog shown during the request must be dismissed once the reply has been
        // handled.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A picked image is uploaded with the account and comes back as the profile avatar. */
    @Test
    public void registerWithPickedAvatarUploadsItAndShowsIt() throws Exception {
        // A real 40x30 PNG in the app's cache directory serves as the gallery result; its file Uri
        // is handed back through receiveResult as if the picker had returned it.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        String name = "ava" + System.nanoTime();
        SignupActivity activity = open(1);

        activity.findViewById(R.id.signup_avatar_btn).performClick();
        // Clicking the avatar button must start an ACTION_PICK intent, which Robolectric records
        // instead of opening a gallery.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The 40x30 source comes back as a 20x15 bitmap in the preview, so the picked image is
        // shown at half its width and height.
        assertBitmapSize(20, 15, activity.findViewById(R.id.signup_avatar_view));
        fill(activity, R.id.signup_username_et, name);
        fill(activity, R.id.signup_password_et, "pw");
        fill(activity, R.id.signup_re_password_et, "pw");
        activity.findViewById(R.id.signup_ok_btn).performClick();

        ImageView avatar = activity.findViewById(R.id.profile_avatar_view);
        // The profile avatar is set asynchronously after registration, so the test waits for a
        // BitmapDrawable before checking it has the same 20x15 size as the preview.
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertBitmapSize(20, 15, avatar);
        int id = DatabaseHelper.getInstance().getCurrentUser().getId();
        // A result of 1 from get_avatar for the new id is taken as the sign that the server stored
        // the uploaded avatar.
        assertEquals(1, new JSONObject(post("api/get_avatar", "user_id=" + id)).getInt("result"));
    }

    /** Empty or blank fields and unequal passwords are refused before the server. */
    @Test
    public void signUpRefusesEmptyFieldsAndPasswordMismatch() throws Exception {
        String name = "rule" + System.nanoTime();
        SignupActivity activity = open(1);
        View ok = activity.findViewById(R.id.signup_ok_btn);

        fill(activity, R.id.signup_username_et, name);
        fill(activity, R.id.signup_password_et, "pw");
        // A password of only spaces counts as blank, so the fill-all message wins over the
        // mismatch check although the two passwords differ.
        fill(activity, R.id.signup_re_password_et, "   ");
        ok.performClick();
        assertEquals(activity.getString(R.string.text_fill_all_inputs), ShadowToast.getTextOfLatestToast());

        // With all fields filled but unequal, the mismatch message is toasted instead.
        fill(activity, R.id.signup_re_password_et, "other");
        ok.performClick();
        assertEquals(activity.getString(R.string.text_passwords_not_match), ShadowToast.getTextOfLatestToast());

        // An empty user name is refused the same way even though both passwords now agree.
        fill(activity, R.id.signup_username_et, "");
        fill(activity, R.id.signup_re_password_et, "pw");
        ok.performClick();
        assertEquals(activity.getString(R.string.text_fill_all_inputs), ShadowToast.getTextOfLatestToast());

        // No wait dialog was ever created and nothing was stored locally; a login result of 0
        // shows the server never received the account.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        assertEquals(0, new JSONObject(post("api/login_user", "username=" + name + "&password=pw")).getInt("result"));
    }

    /** A taken name is refused by the server; its reason and the error are toasted. */
    @Test
    public void takenUserNameIsRefused() throws Exception {
        String name = "taken" + System.nanoTime();
        // The name is registered directly on the server first, so the app's request with the same
        // name is the second one and must be refused.
        post("api/register_user", "username=" + name + "&password=first&email=e");
        SignupActivity activity = open(1);

        fill(activity, R.id.signup_username_et, name);
        fill(activity, R.id.signup_password_et, "second");
        fill(activity, R.id.signup_re_password_et, "second");
        activity.findViewById(R.id.signup_ok_btn).performClick();

        String error = activity.getString(R.string.text_error_on_registration);
        // Two toasts appear: the app's generic registration error, waited for as the latest, and
        // the server's reason naming the user, checked with showedToast because it is not the
        // latest toast.
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("The username " + name + " is already taken"));
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        // The screen stays on the form: no profile layout, no stored user and the wait dialog
        // closed.
        assertEquals(View.GONE, activity.findViewById(R.id.profile_user_layout).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The server accepts name and password; the user is stored and the profile shown. */
    @Test
    public void loginStoresUserAndShowsProfile() throws Exception {
        String name = "login" + System.nanoTime();
        // The register_user reply carries the user object whose id the app must store after
        // logging in through the form.
        JSONObject reply = new JSONObject(post("api/register_user", "username=" + name + "&password=pw&email=e"));
        // Layout 2 is the login form.
        SignupActivity activity = open(2);

        fill(activity, R.id.login_username_et, name);
        fill(activity, R.id.login_password_et, "pw");
        activity.findViewById(R.id.login_ok_btn).performClick();

        waitUntil(() -> activity.findViewById(R.id.profile_user_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.login_user_layout).getVisibility());
        assertEquals(name, text(activity, R.id.profile_username));
        CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
        assertEquals(reply.getJSONObject("user").getInt("id"), user.getId());
        assertEquals(name, user.getUsername());
    }

    /** A wrong password toasts the login error; empty fields never reach the server. */
    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
        String name = "wrong" + System.nanoTime();
        post("api/register_user", "username=" + name + "&password=right&email=e");
        SignupActivity activity = open(2);

        fill(activity, R.id.login_username_et, name);
        // Only the name is filled; the empty password is refused locally, before any dialog or
        // request.
        activity.findViewById(R.id.login_ok_btn).performClick();
        assertEquals(activity.getString(R.string.text_fill_all_inputs), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        fill(activity, R.id.login_password_et, "wrong");
        activity.findViewById(R.id.login_ok_btn).performClick();
        String error = activity.getString(R.string.text_login_error);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        // After the server refuses the password the login form stays visible and the profile stays
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_user_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.profile_user_layout).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The profile shows name and avatar, fetched once then read from the cache; Logout empties the user tables. */
    @Test
    public void profileCachesAvatarAndLogoutForgetsUser() throws Exception {
        String name = "prof" + System.nanoTime();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The PNG bytes are Base64 encoded and then URL encoded, because the form body is sent as
        // name=value pairs in which the plus, slash and equals signs of Base64 would otherwise be
        // misread.
        String avatar = URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8");
        JSONObject reply = new JSONObject(post("api/register_user",
                "username=" + name + "&password=pw&email=e&avatar_name=a.png&avatar=" + avatar));
        // Storing the server's id locally logs the user in without going through the login form.
        DatabaseHelper.getInstance().addNewUser(new CurrentUser(reply.getJSONObject("user").getInt("id"), name, "e"));
        // These preferences hold the path of the cached avatar file under key_user_avatar_url.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);

        // Layout 3 opens the profile straight away for the stored user.
        SignupActivity first = open(3);
        assertEquals(name, text(first, R.id.profile_username));
        ImageView firstAvatar = first.findViewById(R.id.profile_avatar_view);
        waitUntil(() -> firstAvatar.getDrawable() instanceof BitmapDrawable);
        assertBitmapSize(12, 8, firstAvatar);
        // The first load from the server writes the avatar to a local file whose path is saved in
        // the preferences.
        File cached = new File(prefs.getString("key_user_avatar_url", ""));
        assertTrue(cached.isFile());

        // Overwriting the cached file with a 7x7 image shows which source the second screen reads:
        // 7x7 means the cache, 12x8 would mean the server.
        ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "png", cached);
        SignupActivity second = open(3);
        // It is checked without waitUntil, so the cached avatar must already be in the view when
        // setup returns.
        assertBitmapSize(7, 7, second.findViewById(R.id.profile_avatar_view));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Logout must clear the stored user, drop the cached-avatar preference and finish the
        // activity.
        second.findViewById(R.id.profile_logout_btn).performClick();
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());
        assertNull(DatabaseHelper.getInstance().getCurrentUser());
        assertFalse(prefs.contains("key_user_avatar_url"));
        assertTrue(second.isFinishing());
    }

    /**
     * Builds SignupActivity with the layout number in what_layout_extra and runs it through setup,
     * which creates, starts and resumes it.
     */
    private static SignupActivity open(int layout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class)
                .putExtra("what_layout_extra", layout);
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the view currently holds a BitmapDrawable of exactly that width and height.
     */
    private static void assertBitmapSize(int width, int height, ImageView view) {
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
