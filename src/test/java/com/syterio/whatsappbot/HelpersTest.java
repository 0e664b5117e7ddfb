/*
 * Robolectric tests for helpers used across the app: UiHelper notification posting and cancelling,
 * request signing enforced by the backend, the UPI app-list adapter and the TransactionDetails
 * string, SearchFilter duplicate checks, and PreferencesStore rule editing and defaults. Each test
 * gets AppTestBase's fresh backend and store. Only the UPI test builds an activity, a plain
 * Activity hosting the list.
 */
package com.syterio.whatsappbot;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails;
import com.shreyaspatil.EasyUpiPayment.ui.adapter.AppListAdapter;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.model.ToggleSettings;
import com.syterio.whatsappbot.util.UiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTestBase {
    /**
     * The Robolectric application, new for each test, used as the context for notification and
     * preference calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationHelpersPostUnderTagAndIdAndCancel() {
        // Creates the channel first and reads its description back through the system
        // NotificationManager.
        UiHelper.createNotificationChannel("news", "News", "Daily news", app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Daily news", manager.getNotificationChannel("news").getDescription());

        Intent open = new Intent(app, MainActivity.class);
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        UiHelper.sendNotification("news", "T0", "M0", "a", 1, open, app);
        UiHelper.sendImageNotification("news", "T1", "M1", picture, "a", 2, open, app);
        UiHelper.sendStickyNotification("news", "T2", "M2", "b", 1, open, app);
        UiHelper.sendStickyImageNotification("news", "T3", "M3", picture, "b", 2, open, app);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Four posts over two tags and two ids give distinct (tag, id) pairs: index i uses tags[i]
        // and id 1 + i % 2, so i = 3 is tag b with id 2.
        String[] tags = {"a", "a", "b", "b"};
        for (int i = 0; i < 4; i++) {
            Notification n = shadow.getNotification(tags[i], 1 + i % 2);
            assertEquals("T" + i, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals("M" + i, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertEquals("news", n.getChannelId());
            // Only the sticky variants (i = 2, 3) are ongoing, all four auto-cancel, and only the
            // image variants (odd i) carry a large icon.
            assertEquals(i >= 2, (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            assertEquals(i % 2 == 1, n.getLargeIcon() != null);
            assertNotNull(n.contentIntent);
        }
        // Cancelling needs tag and id together: removing (a, 1) leaves (b, 1), which shares the
        // id, so three notifications remain.
        UiHelper.cancelNotification("a", 1, app);
        assertNull(shadow.getNotification("a", 1));
        assertNotNull(shadow.getNotification("b", 1));
        assertEquals(3, shadow.size());
    }

    @Test
    public void backendAcceptsOnlySignedRequests() throws Exception {
        assertEquals(200, ApiClient.getBackConfig().getInt("status"));
        URL url = new URL(backend.baseUrl() + "chatbotappwa/api/get_back_config.php");
        HttpURLConnection forged = (HttpURLConnection) url.openConnection();
        forged.setRequestProperty("X-Random-1", "abc");
        forged.setRequestProperty("X-Random-2", "1700000000");
        forged.setRequestProperty("X-Random-3", "42");
        forged.setRequestProperty("X-Random-4", "0123456789abcdef0123456789abcdef01234567");
        assertEquals(403, forged.getResponseCode());
        assertEquals(403, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    /**
     * Minimal ResolveInfo for a payment app: the label feeds the row's name and the package is
     * what the launch intent is expected to target.
     */
    private static ResolveInfo upiApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Pay";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        return info;
    }

    @Test
    public void upiAppListShowsAppsAndLaunchesTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent pay = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay?pa=shop@upi"));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AppListAdapter(activity,
                Arrays.asList(upiApp("com.gpay", "GPay"), upiApp("com.phonepe", "PhonePe")), pay));
        activity.setContentView(list);
        // Measures and lays out by hand at 480 by 800 so the RecyclerView creates its rows without
        // a real window pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("PhonePe", ((TextView) row.findViewById(com.shreyaspatil.EasyUpiPayment.R.id.appNameView)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(com.shreyaspatil.EasyUpiPayment.R.id.appIconView)).getDrawable());
        // Tapping row 1 should start the pay intent for a result with request code 4400, limited
        // to that row's package and keeping the original upi URI.
        assertTrue(row.performClick());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4400, started.requestCode);
        assertEquals("com.phonepe", started.intent.getPackage());
        assertEquals("upi://pay?pa=shop@upi", started.intent.getDataString());

        // Constructor order is transactionId, responseCode, approvalRefNo, status,
        // transactionRefId, while toString prints transactionRefId before approvalRefNo.
        assertEquals("transactionId:t, responseCode:c, transactionRefId:r, approvalRefNo:a, status:s",
                new TransactionDetails("t", "c", "a", "s", "r").toString());
    }

    @Test
    public void duplicateRulesCompareAllFieldsButIdAndEnabled() {
        SearchFilter base = rule(1, "Hi", "Hello", "exact", "both", true);
        assertFalse(base.isDuplicateOf(rule(1, "Hi", "Hello", "exact", "both", true)));
        assertTrue(base.isDuplicateOf(rule(2, "HI", "hELLO", "Exact", "BOTH", false)));
        assertFalse(base.isDuplicateOf(rule(2, "Hey", "Hello", "exact", "both", true)));
        assertFalse(base.isDuplicateOf(rule(2, "Hi", "Bye", "exact", "both", true)));
        assertFalse(base.isDuplicateOf(rule(2, "Hi", "Hello", "contains", "both", true)));
        assertFalse(base.isDuplicateOf(rule(2, "Hi", "Hello", "exact", "group", true)));
    }

    /**
     * Keywords of the stored rules in stored order, for compact list assertions.
     */
    private List<String> keywords() {
        List<String> out = new ArrayList<>();
        for (SearchFilter rule : store.getRules()) {
            out.add(rule.keyword);
        }
        return out;
    }

    @Test
    public void preferencesStoreRulesAndDefaults() {
        // Two rules share id 1: updateRule replaces only the first (a becomes A2, c stays), and an
        // unknown id 9 is neither added nor an error.
        storeRules(rule(1, "a", "r", "exact", "both", true), rule(2, "b", "r", "exact", "both", true),
                rule(1, "c", "r", "exact", "both", true));
        store.updateRule(rule(1, "A2", "r", "exact", "both", true));
        store.updateRule(rule(9, "z", "r", "exact", "both", true));
        assertEquals(Arrays.asList("A2", "b", "c"), keywords());
        // Deletion matches by id alone (the keyword here is empty) and removes only the first rule
        // with id 1, so c stays; id 9 matches nothing.
        store.deleteRule(rule(1, "", "", "exact", "both", true));
        store.deleteRule(rule(9, "", "", "exact", "both", true));
        assertEquals(Arrays.asList("b", "c"), keywords());
        store.clearRules();
        assertTrue(store.getRules().isEmpty());

        // With nothing saved, settings come back with sound and vibration on, and reading them
        // writes current_settings to the default preferences.
        ToggleSettings settings = store.getSettings();
        assertTrue(settings.soundEnabled && settings.vibrationEnabled);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("current_settings"));
        assertTrue(store.isAppendSignature());
        // True on the first call and false after, so the first call records that the app was
        // opened.
        assertTrue(store.checkFirstTimeOpen());
        assertFalse(store.checkFirstTimeOpen());
    }
}
