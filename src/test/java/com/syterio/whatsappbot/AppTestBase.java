package com.syterio.whatsappbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.syterio.whatsappbot.model.ContactInfo;
import com.syterio.whatsappbot.model.ReplyTemplate;
import com.syterio.whatsappbot.model.SearchFilter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import chatbackend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the tests: the backend stand-in on a free local port with the app pointed at
 * it, the app's process-wide state reset, and a way to wait for the app's own worker threads.
 */
public abstract class AppTestBase {
    protected BackendStandIn backend;
    protected PreferencesStore store;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStandIn.start(0);
        System.setProperty("whatsappbot.backend", backend.baseUrl());
        // AppConfig fields are static and survive between tests in one JVM.
        AppConfig.profile = null;
        AppConfig.termsUrl = "";
        AppConfig.supportEmail = "";
        store = new PreferencesStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() throws Exception {
        drain();
        System.clearProperty("whatsappbot.backend");
        backend.stop();
    }

    /**
     * Joins the app's worker threads (plain "Thread-N" threads) and runs the main looper after
     * them, until two rounds in a row find no such thread alive.
     */
    protected static void drain() throws InterruptedException {
        Set<Thread> stuck = new HashSet<>();
        int quietRounds = 0;
        // Stops after two quiet rounds in a row, because running the looper can start new workers.
        // It gives up after 100 rounds. A thread still alive after its 20 s join goes into stuck
        // and is never waited on again.
        for (int round = 0; round < 100 && quietRounds < 2; round++) {
            boolean joined = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")
                        && thread.isAlive() && !stuck.contains(thread)) {
                    thread.join(20000);
                    if (thread.isAlive()) {
                        stuck.add(thread);
                    }
                    joined = true;
                }
            }
            // Runs what the workers posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            quietRounds = joined ? 0 : quietRounds + 1;
        }
    }

    /** Lets this package's notification listener through the system's enabled-listener list. */
    protected static void grantListenerAccess(boolean granted) {
        // An empty list means no notification listener is enabled.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners",
                granted ? "com.syterio.whatsappbot/com.syterio.whatsappbot.NotificationReceiver" : "");
    }

    /**
     * Signs the account in at the backend through ApiClient and stores the user the way
     * LoginActivity does; returns the server's user id.
     */
    protected int storeSignedInUser(String email) throws Exception {
        ContactInfo account = new ContactInfo();
        account.name = "Test User";
        account.email = email;
        account.phone = "";
        account.profilePicUrl = "";
        account.signupType = "google";
        int id = ApiClient.login(account).getJSONObject("user").getInt("id");
        ReplyTemplate user = new ReplyTemplate();
        // The server's user id is kept in ReplyTemplate.index.
        user.index = id;
        user.label = "Test User";
        user.email = email;
        user.profilePicUrl = "";
        store.setCurrentUser(user);
        return id;
    }

    protected static SearchFilter rule(long id, String keyword, String reply, String match, String scope, boolean enabled) {
        SearchFilter rule = new SearchFilter();
        rule.rowId = id;
        rule.keyword = keyword;
        rule.label = reply;
        rule.matchMode = match;
        rule.scope = scope;
        rule.enabled = enabled;
        return rule;
    }

    protected void storeRules(SearchFilter... rules) {
        List<SearchFilter> list = new Vector<>();
        for (SearchFilter rule : rules) {
            list.add(rule);
        }
        store.setRules(list);
    }

    /** Starts the activity that the given activity started last, the way the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        // Only the most recently started intent is checked. A missing intent or one for another
        // class fails the test.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        drain();
        return activity;
    }
}
