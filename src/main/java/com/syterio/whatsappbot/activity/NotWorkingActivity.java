/*
 * Offers shortcuts to three system settings screens: battery optimization, notification listener
 * access, and application settings. Each button starts a Settings intent. The back key and the up
 * arrow both finish the screen.
 */
package com.syterio.whatsappbot.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.appcompat.widget.AppCompatButton;

import com.syterio.whatsappbot.R;

public class NotWorkingActivity extends androidx.appcompat.app.AppCompatActivity {
    AppCompatButton batteryButton, notificationButton, settingsButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_working);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Not Working?");

        batteryButton = (AppCompatButton) findViewById(R.id.btn_batteryoptimize);
        notificationButton = (AppCompatButton) findViewById(R.id.btn_notificationaccess);
        settingsButton = (AppCompatButton) findViewById(R.id.btn_settings);

        batteryButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS needs API 23 (M). Older versions
                // open this app's details page through a package: URI built from getPackageName().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Go to Settings-Battery Optimization
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } else {
                    // Go to App's Settings Page
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        notificationButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opens the system list where notification listener access is granted.
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                startActivity(intent);
            }
        });

    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The up arrow (android.R.id.home) finishes the screen. The superclass result is still
     * returned for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
