/*
 * Drives the notification listener service under Robolectric and checks which replies it sends.
 * Each test posts a chat notification that carries a reply action with a RemoteInput. It then
 * reads back the broadcasts fired at that action's PendingIntent, so the reply text the service
 * filled in is what gets asserted. The tests cover rule choice and signature appending, the gates
 * that keep the service silent, and the start and stop of the foreground notification.
 */
package com.syterio.whatsappbot;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.syterio.whatsappbot.model.ToggleSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest extends AppTestBase {
    /**
     * Action of the reply PendingIntent; it is how the service's replies are told apart from any
     * other broadcast.
     */
    private static final String REPLY = "test.REPLY";
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationReceiver service;

    @Before
    public void botOn() {
        // Built and created fresh for each test, so no service state carries over between tests.
        service = Robolectric.buildService(NotificationReceiver.class).create().get();
        // The bot is on, "sig" is the signature and listener access is granted, so by default each
        // post can be answered; the gate test turns these off one at a time.
        store.setBotStatus(true);
        store.setSignature("sig");
        grantListenerAccess(true);
    }

    /** Posts a chat message from pkg (a group chat when group != null); returns the replies sent. */
    private List<String> post(String pkg, CharSequence text, CharSequence group) throws Exception {
        // Clears earlier broadcasts so the list returned holds only the replies to this one post.
        shadowOf(app).clearBroadcastIntents();
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, 0, new Intent(REPLY), 0);
        // The RemoteInput key "answer" is the key read back from each reply broadcast.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("answer").setLabel("Reply").build()).build();
        // The reply action is attached only through the WearableExtender, so the expected replies
        // show that the service takes the action from there.
        Notification n = new NotificationCompat.Builder(app, "chats").setSmallIcon(R.drawable.icon)
                .extend(new NotificationCompat.WearableExtender().addAction(action)).build();
        n.extras.putString(Notification.EXTRA_TITLE, "Ann");
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // A group post sets both the group-conversation flag and the conversation title; a null
        // group leaves both unset and the message reads as coming from a contact.
        if (group != null) {
            n.extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true);
            n.extras.putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, group);
        }
        // Uses pkg as both package and op package, with id 7 and the user handle of the test
        // process.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 7, "tag", 0, 0, n,
                Process.myUserHandle(), null, 0));
        // Broadcasts are gathered only after drain(), so the lists compared below hold whatever
        // reply followed this post.
        drain();
        List<String> replies = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (REPLY.equals(sent.getAction())) {
                // String.valueOf turns an absent "answer" into the text "null", so a missing reply
                // shows up as a mismatch in the assertion.
                replies.add(String.valueOf(RemoteInput.getResultsFromIntent(sent).getCharSequence("answer")));
            }
        }
        return replies;
    }

    private static List<String> one(String reply) {
        return Collections.singletonList(reply);
    }

    @Test
    public void firstEnabledMatchingRuleAnswersElseWildcard() throws Exception {
        // Rules 1 and 2 are disabled and are never chosen, even where they would match; rule 6 is
        // the enabled wildcard used when nothing else matches.
        storeRules(rule(1, "*", "off wild", "exact", "both", false),
                rule(2, "hello", "disabled", "exact", "both", false),
                rule(3, "hello", "group hi", "exact", "group", true),
                rule(4, "HELLO", "contact hi", "exact", "contact", true),
                rule(5, "Hello", "later", "contains", "both", true),
                rule(6, "*", "wild", "exact", "both", true));
        // "Hello" from a contact skips group-only rule 3 and hits exact rule 4 "HELLO", so exact
        // matching ignores case; the reply is the label, a blank line, then the signature.
        assertEquals(one("contact hi\r\n\r\nsig"), post("com.whatsapp", "Hello", null));
        // In a group, rule 3 answers first; contact-only rule 4 is never reached.
        assertEquals(one("group hi\r\n\r\nsig"), post("com.whatsapp", "hello", "Team"));
        // Spannable text and title give the same result as plain strings.
        assertEquals(one("group hi\r\n\r\nsig"), post("com.whatsapp", new SpannableString("hello"), new SpannableString("Team")));
        // No exact rule fits the whole sentence, so contains rule 5 answers because "HELLO"
        // appears in it.
        assertEquals(one("later\r\n\r\nsig"), post("com.whatsapp", "well HELLO there", null));
        // "bye" matches no keyword and disabled wildcard rule 1 is skipped, so enabled wildcard
        // rule 6 answers.
        assertEquals(one("wild\r\n\r\nsig"), post("com.whatsapp", "bye", "Team"));
        // With appending off, the reply is the rule label alone, with no separator and no
        // signature.
        store.setAppendSignature(false);
        assertEquals(one("contact hi"), post("com.whatsapp", "Hello", null));
        assertEquals(one("wild"), post("com.whatsapp", "bye", null));
    }

    @Test
    public void nothingIsSentThroughTheGates() throws Exception {
        storeRules(rule(1, "*", "wild", "exact", "both", true));
        List<String> none = Collections.emptyList();
        assertEquals(one("wild\r\n\r\nsig"), post("com.whatsapp", "hi", null));
        // The app's own package gets no reply even though the wildcard rule would match.
        assertEquals(none, post("com.syterio.whatsappbot", "hi", null));
        // A package other than the two chat apps gets no reply.
        assertEquals(none, post("org.telegram.messenger", "hi", null));

        ToggleSettings settings = new ToggleSettings();
        // soundEnabled off silences com.whatsapp, while com.whatsapp.w4b is still answered below.
        settings.soundEnabled = false;
        store.setSettings(settings);
        assertEquals(none, post("com.whatsapp", "hi", null));
        assertEquals(one("wild\r\n\r\nsig"), post("com.whatsapp.w4b", "hi", null));
        // Turning vibrationEnabled off as well silences com.whatsapp.w4b too.
        settings.vibrationEnabled = false;
        store.setSettings(settings);
        assertEquals(none, post("com.whatsapp.w4b", "hi", null));

        // A fresh ToggleSettings restores replies for com.whatsapp, so this check covers only the
        // bot being switched off.
        store.setSettings(new ToggleSettings());
        store.setBotStatus(false);
        assertEquals(none, post("com.whatsapp", "hi", null));
        store.setBotStatus(true);
        // With the bot back on, taking away listener access alone is enough to block the reply.
        grantListenerAccess(false);
        assertEquals(none, post("com.whatsapp", "hi", null));
    }

    @Test
    public void startAndStopForegroundNotification() {
        // Start action: the service must go foreground with id 1 under the "first_reply" channel,
        // and that channel must exist once the service has started.
        service.onStartCommand(new Intent(app, NotificationReceiver.class).setAction("ACTION_START_FOREGROUND_SERVICE"), 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        // The foreground notification has to carry the ongoing flag.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("first_reply", shown.getChannelId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("first_reply"));

        // Stop action: the service leaves the foreground, removes the notification and stops
        // itself.
        service.onStartCommand(new Intent(app, NotificationReceiver.class).setAction("ACTION_STOP_FOREGROUND_SERVICE"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
