/*
 * Signs the user in with a Google account and then with the app's server. onCreate sets up the
 * sign-in client and the button, and starts a thread that fetches the terms URL. A button click
 * launches the sign-in intent with request code 3500. onActivityResult hands the result to
 * handleSignInTask, which builds a ContactInfo and passes it to loginToServer on a new thread. On
 * status 200, the server's user becomes AppConfig.profile and is stored along with the paid status
 * and rules, then HomeActivity replaces this screen; other outcomes show a dialog.
 */
package com.syterio.whatsappbot.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syterio.whatsappbot.AppConfig;
import com.syterio.whatsappbot.ApiClient;
import com.syterio.whatsappbot.PreferencesStore;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.model.ContactInfo;
import com.syterio.whatsappbot.model.ReplyTemplate;
import com.syterio.whatsappbot.model.SearchFilter;

import java.util.List;
import java.util.Vector;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = LoginActivity.class.getName();
    /**
     * Set to this before initProgressDialog, which builds the dialog with it. showProgress and
     * hideProgress post through it.
     */
    Activity activity;
    private GoogleSignInClient signInClient;
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;
        initProgressDialog();

        // A failure while building the client or the button is reported and logged. signInClient
        // may then stay null, and googleLoginClick's catch shows the error dialog instead.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().
                    build();

            // Build a GoogleSignInClient with the options specified by gso.
            signInClient = GoogleSignIn.getClient(this, gso);

            SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
            signInButton.setSize(SignInButton.SIZE_STANDARD);

            // Routes button clicks to googleLoginClick.
            findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onClick");
                    googleLoginClick(view);
                }
            });

        }catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, "Exception: " + ex.getMessage());
        }

        // The config request runs off the UI thread. Only a status of 200 updates
        // AppConfig.termsUrl; any other outcome leaves its earlier value in place.
        Thread thBackConfig = new Thread() {
            public void run() {
                try{
                    showProgress();
                    org.json.JSONObject objBackRes = ApiClient.getBackConfig();
                    hideProgress();

                    int status = objBackRes.getInt("status");
                    if (status == 200) {
                        org.json.JSONObject objback = objBackRes.getJSONObject("back_config");
                        AppConfig.termsUrl = objback.getString("terms_conditions_url");
                    }
                }catch(Exception ex){
                    // The dialog is hidden here as well, so a failed request or parse does not
                    // leave it on screen.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    hideProgress();
                }


            }
        };
        thBackConfig.start();

    }

    /**
     * Opens AppConfig.termsUrl only when it is not empty. A failure to open it is reported and
     * shown as a toast.
     */
    public void termsClick(View v) {
        String redirectUrl = AppConfig.termsUrl;
        Log.d(TAG, "redirect_url: " + redirectUrl);
        if (redirectUrl.compareTo("") != 0) {
            try {
                com.syterio.whatsappbot.util.UiHelper.openUrl(redirectUrl, this);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                com.syterio.whatsappbot.util.UiHelper.showToast("Exception in opening url: " + ex.getMessage(), this);
            }
        }
    }

    public void googleLoginClick(View view) {
        Log.d(TAG, "googleLoginClick");
        try {
            Intent signInIntent = signInClient.getSignInIntent();
            // Request code 3500 is the value onActivityResult checks to recognise the sign-in
            // result.
            startActivityForResult(signInIntent, 3500);

        }catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            String msg = "Exception in googleLoginClick: " + ex.getMessage();
            Log.e(TAG, msg);
            com.syterio.whatsappbot.util.UiHelper.showMessageDialog("Error in starting Google Intent", this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in Intent of the GoogleSignInClient
        if (requestCode == 3500) {
            try{
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInTask(task);
            }catch(Exception ex){
                String msg = "Exception in onActivityResult: " + ex.getMessage();
                Log.e(TAG, msg);
                com.syterio.whatsappbot.util.UiHelper.showMessageDialog("Error in processing Google Signin response", this);
            }

        }
    }

    /**
     * Turns the signed-in Google account into a ContactInfo and hands it to the server login. The
     * phone is left empty and the signup type is fixed to "google".
     */
    private void handleSignInTask(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a sign-in failure as an ApiException, which is handled by the
            // first catch below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String firstname = account.getGivenName();
            String familyname = account.getFamilyName();
            String email = account.getEmail();
            String userid = account.getId();
            // Stays an empty string when the account has no photo. The drawer then skips loading a
            // picture.
            String profilePicUrl = "";
            if (account.getPhotoUrl() != null) {
                Uri profileurl = account.getPhotoUrl();
                profilePicUrl = profileurl.toString();
            }

            ContactInfo appuser = new ContactInfo();
            appuser.userId = userid;
            // A missing first or family name is left out of the name.
            appuser.name = ((firstname != null ? firstname : "") + " " + (familyname != null ? familyname : "")).trim();
            appuser.email = email;
            appuser.profilePicUrl = profilePicUrl;
            appuser.phone = "";
            appuser.signupType = "google";

            String msg = "Name: " + appuser.name + "\n";
            msg += "Email: " + appuser.email + "\n";
            msg += "profilePic: " + appuser.profilePicUrl;
            Log.d(TAG, msg);

            loginToServer(appuser);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            String msg = "ApiException in handleSignInResult: " + String.valueOf(e.getStatusCode()) + "," + e.getMessage();
            Log.e(TAG, msg);
            // 12501: the user cancelled the sign-in
            if (e.getStatusCode() != 12501) {
                com.syterio.whatsappbot.util.UiHelper.showMessageDialog("Error in processing Google API Response." +
                        "Status Code: " + String.valueOf(e.getStatusCode()), this);
            }


        } catch (Exception ex) {
            String msg = "Exception in handleSignInResult: " + ex.getMessage();
            Log.e(TAG, msg);
            FirebaseCrashlytics.getInstance().recordException(ex);
            com.syterio.whatsappbot.util.UiHelper.showMessageDialog("Unknown error in Google API", this);
        }

    }

    /**
     * Runs ApiClient.login on a new thread and maps the JSON reply. Only status 200 continues to
     * the home screen.
     */
    private void loginToServer(final ContactInfo contactInfo) {
        Thread thLogin = new Thread() {
            public void run() {
                // The dialog is shown before the request, and every branch below hides it again.
                showProgress();
                try {
                    org.json.JSONObject objLoginRes = ApiClient.login(contactInfo);

                    int status = objLoginRes.getInt("status");
                    if (status == 200) {
                        hideProgress();
                        // Maps the server's user object onto ReplyTemplate: id goes to index, name
                        // to label, plus profile_pic_url and email. A missing key makes getInt or
                        // getString throw, which leads to the generic error dialog.
                        ReplyTemplate applicationUser = new ReplyTemplate();

                        org.json.JSONObject objuser = objLoginRes.getJSONObject("user");
                        applicationUser.index = objuser.getInt("id");
                        applicationUser.label = objuser.getString("name");
                        applicationUser.profilePicUrl = objuser.getString("profile_pic_url");
                        applicationUser.email = objuser.getString("email");

                        // This must be set before HomeActivity starts, because the drawer's
                        // onResume reads it.
                        AppConfig.profile = applicationUser;

                        PreferencesStore prefStore = new PreferencesStore(getApplicationContext());
                        prefStore.setCurrentUser(applicationUser);

                        // An is_paid value of 1 stores 1. Any other value, or a missing key,
                        // stores 0.
                        if (objuser.has("is_paid") == true) {
                            if (objuser.getInt("is_paid") == 1) {
                                prefStore.setPaidStatus(1);
                            } else {
                                prefStore.setPaidStatus(0);
                            }
                        } else {
                            prefStore.setPaidStatus(0);
                        }

                        // Each JSON rule maps incoming to keyword, reply to label, message_match
                        // to matchMode, and sender to scope. For example,
                        // {"id":5,"incoming":"price","reply":"See
                        // menu","message_match":"contains","sender":"all"} becomes one
                        // SearchFilter with rowId 5.
                        List<SearchFilter> fireRules = new Vector<SearchFilter>();

                        if (objLoginRes.has("rules") == true) {
                            org.json.JSONArray jsonArrRules = objLoginRes.getJSONArray("rules");

                            for (int i = 0; i < jsonArrRules.length(); i++) {
                                org.json.JSONObject objRule = jsonArrRules.getJSONObject(i);

                                SearchFilter fireRule = new SearchFilter();
                                fireRule.rowId = objRule.getLong("id");
                                fireRule.keyword = objRule.getString("incoming");
                                fireRule.label = objRule.getString("reply");
                                fireRule.matchMode = objRule.getString("message_match");
                                fireRule.scope = objRule.getString("sender");

                                fireRules.add(fireRule);
                            }
                        }
                        // Called even when the list is empty, so a reply without "rules" replaces
                        // the stored rules with none.
                        prefStore.setRules(fireRules);

                        // The screen change runs on the UI thread. finish() removes the login
                        // screen from the back stack.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent homeActivity = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(homeActivity);
                                finish();
                            }
                        });

                    } else if (status == 401) {
                        hideProgress();
                        com.syterio.whatsappbot.util.UiHelper.showMessageDialog("Your account is blocked, please contact support team", LoginActivity.this);
                    } else {
                        hideProgress();
                        com.syterio.whatsappbot.util.UiHelper.showMessageDialog(objLoginRes.getString("msg"), LoginActivity.this);
                    }

                } catch (Exception ex) {
                    hideProgress();
                    String msg = "Exception in handleSignInResult: " + ex.getMessage();
                    Log.e(TAG, msg);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    FirebaseCrashlytics.getInstance().log(ex.getMessage());
                    com.syterio.whatsappbot.util.UiHelper.showMessageDialog("Unable to signin, please reach support team", LoginActivity.this);
                }
            }
        };
        thLogin.start();
    }

    protected final void showProgress() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }

        });
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
    }

    protected final void hideProgress() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }

        });
    }

}
