/*
 * Combines the typed number with the country chosen in the picker, then either opens a chat in
 * WhatsApp or WhatsApp Business, or opens the system new-contact screen. The chat is opened with
 * an api.whatsapp.com send link that is bound to one app package. The radio buttons choose the
 * app. Both the send and save buttons show an alert dialog instead when the number field is empty.
 * The clear button only empties the field.
 */
package com.syterio.whatsappbot.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;
import com.syterio.whatsappbot.R;

public class DirectMessageActivity extends androidx.appcompat.app.AppCompatActivity {
    RadioButton whatsappRadio;
    RadioButton whatsappBusinessRadio;
    CountryCodePicker countryCodePicker;
    Button btnsend;
    Button btnclear;
    Button btnsave;
    EditText et;
    /**
     * Application context captured in onCreate; it is used only for the not-installed toasts.
     */
    Context context;

    /**
     * Success of the lookup means the package is installed, and NameNotFoundException means it is
     * not. The GET_ACTIVITIES flag only shapes the discarded PackageInfo.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_direct_message);
        this.context = getApplicationContext();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Send Direct Message");
        this.whatsappRadio = (RadioButton) findViewById(R.id.radiowhatsapp);
        this.whatsappBusinessRadio = (RadioButton) findViewById(R.id.radiowhatsappbusiness);
        this.countryCodePicker = (CountryCodePicker) findViewById(R.id.cpp);
        this.btnsend = (Button) findViewById(R.id.btn_directmessage);
        this.btnclear = (Button) findViewById(R.id.btn_clear);
        this.btnsave = (Button) findViewById(R.id.btn_savecontact);
        this.et = (EditText) findViewById(R.id.et_number);
        this.btnsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Only an empty field is rejected here; text with spaces or other characters goes
                // on to the picker unchanged.
                if (DirectMessageActivity.this.et.getText().toString().isEmpty()) {
                    DirectMessageActivity.this.showNumberError();
                    return;
                }
                // Registering the field on each click lets the picker read its current text.
                // getFullNumber joins the country code and the carrier number without a plus, for
                // example code 91 with 98765 typed gives 9198765.
                DirectMessageActivity.this.countryCodePicker.registerCarrierNumberEditText(DirectMessageActivity.this.et);
                String fullNumber = DirectMessageActivity.this.countryCodePicker.getFullNumber();
                // Both packages are checked on every click, whichever radio button is chosen.
                boolean whatsappInstalled = DirectMessageActivity.this.isPackageInstalled("com.whatsapp");
                boolean businessInstalled = DirectMessageActivity.this.isPackageInstalled("com.whatsapp.w4b");
                // Any state other than the WhatsApp radio being checked falls through to the
                // Business branch, including when neither radio is checked.
                if (DirectMessageActivity.this.whatsappRadio.isChecked()) {
                    if (whatsappInstalled) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://api.whatsapp.com/send?phone=".concat(String.valueOf(fullNumber))));
                        // Binding the intent to the package makes only that app resolve the link,
                        // so it is not opened in a browser.
                        intent.setPackage("com.whatsapp");
                        DirectMessageActivity.this.startActivity(intent);
                        return;
                    }
                    Toast.makeText(DirectMessageActivity.this.context, "Whatsapp is not installed on your device", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (businessInstalled) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://api.whatsapp.com/send?phone=".concat(String.valueOf(fullNumber))));
                    intent.setPackage("com.whatsapp.w4b");
                    DirectMessageActivity.this.startActivity(intent);
                    return;
                }
                Toast.makeText(DirectMessageActivity.this.context, "Whatsapp Business is not installed on your device", Toast.LENGTH_SHORT)
                        .show();
            }
        });
        this.btnclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Only the number text is cleared; the country chosen in the picker is kept.
                DirectMessageActivity.this.et.setText("");
            }
        });
        this.btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (DirectMessageActivity.this.et.getText().toString().isEmpty()) {
                    DirectMessageActivity.this.showNumberError();
                    return;
                }
                // ACTION_INSERT with the raw-contact MIME type opens the contacts app's editor for
                // a new contact, with the phone field prefilled.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                DirectMessageActivity.this.countryCodePicker.registerCarrierNumberEditText(DirectMessageActivity.this.et);
                // The with-plus form is used here, for example +9198765, so the saved contact
                // carries an international number. The chat link above uses the form without a
                // plus.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, DirectMessageActivity.this.countryCodePicker.getFullNumberWithPlus());
                DirectMessageActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The builder needs this activity rather than the application context, because a dialog must
     * be attached to an activity window. The dialog has no buttons, so cancelable is the only way
     * to dismiss it, by Back or an outside tap.
     */
    public final void showNumberError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Error");
        builder.setMessage("Please Enter A Number");
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
    }
}
