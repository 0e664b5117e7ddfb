/*
 * Shows and edits four stored settings: two switches kept in ToggleSettings, a signature-append
 * switch, and the signature text. onCreate copies the values from PreferencesStore into the views.
 * Nothing is saved until updateClick writes all four back, so edits are lost if the screen is left
 * without it.
 */
package com.syterio.whatsappbot.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.syterio.whatsappbot.PreferencesStore;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.model.ToggleSettings;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = SettingsActivity.class.getName();
    /**
     * Created in onCreate and reused by updateClick, which must therefore run after onCreate.
     */
    private PreferencesStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Settings");

        Switch switchWhatsApp = (Switch) findViewById(R.id.switchwhatsapp);
        Switch switchWhatsAppBusiness = (Switch) findViewById(R.id.switchwhatsappbusiness);

        prefs = new PreferencesStore(this);
        ToggleSettings toggleSettings = prefs.getSettings();
        // switchwhatsapp shows soundEnabled and switchwhatsappbusiness shows vibrationEnabled.
        // updateClick writes back with the same pairing, so a change to one side must be matched
        // on the other.
        switchWhatsApp.setChecked(toggleSettings.soundEnabled);
        switchWhatsAppBusiness.setChecked(toggleSettings.vibrationEnabled);

        Switch switchAppendSignature = (Switch) findViewById(R.id.switchappend);
        switchAppendSignature.setChecked(prefs.isAppendSignature());

        EditText txtSignature = (EditText) findViewById(R.id.txtsignature);
        txtSignature.setText(prefs.getSignature());

    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateClick(View view) {
        Log.d(TAG, "updateClick");
        Switch switchWhatsApp = (Switch) findViewById(R.id.switchwhatsapp);
        Switch switchWhatsAppBusiness = (Switch) findViewById(R.id.switchwhatsappbusiness);

        // Starts from the stored object, and only these two fields are set before saving it back.
        ToggleSettings toggleSettings = prefs.getSettings();
        toggleSettings.soundEnabled = switchWhatsApp.isChecked();
        toggleSettings.vibrationEnabled = switchWhatsAppBusiness.isChecked();
        prefs.setSettings(toggleSettings);

        Switch switchAppendSignature = (Switch) findViewById(R.id.switchappend);
        prefs.setAppendSignature(switchAppendSignature.isChecked());

        EditText txtSignature = (EditText) findViewById(R.id.txtsignature);
        // The text is saved as typed, including an empty string.
        prefs.setSignature(txtSignature.getText().toString());

        com.syterio.whatsappbot.util.UiHelper.showToast("Settings updated", this);
    }

}
