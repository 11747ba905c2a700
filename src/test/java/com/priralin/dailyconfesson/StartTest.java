/*
 * Robolectric tests for startup and exit: the SplashScreen ad and its offline dialog,
 * MainActivity's offline alert and notification permission request, the privacy policy page, and
 * back-button exit rules kept in the "daily_verses_preferences" preferences. goOffline clears the
 * active network in the shadow ConnectivityManager and returns the old one, so a test can go back
 * online later. pressBack sends a full back key press and then drains the main looper.
 * noInternetDialog waits for the dialog that has txtExit. touchMode runs before each test.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

public class StartTest extends AppTestBase {

    /** Drops the network and returns the one that was active. */
    private static NetworkInfo goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network info is how the shadow reports that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return online;
    }

    private static void pressBack(Activity activity) {
        // Both key down and key up are sent, because Activity handles back on key up after a
        // tracked down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling runs the toast, dialog or finish work that the back handling posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As on a phone: no view holds key focus (else the tab strip would take the first back key). */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** The app-open ad closes, the splash finishes and MainActivity opens with its three tabs. */
    @Test
    public void splashShowsTheAdThenOpensMainWithItsTabs() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash finishing means the ad flow is over and the next activity was started.
        waitUntil(splash::isFinishing);

        // The ad fragment tagged "frag_ads_show" is gone once the ad closes.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("frag_ads_show"));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The tab views sit inside the inner strip at child 0 of the tabs view.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = {"Today", "Popular", "Favourite"};
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Titles are compared ignoring case, so the check does not depend on how the tab text
            // is styled.
            assertTrue(titles[i].equalsIgnoreCase(((TextView) tabs.getChildAt(i)).getText().toString()));
        }
    }

    /** Offline: the no-internet dialog instead of MainActivity; Settings opens the system settings and, back online, MainActivity follows; Exit finishes. */
    @Test
    public void offlineSplashShowsNoInternetDialog() {
        NetworkInfo online = goOffline();
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        Dialog dialog = noInternetDialog();
        assertTrue(dialog.isShowing());

        // Settings starts the system settings, closes the dialog and leaves the splash running.
        dialog.findViewById(R.id.txtSetting).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // getNextStartedActivity consumes the queue, so null here shows that nothing else was
        // started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(dialog.isShowing());
        assertFalse(splash.isFinishing());
        shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        // The network is restored, then a full stop/restart cycle, as on return from settings,
        // makes the splash go on to MainActivity and finish.
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        goOffline();
        SplashScreen again = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // getLatestDialog would still return the first dialog, so the wait is for a different one,
        // created by the new splash.
        waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        noInternetDialog().findViewById(R.id.txtExit).performClick();
        assertTrue(again.isFinishing());
        // Exit finishes the splash and starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static Dialog noInternetDialog() {
        // Requiring txtExit tells the no-internet dialog apart from any other dialog shown
        // meanwhile.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtExit) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** MainActivity offline: a no-connection toast and an alert on resume whose OK closes the app. */
    @Test
    public void offlineMainAlertsAndClosesOnOk() {
        goOffline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Offline, MainActivity shows both a no-connection toast and an alert.
        assertEquals(main.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the finish that follows the OK click run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** MainActivity start asks for the post-notification permission (code 101) only when it is missing; consent follows even a denial. */
    @Test
    public void mainAsksForNotificationPermissionOnlyWhenMissing() throws Exception {
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the permission granted by default, startup requests nothing.
        assertNull(shadowOf(granted).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the permission is denied, a new MainActivity requests POST_NOTIFICATIONS with
        // request code 101.
        assertEquals(101, shadowOf(denied).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // consentInformation is null until the permission result arrives; a denial still sets it,
        // so consent does not depend on the answer.
        assertNull(field(denied, "consentInformation"));
        denied.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(field(denied, "consentInformation"));
    }

    /** The privacy button opens the bundled policy in a WebView; its loading dialog closes when the page is done. */
    @Test
    public void privacyButtonShowsBundledPolicy() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears starts from setup so the next intent read is the privacy button's.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btn_privacy).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        WebView web = policy.findViewById(R.id.webviewPolicy);
        ShadowWebView shadowWeb = shadowOf(web);
        // The policy is loaded from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/privacypolicy.html", shadowWeb.getLastLoadedUrl());
        try (InputStream html = policy.getAssets().open("privacypolicy.html")) {
            // read() returns -1 at end of stream, so a value of 0 or more proves the asset exists
            // and is not empty.
            assertTrue(html.read() >= 0);
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The shadow WebView does not load pages, so the test calls onPageFinished by hand to
        // close the loading dialog.
        shadowWeb.getWebViewClient().onPageFinished(web, shadowWeb.getLastLoadedUrl());
        assertFalse(loading.isShowing());
    }

    /** On first run, back at the today/yesterday choice toasts once and exits on the second press. */
    @Test
    public void doubleBackExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On first run the today/yesterday choice container is visible.
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.typeContainer).getVisibility());

        pressBack(main);
        assertEquals("Press back button again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        pressBack(main);
        assertTrue(main.isFinishing());
        // Exiting clears the "firstrun" flag, so the next start uses the exit dialog tiers.
        assertFalse(main.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE).getBoolean("firstrun", true));
    }

    /** Exit tiers: after the first run back shows the exit dialog; Not Now sets the 3-day tier (double-back) until it is 3 days old. */
    @Test
    public void exitDialogNotNowSetsThreeDayTier() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so MainActivity reads the flag during setup.
        prefs.edit().putBoolean("firstrun", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        pressBack(main);
        MaterialDialog exit = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Not Now", exit.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("Rate App", exit.getActionButton(DialogAction.NEUTRAL).getText().toString());
        assertEquals("Exit App", exit.getActionButton(DialogAction.NEGATIVE).getText().toString());
        exit.getActionButton(DialogAction.POSITIVE).performClick();
        // Not Now stores "3days" as true.
        assertTrue(prefs.getBoolean("3days", false));
        assertFalse(main.isFinishing());

        pressBack(main);
        assertEquals("Press back button again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(exit.isShowing());
        // In the 3-day tier, back gives the double-back toast and no new dialog, so the latest
        // dialog is still the dismissed one.
        assertEquals(exit, ShadowDialog.getLatestDialog());

        // Moves "3days_value" back by 4 × 24 × 3600 = 345,600, which is four days if the value is
        // in seconds, so the next start expects the tier to have run out and the exit dialog to
        // show again.
        prefs.edit().putLong("3days_value", prefs.getLong("3days_value", 0) - 4 * 24 * 3600).commit();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(later);
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != exit && again.isShowing());
        // Exit App finishes the activity.
        again.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(later.isFinishing());
    }
}
