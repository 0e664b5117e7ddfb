/*
 * Tests the stored reply rules against a typed message and shows the reply that would be chosen.
 * tryClick lowercases the input and scans the rules from PreferencesStore in list order, taking
 * the first enabled rule that matches in "exact" or "contains" mode. If none matches, it falls
 * back to the first rule whose keyword is "*". The signature is appended when that setting is on.
 * clearClick empties both fields.
 */
package com.syterio.whatsappbot.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syterio.whatsappbot.PreferencesStore;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.util.UiHelper;

import java.util.List;

public class SimulatorActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = SimulatorActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulator);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Simulator");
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

    public void tryClick(View view) {
        Log.d(TAG, "tryClick");

        try {
            EditText txtIncoming = (EditText) findViewById(R.id.txtincoming);
            TextView txtResponse = (TextView) findViewById(R.id.txtresponse);

            // The input is lowercased once here, and each keyword is lowercased at comparison
            // time, so matching ignores case. For example, "Hello There" matches an exact keyword
            // of "hello there".
            String incoming = txtIncoming.getText().toString().toLowerCase();
            String response = "";
            boolean processed = false;

            PreferencesStore prefStore = new PreferencesStore(getApplicationContext());
            List<SearchFilter> fireRules = prefStore.getRules();

            // List order decides: the first enabled match sets the response and break stops the
            // scan.
            for (int i = 0; i < fireRules.size(); i++) {
                SearchFilter fireRule = fireRules.get(i);

                // A matchMode other than "exact" or "contains" never matches in this loop. A "*"
                // keyword in exact mode matches only the input "*".
                if (fireRule.matchMode.compareTo("exact") == 0) {
                    if (fireRule.keyword.toLowerCase().compareTo(incoming) == 0) {
                        // A rule that matches but is disabled does not stop the scan, so later
                        // rules are still tried.
                        if (fireRule.enabled == true) {
                            response = fireRule.label;
                            // When the signature is appended, the reply is followed by two CRLF
                            // line breaks and then the signature. For example, reply "Hi" with
                            // signature "Bot" gives "Hi\r\n\r\nBot".
                            if (prefStore.isAppendSignature()) {
                                response = response + "\r\n";
                                response = response + "\r\n";
                                response = response + prefStore.getSignature();
                            }

                            txtResponse.setText(response);
                            processed = true;
                            break;
                        }
                    }
                } else if (fireRule.matchMode.compareTo("contains") == 0) {
                    // A contains match such as keyword "price" against "what is the price?"
                    // succeeds. An empty keyword matches any input, because every string contains
                    // "".
                    if (incoming.contains(fireRule.keyword.toLowerCase()) == true) {
                        if (fireRule.enabled == true) {
                            response = fireRule.label;
                            if (prefStore.isAppendSignature()) {
                                response = response + "\r\n";
                                response = response + "\r\n";
                                response = response + prefStore.getSignature();
                            }

                            txtResponse.setText(response);
                            processed = true;
                            break;
                        }
                    }
                }

            }

            // The wildcard is looked up every time but used only when the loop found nothing.
            SearchFilter wildcardRule = findWildcardRule(fireRules);
            if (processed == false) {
                if (wildcardRule != null) {
                    // Only the first "*" rule is considered. If it is disabled, no reply is shown
                    // even when a later "*" rule is enabled.
                    if (wildcardRule.enabled == true) {
                        response = wildcardRule.label;
                        if (prefStore.isAppendSignature()) {
                            response = response + "\r\n";
                            response = response + "\r\n";
                            response = response + prefStore.getSignature();
                        }

                        txtResponse.setText(response);
                        processed = true;
                    }
                }
            }

            // A toast is shown when neither a keyword rule nor the wildcard produced a reply.
            if (processed == false) {
                UiHelper.showToast("No rule found", this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            UiHelper.showMessageDialog("Exception: " + ex.getMessage(), this);

        }

    }

    /**
     * Empties both the input and the response fields. No stored data changes.
     */
    public void clearClick(View view) {
        Log.d(TAG, "clearClick");
        EditText txtIncoming = (EditText) findViewById(R.id.txtincoming);
        TextView txtResponse = (TextView) findViewById(R.id.txtresponse);

        txtIncoming.setText("");
        txtResponse.setText("");
    }

    /**
     * Returns the first rule whose keyword equals "*", regardless of its enabled flag or
     * matchMode, or null when there is none. Ignoring case has no effect for "*".
     */
    private static SearchFilter findWildcardRule(List<SearchFilter> rules) {
        for (int i = 0; i < rules.size(); i++) {
            SearchFilter fireRule = rules.get(i);
            if (fireRule.keyword.equalsIgnoreCase("*")) {
                return fireRule;
            }
        }
        return null;
    }

}
