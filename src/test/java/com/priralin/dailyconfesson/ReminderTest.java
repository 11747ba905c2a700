/*
 * Robolectric tests for the daily reminder: whether the alarm is set depends on the exact-alarm
 * grant, the settings dialog reschedules it, DailyAMAlarmReceiver posts the notification, and a
 * tap on that notification leads MainActivity to the picture of the day. alarms() reads the shadow
 * AlarmManager's scheduled list. assertDailyAlarm checks the receiver an alarm targets and whether
 * its trigger time is the next occurrence after a timestamp taken just before the action. Tests
 * that expect an alarm at startup call setCanScheduleExactAlarms(true) before they build
 * MainActivity, while the test without the grant expects no alarm.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.priralin.dailyconfesson.alarmrecievers.DailyAMAlarmReceiver;
import com.priralin.dailyconfesson.model.BlessingPicture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.util.Calendar;
import java.util.List;

public class ReminderTest extends AppTestBase {

    private static List<ScheduledAlarm> alarms() {
        // Returns every alarm currently held by the shadow AlarmManager; the tests expect exactly
        // one, so rescheduling has to replace the alarm rather than add another.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }

    /** The alarm goes to DailyAMAlarmReceiver at hour:minute, the next such time within a day. */
    private static void assertDailyAlarm(ScheduledAlarm alarm, int hour, int minute, long before) {
        // The alarm's operation is a PendingIntent whose saved intent names the receiver class it
        // will broadcast to.
        assertEquals(DailyAMAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar trigger = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so hour and minute are compared in
        // local time.
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, trigger.get(Calendar.MINUTE));
        // ahead must lie in (-1 min, 24 h + 1 min]. For example, with before at 10:00, a 9:00
        // alarm for the next day gives ahead = 23 h = 82,800,000 ms and passes, while a 9:00 alarm
        // on the same day gives -1 h and fails.
        long ahead = alarm.triggerAtTime - before;
        assertTrue(ahead > -60_000 && ahead <= 24 * 3600_000L + 60_000);
    }

    /** With the exact-alarm grant the settings dialog's time picker and OK replace the 9:00 alarm by the chosen time. */
    @Test
    public void settingsDialogReschedulesTheDailyAlarm() {
        // The grant must be set before setup, because MainActivity's startup is what schedules the
        // alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long before = ShadowSystem.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, alarms().size());
        assertDailyAlarm(alarms().get(0), 9, 0, before);

        main.findViewById(R.id.settings_btn).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        TextView chosen = settings.findViewById(R.id.txtTimerSelected);
        // The label prints the minute unpadded, so 9:00 shows as "9:0".
        assertTrue(chosen.getText().toString().endsWith(" - 9:0"));
        settings.findViewById(R.id.imgtimer).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(18, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the picker's time-set handling that updates the label.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chosen.getText().toString().endsWith(" - 18:45"));

        // before is taken again because the new alarm time is computed when OK is pressed.
        before = ShadowSystem.currentTimeMillis();
        settings.findViewById(R.id.settings_ok_btn).performClick();
        // Still exactly one alarm: the 9:00 alarm was replaced by the 18:45 one.
        assertEquals(1, alarms().size());
        assertDailyAlarm(alarms().get(0), 18, 45, before);
        assertFalse(settings.isShowing());
    }

    /** Without the grant: no alarm yet; settings leads to NotificationPermissionActivity, whose card opens the system page, or a dialog once granted; the next start sets the alarm. */
    @Test
    public void withoutExactAlarmGrantSettingsAsksForIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the grant, MainActivity's startup schedules nothing.
        assertTrue(alarms().isEmpty());
        // Clears the activity starts recorded during setup, so the next one read comes from the
        // settings click.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.settings_btn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationPermissionActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<NotificationPermissionActivity> controller =
                Robolectric.buildActivity(NotificationPermissionActivity.class, started).setup();
        NotificationPermissionActivity permission = controller.get();
        permission.findViewById(R.id.cardPermissionButton).performClick();
        // Without the grant, the permission card opens the system page that asks for exact alarms.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(permission).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Runs a pause and resume, as when the user returns from the system page; with the grant
        // now set, the same card starts nothing and shows a dialog instead.
        controller.pause().resume();
        permission.findViewById(R.id.cardPermissionButton).performClick();
        assertNull(shadowOf(permission).getNextStartedActivity());
        MaterialDialog granted = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(granted.isShowing());
        assertEquals(permission.getString(R.string.already_grant_permisson), granted.getContentView().getText().toString());

        long before = ShadowSystem.currentTimeMillis();
        // A new MainActivity started after the grant schedules the default 9:00 alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, alarms().size());
        assertDailyAlarm(alarms().get(0), 9, 0, before);
    }

    /** The daily alarm posts the notification and arms the next day; tapping it makes MainActivity show that date's picture. */
    @Test
    public void reminderNotificationOpensTodaysPicture() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AlarmManager alarmManager = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);

        long before = ShadowSystem.currentTimeMillis();
        // fireAlarm delivers the alarm's broadcast to the receiver, and idling the looper lets the
        // work it posts run.
        shadowOf(alarmManager).fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().size());
        // The receiver leaves exactly one alarm, again at 9:00 and within a day of before, so the
        // next day is armed.
        assertDailyAlarm(alarms().get(0), 9, 0, before);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(main.getString(R.string.text_notification_ready), shadowOf(posted.get(0)).getContentText());

        // The tap intent carries today's date as "alarm_date_extra", which MainActivity uses to
        // pick the picture.
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(TODAY, tapped.getStringExtra("alarm_date_extra"));
        // newIntent delivers the tap to the running activity, not through a fresh onCreate.
        controller.newIntent(tapped);
        ImageView image = main.findViewById(R.id.blessing_image);
        // The image loads asynchronously, so the test waits for a drawable before it reads the
        // picture field.
        waitUntil(() -> image.getDrawable() != null);
        BlessingPicture picture = field(main, "mBlessingPicture");
        assertEquals(TODAY, picture.getShowDate());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_block).getVisibility());
        // The action buttons are shown and the today/yesterday choice is hidden, because the date
        // comes from the notification.
        assertEquals(View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
    }

    /** When the app is not running: the notification's intent starts MainActivity on that date's picture, no choice over it. */
    @Test
    public void reminderTappedOnAColdStartOpensTodaysPicture() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with an empty intent and no running activity, as when
        // the alarm fires while the app is closed.
        new DailyAMAlarmReceiver().onReceive(app, new Intent());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);

        // Building MainActivity from the notification's saved intent sends the date through
        // onCreate instead of onNewIntent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup().get();

        ImageView image = main.findViewById(R.id.blessing_image);
        waitUntil(() -> image.getDrawable() != null);
        assertEquals(TODAY, ((BlessingPicture) field(main, "mBlessingPicture")).getShowDate());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_block).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.typeContainer).getVisibility());
    }
}
