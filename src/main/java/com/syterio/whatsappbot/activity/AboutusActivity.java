/*
 * Shows the app name and the installed version name under an action bar with an up arrow; back and
 * up both finish the activity.
 */
package com.syterio.whatsappbot.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.syterio.whatsappbot.R;

/**
 * About screen: the app's name and version.
 */
public class AboutusActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("About us");

        ((TextView) findViewById(R.id.txt_appname)).setText(getString(R.string.app_name));
        // The version is looked up for this package; if the lookup fails, the version line is left
        // empty instead of crashing the screen.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txt_version)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException ex) {
            ((TextView) findViewById(R.id.txt_version)).setText("");
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Finishes on the up item but still hands every item to the superclass and returns its result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
