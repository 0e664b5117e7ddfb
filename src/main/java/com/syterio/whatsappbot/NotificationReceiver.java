/*
 * Listens to posted notifications and auto-replies to WhatsApp and WhatsApp Business messages
 * using rules from PreferencesStore. onNotificationPosted drops this app's own notifications,
 * group summaries and ongoing ones. It then checks that the listener is enabled in system
 * settings, that the bot is active and that the source app's toggle is on, before moving to a
 * background thread. There it collects the RemoteInputs, works out whether the chat is a group,
 * lowercases the text and matches it against enabled rules by scope and match mode, falling back
 * to an enabled wildcard rule. A reply fills every RemoteInput with the text and fires the first
 * action that takes free-form input.
 */
package com.syterio.whatsappbot;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.model.ToggleSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NotificationReceiver extends NotificationListenerService {

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // Avoid our notification to be parsed
        if (sbn != null && sbn.getPackageName().compareTo("com.syterio.whatsappbot") == 0)
            return;

        // Ignore group summary notifications
        if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            return;

        String id = sbn.getKey() + "-" + sbn.getId() + "-" + sbn.getTag() + "-" + sbn.getGroupKey();

        ToggleSettings settings = new PreferencesStore(getApplicationContext()).getSettings();
        // soundEnabled switches replies for com.whatsapp and vibrationEnabled for
        // com.whatsapp.w4b, as the package check below uses them.
        boolean wa_enabled = settings.soundEnabled;
        boolean wa_biz_enabled = settings.vibrationEnabled;
        // Verify that notification listener service is running
        final String notificationListenersString = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        // The secure setting lists the enabled listener components; if this package is not among
        // them, the notification is ignored without starting a thread.
        if (notificationListenersString.contains(this.getPackageName())) {
            if (!isServiceEnabled()) {
                return;
            }

            // Ignore non-whatsapp notifications
            if (sbn != null && !sbn.isOngoing()) {
                // Returns unless the source is WhatsApp with its toggle on or WhatsApp Business
                // with its toggle on; for example, com.whatsapp.w4b with vibrationEnabled false is
                // dropped even when soundEnabled is true.
                if (!(wa_enabled && sbn.getPackageName().compareTo("com.whatsapp") == 0 || (wa_biz_enabled && sbn.getPackageName().compareTo("com.whatsapp.w4b") == 0))) {
                    return;
                }
            } else {
                // Ongoing notifications are never replied to.
                return;
            }
            // Run logic in background thread
            new Thread(new Runnable() {
                // Rule loading, matching and sending run off the listener callback, and each
                // accepted notification gets its own new thread.
                @Override
                public void run() {
                    try {
                        // Get the notification that was received
                        final Notification n = sbn.getNotification();
                        if (n != null) {
                            boolean isGroup = false;

                            // Get the bundle of extras
                            Bundle notificationExtras = n.extras;
                            // A reply needs at least one RemoteInput from the wearable actions;
                            // with none, the notification is logged and skipped.
                            ArrayList<RemoteInput> allRemoteInputs = getRemoteInputs(n);

                            if (allRemoteInputs != null && allRemoteInputs.size() > 0) {
                                Object group = notificationExtras.get(Notification.EXTRA_IS_GROUP_CONVERSATION);

                                if (group != null) {
                                    // The chat counts as a group only when the group-conversation
                                    // flag is true and a conversation title is present; a missing
                                    // flag leaves isGroup false.
                                    isGroup = (boolean) group && notificationExtras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE) != null;
                                }

                                Object s_title = notificationExtras.get(Notification.EXTRA_TITLE);
                                Object s_text = notificationExtras.get(Notification.EXTRA_TEXT);

                                // Both title and text must be present, although only the text is
                                // used for matching.
                                if (s_title != null && s_text != null) {
                                    String text = s_text.toString();

                                    if (text == null) {
                                        return;
                                    }
                                    // Lowercased once so that the keywords, which are also
                                    // lowercased, match regardless of case.
                                    text = text.toLowerCase();
                                    boolean autoReplied = false;

                                    PreferencesStore store = new PreferencesStore(getApplicationContext());
                                    List<SearchFilter> rules = store.getRules();
                                    SearchFilter wildRule = findWildcardRule(rules);

                                    // Rules are tried in stored order, and the first match sends a
                                    // reply and breaks out. Together with the wildcard check
                                    // below, this means at most one reply is sent per
                                    // notification.
                                    for (int i = 0; i < rules.size(); i++) {
                                        SearchFilter item = rules.get(i);
                                        if (!item.enabled) {
                                            continue; // Disabled rule
                                        }

                                        // Scope "group" rules apply only to group chats and
                                        // "contact" rules only to other chats; any other scope
                                        // value applies to both.
                                        if (item.scope.compareTo("group") == 0) {
                                            if (!isGroup) {
                                                continue;
                                            }
                                        }

                                        if (item.scope.compareTo("contact") == 0) {
                                            if (isGroup) {
                                                continue;
                                            }
                                        }

                                        String label = item.label;
                                        if (store.isAppendSignature()) {
                                            // With signature appending on, the reply is the rule
                                            // label, then two CRLF line breaks, then the
                                            // signature; for example "Busy" becomes "Busy\r\n\r\n"
                                            // followed by the signature.
                                            label = item.label + "\r\n\r\n" + store.getSignature();
                                        }

                                        // "exact" needs the whole lowercased text to equal the
                                        // lowercased keyword, so keyword "Hi" matches "hi" but not
                                        // "hi there". "contains" below accepts the keyword
                                        // anywhere, so "hi there" matches as well. Any other
                                        // matchMode never matches.
                                        if (item.matchMode.compareTo("exact") == 0) {
                                            if (item.keyword.toLowerCase().compareTo(text) == 0) {
                                                autoReplied = true;
                                                sendReply(label, n, notificationExtras, allRemoteInputs);
                                                break;
                                            }
                                        }

                                        if (item.matchMode.compareTo("contains") == 0) {
                                            if (text.contains(item.keyword.toLowerCase())) {
                                                autoReplied = true;
                                                sendReply(label, n, notificationExtras, allRemoteInputs);
                                                break;
                                            }
                                        }
                                    }

                                    // Check if wildcard rule exists use it
                                    if (wildRule != null) {
                                        // The wildcard reply goes out only when no regular rule
                                        // replied above, and it gets the same optional signature.
                                        if (!autoReplied) {
                                            String label = wildRule.label;
                                            if (store.isAppendSignature()) {
                                                label = label + "\r\n\r\n" + store.getSignature();
                                            }
                                            sendReply(label, n, notificationExtras, allRemoteInputs);
                                        }
                                    }
                                } else {
                                    // A missing title or text is logged to Crashlytics and the
                                    // notification is dropped.
                                    FirebaseCrashlytics.getInstance().log("title or text is null");
                                    return;
                                }
                            } else {
                                FirebaseCrashlytics.getInstance().log("remoteInputs is null or 0");
                                return;
                            }
                        } else {

                            FirebaseCrashlytics.getInstance().log("notification is null");
                            return;
                        }
                    } catch (Exception e) {
                        // Any failure inside the thread is printed and swallowed, and the thread
                        // then ends.
                        e.printStackTrace();
                        NotificationReceiver.noOp();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the first rule whose keyword is "*" (ignoring case) that is also enabled. Disabled
     * wildcard rules are passed over, and null means there is none.
     */
    private static SearchFilter findWildcardRule(List<SearchFilter> rules) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).keyword.equalsIgnoreCase("*")) {
                if (rules.get(i).enabled) {
                    return rules.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Catches send failures and records them in Crashlytics, so they do not reach the catch block
     * of the background thread.
     */
    private void sendReply(String label, Notification n, Bundle notificationExtras, ArrayList<RemoteInput> allRemoteInputs) {
        try {
            // Fire reply
            sendRemoteInputs(label, n, notificationExtras, allRemoteInputs);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Two custom actions move the service into or out of the foreground; a null intent, a null
     * action or any other action goes straight to the default handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_START_FOREGROUND_SERVICE":
                        startForegroundNotification();
                        break;
                    case "ACTION_STOP_FOREGROUND_SERVICE":
                        stopForegroundService();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Start notification as foreground
     */
    private void startForegroundNotification() {
        // Android 8 and above need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, the channel-based path is used and the plain builder below is
            // skipped.
            startForegroundWithChannel("first_reply", "Foreground Service");
            return;
        }
        // This channel-less builder is used only below Android 8.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis()); // set notification came time
        builder.setSmallIcon(R.mipmap.ic_launcher); // set icon for notification
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("Waiting for new messages..!");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        // Build the notification
        Notification notification = builder.build();

        // Set service as foreground
        startForeground(1, notification);
    }

    /**
     * Start foreground with channel for android >= 8
     *
     * @param CHANNEL_ID
     * @param channelName
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundWithChannel(String CHANNEL_ID, String channelName) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // This ensures that navigating backward from the Activity leads out of your
        // app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        // Gets a PendingIntent containing the entire back stack
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // IMPORTANCE_LOW keeps this ongoing notification quiet. Creating the channel again with
        // the same id on later starts is allowed and does not add a second channel.
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.GREEN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Waiting for new messages..!")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(notificationPendingIntent)
                .build();
        // Posts under id 1, the same id passed to startForeground, so both calls refer to a single
        // notification.
        NotificationManagerCompat.from(this).notify(1, notificationBuilder.build());

        startForeground(1, notification);
    }

    /**
     * If the profile is filled only then service should be activated
     *
     * @return
     */
    private boolean isServiceEnabled() {
        final PreferencesStore store = new PreferencesStore(getApplicationContext());
        // Replies happen only while the stored bot-active flag is set.
        return store.isBotActive();
    }

    /**
     * Stop service and remove notification
     */
    private void stopForegroundService() {
        // true removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Get the notifications RemoteInput array
     *
     * @param n
     * @return
     */
    private static ArrayList<RemoteInput> getRemoteInputs(Notification n) {
        // Only wearable-extender actions are read. Null actions and actions without inputs add
        // nothing, so the result may be empty but is never null.
        ArrayList<RemoteInput> allinputs = new ArrayList<RemoteInput>();
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(n);
        List<NotificationCompat.Action> actions = wearableExtender.getActions();
        for (NotificationCompat.Action act : actions) {
            if (act != null) {
                if (act.getRemoteInputs() != null) {
                    allinputs.addAll(Arrays.asList(act.getRemoteInputs()));
                }
            }
        }
        return allinputs;
    }

    /**
     * Try to send a reply to the conversation notification
     *
     * @param message
     * @param n
     * @param notificationExtras
     * @param allRemoteInputs
     */
    private void sendRemoteInputs(String message, Notification n, Bundle notificationExtras, ArrayList<RemoteInput> allRemoteInputs) {
        // Every RemoteInput gets the same message under its own result key, written into the
        // notification's own extras bundle. That bundle is then attached to the intent as the
        // reply results.
        RemoteInput[] remoteInputs = new RemoteInput[allRemoteInputs.size()];

        Iterator<RemoteInput> iter = allRemoteInputs.iterator();

        int i = 0;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        while (iter.hasNext()) {
            remoteInputs[i] = iter.next();
            notificationExtras.putCharSequence(remoteInputs[i].getResultKey(), message); // set the input text
            i++;
        }

        // addResultsToIntent reads each input's value from the bundle by its result key, so the
        // keys must be filled in the loop above first.
        RemoteInput.addResultsToIntent(remoteInputs, intent, notificationExtras); // we put our reply message inside remoteInputs

        try {
            // The target action is looked up separately from the inputs collected earlier. If no
            // action accepts free-form input nothing is sent, and a cancelled PendingIntent is
            // ignored.
            NotificationCompat.Action replyAction = findReplyAction(n);
            if (replyAction != null) {
                replyAction.actionIntent.send(this, 0, intent); // send it
            }
        } catch (PendingIntent.CanceledException e) {
            // The reply action is no longer available
        }
    }

    /**
     * Find notification reply action
     *
     * @param n
     * @return
     */
    private static NotificationCompat.Action findReplyAction(Notification n) {
        // Wearable-extender actions are searched first, then the notification's standard actions;
        // the first action with a free-form RemoteInput is returned.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(n);
        List<NotificationCompat.Action> actions = wearableExtender.getActions();
        for (NotificationCompat.Action act : actions) {
            if (hasRemoteInput(act)) {
                return act;
            }
        }

        if (n != null && n.actions != null) {
            for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
                NotificationCompat.Action act = NotificationCompat.getAction(n, i);
                if (hasRemoteInput(act)) {
                    return act;
                }
            }
        }

        return null;
    }

    /**
     * Check if the notification has RemoteInput
     *
     * @param act
     * @return
     */
    private static boolean hasRemoteInput(NotificationCompat.Action act) {
        // An action counts as a reply action only if at least one of its inputs allows free-form
        // text; actions whose inputs are all choice-only do not count.
        if (act.getRemoteInputs() == null) {
            return false;
        }

        RemoteInput[] inputs = act.getRemoteInputs();
        for (RemoteInput remoteIn : inputs) {
            if (remoteIn.getAllowFreeFormInput()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing; it is called from the background thread's catch block.
     */
    static void noOp() {
    }
}
