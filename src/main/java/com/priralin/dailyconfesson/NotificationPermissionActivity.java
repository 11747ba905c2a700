/*
 * Screen that sends the user to the system setting for exact alarms. onResume recomputes
 * isScheduleAlarm each time the screen becomes visible, including on return from that setting. The
 * card button then either opens the system request screen or, when the permission is already held,
 * shows a dialog saying so.
 */
package com.priralin.dailyconfesson;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class NotificationPermissionActivity extends AppCompatActivity {
    AlarmManager alarmManager;
    boolean isScheduleAlarm = false;
    private CardView cardPermissionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_notification_permission);
        setupUI();
    }

    private void setupUI() {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        cardPermissionButton = findViewById(R.id.cardPermissionButton);

        cardPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScheduleAlarm) {

                    new MaterialDialog.Builder(NotificationPermissionActivity.this)
                            .title(R.string.app_name)
                            .theme(Theme.LIGHT)
                            .content(R.string.already_grant_permisson)
                            .positiveText(R.string.ok)
                            .show();

                } else {
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Android 12 (API 31) introduced the exact-alarm permission; earlier versions are treated
        // as already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isScheduleAlarm = alarmManager.canScheduleExactAlarms();
        } else {
            isScheduleAlarm = true;
        }


    }
}
