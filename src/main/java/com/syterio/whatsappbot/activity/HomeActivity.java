/*
 * Home screen of the auto-reply bot. It lists the stored reply rules, lets the user toggle, edit
 * or delete them, and starts or stops the NotificationReceiver service through a switch. onCreate
 * wires the views, the rule adapter and the switch listener, then starts background threads that
 * each call ApiClient.getBackConfig to fill in a default signature, the support email and the UPI
 * fields in AppConfig. onResume reloads the rules from PreferencesStore and sends the start action
 * again while the stored bot status is active. The premium dialog leads into a Razorpay checkout,
 * and its outcome arrives through the PaymentResultListener callbacks.
 */
package com.syterio.whatsappbot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.syterio.whatsappbot.ApiClient;
import com.syterio.whatsappbot.AppConfig;
import com.syterio.whatsappbot.DeviceUtils;
import com.syterio.whatsappbot.NotificationReceiver;
import com.syterio.whatsappbot.PreferencesStore;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.RuleAdapter;
import com.syterio.whatsappbot.dialog.RuleOptionsDialog;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.util.UiHelper;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Implements PaymentResultListener so that Checkout.open, called with this activity, reports the
 * payment outcome back to onPaymentSuccess or onPaymentError.
 */
public class HomeActivity extends BaseDrawerActivity implements PaymentResultListener {

    private static final String TAG = HomeActivity.class.getName();

    private ListView rulesList;
    private RuleAdapter rulesAdapter;
    /**
     * The same list object is handed to RuleAdapter, so loadRules refills it in place instead of
     * assigning a new list, which would leave the adapter showing the old one.
     */
    private List<SearchFilter> rules = new Vector<>();

    private PreferencesStore settings;
    Switch botSwitch;
    Context appContext;

    /**
     * Raised around every setChecked call made by code that runs once the listener is attached, so
     * the listener returns at once instead of saving the status or opening dialogs.
     */
    private boolean ignoreSwitchChange = false;

    /**
     * Set when the user is sent to the notification-listener settings screen. onResume checks it
     * to finish turning the bot on once access has been granted.
     */
    boolean permissionRequested = false;

    Activity activity;
    /**
     * One shared builder, reused by upgradePremiumClick each time the dialog is shown.
     */
    AlertDialog.Builder dialogBuilder;
    TextView hintText;

    ImageView deviceInfoIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Prepares Razorpay Checkout ahead of time, before startPayment opens it.
        Checkout.preload(getApplicationContext());

        botSwitch = findViewById(R.id.bot_status);
        appContext = this.getApplicationContext();
        activity = this;
        dialogBuilder = new AlertDialog.Builder(this);

        hintText = findViewById(R.id.txt_hint);
        findViewById(R.id.headernavicon).setVisibility(View.VISIBLE);

        // Show device info icon if supported device
        deviceInfoIcon = findViewById(R.id.device_info);
        // The info icon is shown only where DeviceUtils reports device-specific info. The click
        // listener is attached either way, but a gone view cannot be tapped.
        if (DeviceUtils.isDeviceInfoAvailable(appContext)) {
            deviceInfoIcon.setVisibility(View.VISIBLE);
        } else {
            deviceInfoIcon.setVisibility(View.GONE);
        }
        deviceInfoIcon.setOnClickListener(view -> showDeviceInfo());

        // Rules List
        rulesList = findViewById(R.id.listrules);
        // Anonymous RuleAdapter subclass: the adapter reports a toggle or a tap, and the activity
        // saves the change or opens the options dialog.
        rulesAdapter = new RuleAdapter(this, rules) {
            @Override
            protected void onRuleToggled(CompoundButton buttonView) {
                Log.d(TAG, "ruleToggled: " + String.valueOf(buttonView.isChecked()));

                // The adapter stores the row's SearchFilter as the view tag, so the toggled rule
                // comes back from the button itself.
                SearchFilter rule = (SearchFilter) buttonView.getTag();
                rule.enabled = buttonView.isChecked();
                PreferencesStore settings = new PreferencesStore(getApplicationContext());
                // The rule is saved first. The loop then copies the flag into the entry of rules
                // with the same rowId, stopping at the first match. If no entry matches, the shown
                // list stays as it was.
                settings.updateRule(rule);

                for (int i = 0; i < rules.size(); i++) {
                    if (rules.get(i).rowId == rule.rowId) {
                        rules.get(i).enabled = rule.enabled;
                        break;
                    }
                }
            }

            @Override
            protected void onRuleClick(View view) {
                ruleOptionsClick(view);
            }
        };
        rulesList.setAdapter(rulesAdapter);

        settings = new PreferencesStore(this.getApplicationContext());

        setupFirebase();

