/*
 * Builds a form for a message rule made of an incoming text, a reply text, a match mode and a
 * sender scope, and saves it through a server call. onCreateView wires the inputs and dialogs, and
 * when the host activity's intent carries a "rule" extra it preloads the form through loadRule so
 * that editRuleId keeps the existing id. buildRule turns the current form state into a
 * SearchFilter, which both the simulator button and addRuleClick use. addRuleClick runs on a
 * worker thread, rejects duplicates of stored rules, sends the rule, replaces the stored rules
 * with the list the server returns and finishes the host activity.
 */
package com.syterio.whatsappbot.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.syterio.whatsappbot.ApiClient;
import com.syterio.whatsappbot.AppConfig;
import com.syterio.whatsappbot.PreferencesStore;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.util.UiHelper;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRuleFragment extends Fragment {
    private static final String TAG = AddRuleFragment.class.getName();

    private View rootView;
    AppCompatButton addRuleButton, allButton;
    TextInputEditText incomingInput, responseInput;
    ImageView exactInfoIcon, containsInfoIcon;
    RadioButton contactRadio, groupRadio, bothRadio, exactRadio, containsRadio;

    /**
     * Zero means a new rule; any other value is the id of the rule being edited and is reused as
     * its rowId when saving.
     */
    private long editRuleId = 0;

    /**
     * Created by setupProgressDialog during onCreateView, so showProgress and hideProgress must
     * not be called before the view is built.
     */
    protected ProgressDialog progressDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");


        // The false argument leaves attaching the view to the fragment manager; attaching it to
        // container here as well would add it twice.
        this.rootView = inflater.inflate(R.layout.activity_new_rule, container, false);

        addRuleButton = rootView.findViewById(R.id.btnaddrule);
        incomingInput = rootView.findViewById(R.id.txtincoming);
        responseInput = rootView.findViewById(R.id.txtresponse);
        allButton = rootView.findViewById(R.id.btn_all);

        exactRadio = rootView.findViewById(R.id.radioexact);
        containsRadio = rootView.findViewById(R.id.radiocontains);
        contactRadio = rootView.findViewById(R.id.radiocontact);
        groupRadio = rootView.findViewById(R.id.radiogroup);
        bothRadio = rootView.findViewById(R.id.radioboth);

        exactInfoIcon = rootView.findViewById(R.id.img_exactinfo);
        containsInfoIcon = rootView.findViewById(R.id.img_containsinfo);

        // The two info icons only open explanation dialogs and leave the form unchanged.
        exactInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Incoming message should match exactly. \n\nExample \nRule = Hi\nIncoming message = Hi")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Exact match");
                alert.show();
            }
        });

        containsInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Rule text existing at any place in the incoming message. \n\nExample \nRule = Hey\nIncoming message = Hey How are you?")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Similarity match");
                alert.show();
            }
        });

        // The two match-mode buttons are kept exclusive by hand: checking one unchecks the other,
        // so at most one mode is selected at a time.
        exactRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    containsRadio.setChecked(false);
                }
            }
        });
        containsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    exactRadio.setChecked(false);
                }
            }
        });

        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are trimmed only for this check; buildRule stores them untrimmed, so "
                // Hi" is saved with its leading space.
                if (incomingInput.getText().toString().trim().isEmpty()) {
                    incomingInput.setError("Field is required");
                    incomingInput.requestFocus();
                    return;
                }
                if (responseInput.getText().toString().trim().isEmpty()) {
                    responseInput.setError("Field is required");
                    responseInput.requestFocus();
                    return;
                }
                addRuleClick(v);
            }
        });

        // The field is reassigned to the simulate button; the save listener set above stays
        // attached to the first button.
        addRuleButton = rootView.findViewById(R.id.btnsimulate);
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The simulator receives an unsaved rule built from the current form, so a rule
                // can be tried before saving; no required-field check runs on this path.
                SearchFilter f = buildRule();
                Intent intent = new Intent(getActivity(), SimulatorActivity.class);
                intent.putExtra("rule", f);

                startActivity(intent);

            }
        });

        // if came to edit rule screen then preload form
        if (getActivity().getIntent() != null && getActivity().getIntent().getSerializableExtra("rule") != null) {
            // The cast expects a SearchFilter under "rule"; any other serializable stored under
            // that key would throw ClassCastException here.
            loadRule((SearchFilter) getActivity().getIntent().getSerializableExtra("rule"));
        }

        // setup custom progress dialog
        setupProgressDialog();

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presets a catch-all rule: the "*" keyword with exact match and contact scope,
                // the scope the dialog text recommends over group or both.
                exactRadio.setChecked(true);
                contactRadio.setChecked(true);
                incomingInput.setText("*");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("If *(symbol) was set as incoming message, it will reply to all messages if its not matched with existing rules. And we are always suggesting you to making this rule only for individuals not for groups and both.\n\nExample \nRule = *\nIncoming message = Any text..")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Reply to all messages");
                alert.show();
            }
        });

        return this.rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * fillForm clears editRuleId, so the id must be set after it; swapping these two lines would
     * save an edited rule as a new one.
     */
    private void loadRule(SearchFilter r) {
        fillForm(r);
        editRuleId = r.rowId;
    }

    public final void fillForm(SearchFilter r) {

        editRuleId = 0;

        incomingInput.setText(r.keyword);
        responseInput.setText(r.label);

        //match type
        Log.d(TAG, "match: " + r.matchMode);
        // compareTo returning 0 means the strings are equal; any value other than "exact" selects
        // contains, and a null matchMode would throw NullPointerException.
        if (r.matchMode.compareTo("exact") == 0) {
            exactRadio.setChecked(true);
        } else {
            containsRadio.setChecked(true);
        }

        //sender
        Log.d(TAG, "sender: " + r.scope);
        // Scope values other than "both" and "group" fall through to contact, so the form always
        // shows one sender option selected.
        if (r.scope.compareTo("both") == 0) {
            bothRadio.setChecked(true);
        } else if (r.scope.compareTo("group") == 0) {
            groupRadio.setChecked(true);
        } else {
            contactRadio.setChecked(true);
            Log.d(TAG, "checked contact");
        }
    }

    /**
     * Texts are copied as typed and the rule is marked enabled; if no button in a group is
     * checked, scope or matchMode keeps whatever a new SearchFilter holds. rowId is not set here;
     * addRuleClick assigns it.
     */
    private SearchFilter buildRule() {
        SearchFilter r = new SearchFilter();

        r.keyword = incomingInput.getText().toString();
        r.label = responseInput.getText().toString();
        r.enabled = true;

        // sender
        if (contactRadio.isChecked()) {
            r.scope = "contact";
        } else if (groupRadio.isChecked()) {
            r.scope = "group";
        } else if (bothRadio.isChecked()) {
            r.scope = "both";
        }

        //match type
        if (exactRadio.isChecked()) {
            r.matchMode = "exact";
        } else if (containsRadio.isChecked()) {
            r.matchMode = "contains";
        }

        return r;
    }

    // custom progress dialog code
    private void setupProgressDialog() {
        // prepare the dialog box
        progressDialog = new ProgressDialog(getActivity());
        // make it so it cannot be cancelled with its back button
        progressDialog.setCancelable(false);
        // Set progressdialog message
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    /**
     * These are called from the worker thread in addRuleClick, so dialog access is posted to the
     * UI thread; getActivity() returns null once the fragment is detached, which would throw here.
     */
    protected final void showProgress() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        });
    }

    protected final void hideProgress() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    public void addRuleClick(final View view) {
        Log.d(TAG, "addRuleClick");

        // Network and storage work runs off the UI thread; UI updates inside go through
        // showProgress, hideProgress, UiHelper and runOnUiThread.
        new Thread() {
            public void run() {
                showProgress();

                try {

                    PreferencesStore store = new PreferencesStore(getContext());
                    SearchFilter newRule = buildRule();

                    // if editing then keep the id as is
                    if (editRuleId == 0) {
                        // A new rule takes the current epoch time in milliseconds as its id, so
                        // two rules saved within the same millisecond would share an id.
                        newRule.rowId = new Date().getTime();
                    } else {
                        newRule.rowId = editRuleId;
                    }

                    // first check whether there is a rule like this
                    List<SearchFilter> rules = store.getRules();
                    // The loop stops at the first stored rule that isDuplicateOf reports, hides
                    // the spinner and returns without calling the server or closing the screen.
                    for (int i = 0; i < rules.size(); i++) {
                        if (rules.get(i).isDuplicateOf(newRule)) {
                            hideProgress();
                            UiHelper.showMessageDialog("Another rule with same configuration exists", getActivity());
                            return;
                        }
                    }

                    // The profile index is sent as text; for example, index 3 becomes "3".
                    JSONObject response = ApiClient.saveRule(newRule, String.valueOf(AppConfig.profile.index));

                    hideProgress();

                    // Any status other than 200 only shows a toast; in both branches the host
                    // activity is finished afterwards.
                    if (response.getInt("status") == 200) {
                        // store the rules returned by the server

                        List<SearchFilter> newRuleList = new Vector<>();
                        // The server's list replaces all stored rules, and if the response lacks
                        // "rules" the stored list becomes empty. enabled is not read from the
                        // rows, so those rules keep the SearchFilter default.
                        if (response.has("rules")) {
                            JSONArray arr = response.getJSONArray("rules");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject row = arr.getJSONObject(i);
                                SearchFilter r = new SearchFilter();
                                // A missing key or wrong type throws JSONException, which lands in
                                // the catch below before setRules runs, so the stored rules stay
                                // unchanged.
                                r.rowId = row.getLong("id");
                                r.keyword = row.getString("incoming");
                                r.label = row.getString("reply");
                                r.matchMode = row.getString("message_match");
                                r.scope = row.getString("sender");

                                newRuleList.add(r);
                            }
                        }

                        store.setRules(newRuleList);

                        UiHelper.showToast("Rule saved", getActivity());

                    } else {
                        UiHelper.showToast("Try again..!", getActivity());
                    }

                    // finish must run on the UI thread, so it is posted there; getActivity is read
                    // again inside the runnable when it executes.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            getActivity().finish();
                        }
                    });
                } catch (Exception e) {
                    // Every failure, including JSON parsing errors, is reported as a connection
                    // problem, and the screen stays open so the user can retry.
                    Log.e(TAG, "Exception: " + e.getMessage());
                    hideProgress();
                    UiHelper.showMessageDialog("Please check your internet connection.", getActivity());
                }
            }
        }.start();
    }
}