        // Bot status switch
        if (botSwitch != null) {
            ignoreSwitchChange = true;
            botSwitch.setChecked(settings.isBotActive());
            ignoreSwitchChange = false;

            botSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (ignoreSwitchChange) {
                    return;
                }

                // Turning the bot on without notification-listener access flips the switch back
                // under the guard, marks permissionRequested and opens the system settings screen.
                // onResume completes the switch-on after the user returns.
                if (isChecked && !isNotificationListenerEnabled()) {
                    ignoreSwitchChange = true;
                    botSwitch.setChecked(false);
                    ignoreSwitchChange = false;
                    permissionRequested = true;

                    UiHelper.showToast("You need to give permission", HomeActivity.this);

                    try {
                        // Any exception from opening the settings screen is caught and only
                        // logged, so the switch simply stays off.
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception: " + ex.getMessage());
                    }
                } else {
                    if (!isChecked) {
                        // Turning off asks for confirmation. Yes saves the inactive status and
                        // sends the stop action. No saves active again, sends the start action and
                        // re-checks the switch under the guard, so the listener does not run a
                        // second time.
                        UiHelper.showConfirmDialog(
                                "",
                                "Are you sure you want to disable?",
                                "Yes",
                                "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        settings.setBotStatus(false);
                                        stopBotService();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        settings.setBotStatus(true);
                                        startBotService();
                                        ignoreSwitchChange = true;
                                        botSwitch.setChecked(true);
                                        ignoreSwitchChange = false;
                                    }
                                },
                                HomeActivity.this
                        );
                    } else {
                        // Reached only when the switch is checked and access is already granted,
                        // so the saved status is true and the start action is sent.
                        settings.setBotStatus(isChecked);
                        if (isChecked) {
                            startBotService();
                        }
                    }
                }
            });
        }

        // Offer the premium upgrade if not purchased
        if (new PreferencesStore(this).getPaidStatus() != 1) {
            // Runs on every creation while the paid status is anything other than 1. The null view
            // is allowed because upgradePremiumClick does not read it.
            upgradePremiumClick(null);
        }

        // Set up the default signature when none is stored
        if (new PreferencesStore(this).getSignature() == null) {
            // Runs only when no signature is stored. The fixed signature text is saved only when
            // the server config has a free_signature key; the key's value is never read.
            new Thread() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        JSONObject rsp = ApiClient.getBackConfig();
                        hideProgress();
                        if (rsp.getInt("status") == 200) {
                            JSONObject data = rsp.getJSONObject("back_config");
                            if (data.has("free_signature")) {
                                PreferencesStore settings = new PreferencesStore(getApplicationContext());
                                // Checked again on this thread, so a signature stored while the
                                // request was running is kept.
                                if (settings.getSignature() == null) {
                                    settings.setSignature("WhatsAuto Bot\nhttp://link.example/reply-bot");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, such as a network error or a missing back_config, just
                        // hides the progress indicator; no signature is stored.
                        hideProgress();
                    }
                }
            }.start();
        }

        // Fetch support email
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject rsp = ApiClient.getBackConfig();
                    if (rsp.getInt("status") == 200) {
                        JSONObject data = rsp.getJSONObject("back_config");
                        AppConfig.supportEmail = data.getString("support_email");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                }
            }
        }.start();

        // Show device info dialog on first launch
        showDeviceInfoIfNeeded();

        fetchPaymentConfig();
    }

    /**
     * Show device-specific info dialog on first open only.
     */
    private void showDeviceInfoIfNeeded() {
        // Runs from onCreate after settings has been assigned; the dialog appears only when
        // checkFirstTimeOpen returns true.
        if (DeviceUtils.isDeviceInfoAvailable(appContext) && settings.checkFirstTimeOpen()) {
            showDeviceInfo();
        }
    }

    /**
     * Show device info dialog (called from icon click or first-open check).
     */
    private void showDeviceInfo() {
        try {
            // A null dialog is skipped. Any exception while building or showing it is logged and
            // reported to Crashlytics rather than crashing the screen.
            AlertDialog dialog = DeviceUtils.createDeviceInfoDialog(this);
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills the four UPI payment fields of AppConfig from the server. A non-200 status shows the
     * server's msg. Any exception shows the connection message: for example, if upi_payee_name is
     * missing, upiPayeeVpa has already been set and the remaining fields keep their old values.
     */
    private void fetchPaymentConfig() {
        new Thread() {
            @Override
            public void run() {
                try {
                    showProgress();
                    JSONObject rsp = ApiClient.getBackConfig();
                    hideProgress();
                    if (rsp.getInt("status") == 200) {
                        JSONObject data = rsp.getJSONObject("back_config");
                        AppConfig.upiPayeeVpa = data.getString("upi_payee_vpa");
                        AppConfig.upiPayeeName = data.getString("upi_payee_name");
                        AppConfig.upiPayeeMerchantCode = data.getString("upi_payee_merchant_code");
                        AppConfig.upiPayAmount = data.getString("upi_pay_amount");
                    } else {
                        UiHelper.showMessageDialog(rsp.getString("msg"), HomeActivity.this);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    hideProgress();
                    UiHelper.showMessageDialog("Please check your internet connection.", HomeActivity.this);
                }
            }
        }.start();
    }

    /**
     * Toggles between the list and the hint text, so exactly one of the two is visible.
     */
    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            rulesList.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
        } else {
            rulesList.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the secure setting that lists the enabled notification listeners and looks for this
     * package name in it. If the setting is null, contains throws a NullPointerException, which is
     * caught, and the method returns false.
     */
    private boolean isNotificationListenerEnabled() {
        boolean isEnabled = false;
        try {
            String notificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            String packageName = getPackageName();
            if (notificationListeners.contains(packageName)) {
                isEnabled = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());
        }
        return isEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume, so a paid status stored while the screen was away hides the
        // button.
        updateUpgradeButton();
        loadRules();

        // Handles the first return from the settings screen after access is granted. This
        // setChecked is not guarded, so the switch listener also runs and saves the active status.
        if (permissionRequested && isNotificationListenerEnabled()) {
            permissionRequested = false;
            if (botSwitch != null) {
                botSwitch.setChecked(true);
                startBotService();
            }
        }

        // The start action is sent on every resume while the stored status is active, not only
        // when the switch changes.
        if (settings.isBotActive()) {
            startBotService();
        }
    }

    /**
     * Sends the start action to NotificationReceiver as a service.
     */
    public void startBotService() {
        Intent jobIntent = new Intent(this, NotificationReceiver.class);
        jobIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(jobIntent);
    }

    /**
     * Stopping also goes through startService: NotificationReceiver gets the stop action as an
     * intent rather than through stopService.
     */
    public void stopBotService() {
        Intent jobIntent = new Intent(this, NotificationReceiver.class);
        jobIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        startService(jobIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The tapped view's tag holds the rule. The options dialog offers edit, which opens
     * AddRuleActivity with the rule as the "rule" extra (so SearchFilter must be Serializable or
     * Parcelable for putExtra), and delete.
     */
    public void ruleOptionsClick(View view) {
        Log.d(TAG, "ruleOptionsClick");
        SearchFilter rule = (SearchFilter) view.getTag();

        new RuleOptionsDialog(this, rule) {
            @Override
            protected void onEditClick() {
                Log.d(TAG, "onEditClick");
                dismiss();
                Intent intent = new Intent(HomeActivity.this, AddRuleActivity.class);
                intent.putExtra("rule", rule);
                startActivity(intent);
            }

            @Override
            protected void onDeleteClick() {
                Log.d(TAG, "onDeleteClick");
                dismiss();
                showProgress();

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The server delete comes first. The local copy is removed and the
                            // list reloaded only on status 200. Status 401 shows the blocked
                            // message, any other status shows the server's msg, and an exception
                            // shows the connection message.
                            JSONObject rsp = ApiClient.deleteRule(rule, String.valueOf(AppConfig.profile.index));
                            hideProgress();
                            if (rsp.getInt("status") == 200) {
                                settings.deleteRule(rule);
                                loadRules();
                                dismiss();
                            } else if (rsp.getInt("status") == 401) {
                                UiHelper.showMessageDialog("Your account is blocked, please contact support team", HomeActivity.this);
                            } else {
                                UiHelper.showMessageDialog(rsp.getString("msg"), HomeActivity.this);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Exception: " + ex.getMessage());
                            hideProgress();
                            UiHelper.showMessageDialog("Please check your internet connection.", HomeActivity.this);
                        }
                    }
                }.start();
            }
        }.show();
    }

    /**
     * Reads the rules from PreferencesStore off the main thread. The shown list is replaced, the
     * adapter notified and the empty hint updated on the UI thread.
     */
    private void loadRules() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final List<SearchFilter> loaded = settings.getRules();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread because the adapter reads this list during
                            // layout; clear then addAll keeps the object the adapter holds.
                            rules.clear();
                            rules.addAll(loaded);
                            rulesAdapter.notifyDataSetChanged();
                            setEmptyState(rules.isEmpty());
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                }
            }
        }.start();
    }

    /**
     * Opens AddRuleActivity with no "rule" extra, unlike the edit path in ruleOptionsClick.
     */
    public void addRuleClick(View view) {
        Log.d(TAG, "addRuleClick");
        Intent intent = new Intent(this, AddRuleActivity.class);
        startActivity(intent);
    }

    /**
     * Asynchronous: on success the token is sent to the server and the topics are subscribed. On
     * failure both are skipped and only a warning is logged.
     */
    private void setupFirebase() {
        Log.d(TAG, "handleFirebaseThings");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "fcm: getInstanceId failed", task.getException());
                            return;
                        }

                        String token = task.getResult().getToken();
                        Log.d(TAG, "fcm: Token: " + String.valueOf(token));

                        sendTokenToServer(token);
                        subscribeToCommonTopics();
                    }
                });
    }

    /**
     * Subscribes to two fixed topics independently. Each result is only logged, so a failed
     * subscription does not affect the other or the screen.
     */
    private void subscribeToCommonTopics() {
        Log.d(TAG, "subscribeToCommonNotifications");
        FirebaseMessaging.getInstance().subscribeToTopic("firstreply_common")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            String msg = "Error in subscribing to firstreply_common: " + task.getException().getMessage();
                            Log.e(TAG, "fcm: " + msg);
                        }
                        String msg = "Subscribed to firstreply_common";
                        Log.d(TAG, "fcm: " + msg);
                    }
                });

        FirebaseMessaging.getInstance().subscribeToTopic("sticky_notification")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            String msg = "Error in subscribing to sticky_notification: " + task.getException().getMessage();
                            Log.e(TAG, "fcm: " + msg);
                        }
                        String msg = "Subscribed to sticky_notification";
                        Log.d(TAG, "fcm: " + msg);
                    }
                });
    }

    private void sendTokenToServer(final String token) {
        // Runs on its own thread because ApiClient.saveToken is a network call and onComplete is
        // delivered on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The token is stored against the current user's id, so AppConfig.profile
                    // must already be set.
                    ApiClient.saveToken(String.valueOf(AppConfig.profile.index), token);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    UiHelper.showMessageDialog("Please check your internet connection.", HomeActivity.this);
                }
            }
        }.start();
    }

    /**
     * Only the value 1 counts as paid; any other stored value shows the button.
     */
    private void updateUpgradeButton() {
        PreferencesStore settings = new PreferencesStore(this);
        if (settings.getPaidStatus() == 1) {
            findViewById(R.id.btnupgrade).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnupgrade).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call resets the message and buttons on the shared builder before create. The dialog is
     * not cancelable, so it closes only through one of its two buttons, and Upgrade Now goes on to
     * startPayment.
     */
    public void upgradePremiumClick(View view) {
        dialogBuilder.setTitle("");

        dialogBuilder.setMessage("1. Able to customize/remove the signature \n" +
                "2. Able to control which app needs to respond, Whatsapp or Whatsapp business \n" +
                "3. Access to view the settings page. \n" +
                "4. Life time validity for one time purchase")
                .setCancelable(false)
                .setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        startPayment();
                    }
                })
                .setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = dialogBuilder.create();
        // The title set here on the created dialog replaces the empty title set on the builder.
        alert.setTitle("Unlock with Rs.499 only");
        alert.show();
    }

    /**
     * Builds the Razorpay options and opens the checkout on this activity. An exception while
     * building the options or opening the checkout shows a short toast with its message.
     */
    private void startPayment() {
        final Checkout co = new Checkout();
        co.setKeyID("YOUR_RAZORPAY_KEY_ID");

        try {
            JSONObject options = new JSONObject();
            options.put("name", "WhatsAuto Bot");
            options.put("description", "Premium purchase");
            options.put("send_sms_hash", true);
            options.put("allow_rotation", true);
            options.put("currency", "INR");
            // 49900 in paise is Rs.499, the price shown in the upgrade dialog's title.
            options.put("amount", "49900");//pass amount in currency subunits

            JSONObject preFill = new JSONObject();
            // AppConfig.profile must be set before this runs, because its email is read here.
            preFill.put("email", AppConfig.profile.email);
            options.put("prefill", preFill);

            co.open(activity, options);

        } catch (Exception e) {
            Toast.makeText(activity, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentSuccess(String s) {
        Toast.makeText(appContext, "Payment Success", Toast.LENGTH_LONG).show();
        showPaymentThanks();
    }

    @Override
    public void onPaymentError(int i, String s) {
        Toast.makeText(appContext, "Payment failed", Toast.LENGTH_LONG).show();
    }

    /**
     * Cancelable, unlike the upgrade dialog, so back or an outside tap also closes it.
     */
    private void showPaymentThanks() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Your life time license will be activated within 24hrs.\nOur Technical Team will reach you on the registered mobile number.\nCustomer Care : +91 0000000000 / info@support.example")
                .setCancelable(true)
                .setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle("Thanks for the payment");
        alert.show();
    }
}
