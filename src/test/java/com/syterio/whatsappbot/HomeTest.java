/*
 * Robolectric tests of the home screen reached as a user reaches it, with MainActivity routing a
 * stored user to HomeActivity. They cover the rule list and its row switches, and the options
 * dialog's edit and delete with the server's different answers. They also cover the bot switch
 * tied to notification listener access and the foreground service, the premium offer and payment,
 * config and push token loaded on opening, device advice by maker, and the drawer actions. Helpers
 * find shown dialogs by text, and some tests join worker threads without running the main looper
 * to recreate timing on returning to the screen.
 */
package com.syterio.whatsappbot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.razorpay.Checkout;
import com.syterio.whatsappbot.activity.AddRuleActivity;
import com.syterio.whatsappbot.activity.DirectMessageActivity;
import com.syterio.whatsappbot.activity.HomeActivity;
import com.syterio.whatsappbot.activity.LoginActivity;
import com.syterio.whatsappbot.activity.SimulatorActivity;
import com.syterio.whatsappbot.dialog.RuleOptionsDialog;
import com.syterio.whatsappbot.model.SearchFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
    /**
     * Same account for sign-in and for backend.addRule and setBlocked, so server-side changes
     * reach the app's user.
     */
    private static final String EMAIL = "home@example.com";
    /**
     * Server user id from sign-in, used to read that user's rules and push token on the backend.
     */
    private int uid;

    @Before
    public void signIn() throws Exception {
        uid = storeSignedInUser(EMAIL);
    }

    /** Starts the app at MainActivity, which routes the stored user to HomeActivity. */
    private HomeActivity home() throws Exception {
        // follow fails the test unless MainActivity's last started activity is HomeActivity, then
        // starts it and drains.
        return follow(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
    }

    /** The last shown dialog whose title, message or txtmsg is the text; null when none. */
    private static Dialog dialog(String text) {
        // found is overwritten on each match, so the most recently shown matching dialog is
        // returned; AlertDialog title and message and a custom txtmsg view are all compared.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence title = null, msg = null;
            if (d instanceof AlertDialog) {
                title = shadowOf((AlertDialog) d).getTitle();
                msg = shadowOf((AlertDialog) d).getMessage();
            }
            // Dialogs without a txtmsg view give null here, hence the null check below.
            TextView txt = d.findViewById(R.id.txtmsg);
            if (text.equals(String.valueOf(title)) || text.equals(String.valueOf(msg))
                    || (txt != null && text.equals(txt.getText().toString()))) {
                found = d;
            }
        }
        return found;
    }

    /**
     * Counts AlertDialogs by title over every dialog shown so far in the test, so an unchanged
     * count across an action means no new one opened.
     */
    private static int countDialogs(String text) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                n++;
            }
        }
        return n;
    }

    /** The user leaves the screen and comes back to it; the app's threads are not waited for. */
    private static void leaveAndReturn(HomeActivity home) {
        // Runs onPause then onResume with no drain, so any reload they start is still in flight on
        // return.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    /** Joins the app's worker threads without running the main looper, so what they post waits. */
    private static void joinWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
    }

    /** Lays the list out at a new size without measuring it again, the way a layout pass can. */
    private static void layoutAgain(View list) {
        // Grows the bounds by one pixel so a layout pass runs with changed bounds while the
        // measured size stays the old one.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
    }

    private static View row(HomeActivity home, int i) {
        ListView list = home.findViewById(R.id.listrules);
        // populateItems makes the shadow ListView create child views for the adapter's items so
        // getChildAt works without a real layout.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int bg(View row) {
        // Identifies the row background by the drawable resource it was created from.
        return shadowOf(row.findViewById(R.id.relay_rule).getBackground()).getCreatedFromResId();
    }

    private static void click(Dialog d, int button) throws Exception {
        ((AlertDialog) d).getButton(button).performClick();
        drain();
    }

    /** Clicks the row's options, then Edit or Delete in the RuleOptionsDialog, and waits. */
    private static void ruleOption(HomeActivity home, int i, int button) throws Exception {
        row(home, i).findViewById(R.id.txtoptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof RuleOptionsDialog);
        ((RuleOptionsDialog) options).contentView.findViewById(button).performClick();
        drain();
    }

    @Test
    public void ruleListShowsStoredRulesAndRowSwitchSavesEnabled() throws Exception {
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_hint).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.listrules).getVisibility());

        // Stored after the first home() showed the empty hint, so a new home() is opened to see
        // the three rules.
        storeRules(rule(1, "hi", "Hello there", "exact", "contact", true),
                rule(2, "price", "Rs 10", "contains", "group", false),
                rule(3, "*", "Away", "exact", "both", true));
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.txt_hint).getVisibility());
        assertEquals(3, ((ListView) home.findViewById(R.id.listrules)).getAdapter().getCount());
        View first = row(home, 0);
        assertEquals("hi", text(first, R.id.txtincoming));
        assertEquals("Hello there", text(first, R.id.txtreply));
        // exact shows Exact match and contains shows Similarity match; contact, group and both
        // show Individuals, Groups and Both.
        assertEquals("Rule: Exact match", text(first, R.id.txtrule));
        assertEquals("Sender: Individuals", text(first, R.id.txtsender));
        View second = row(home, 1);
        assertEquals("Rule: Similarity match", text(second, R.id.txtrule));
        assertEquals("Sender: Groups", text(second, R.id.txtsender));
        assertFalse(((Switch) second.findViewById(R.id.togglerule)).isChecked());
        assertEquals(R.drawable.rule_bg_disabled, bg(second));
        assertEquals("Sender: Both", text(row(home, 2), R.id.txtsender));

        // A row switch saves the flipped enabled flag for that row's rule at once, with no drain,
        // and swaps the row background.
        first.findViewById(R.id.togglerule).performClick();
        assertFalse(store.getRules().get(0).enabled);
        assertEquals(R.drawable.rule_bg_disabled, bg(first));
        second.findViewById(R.id.togglerule).performClick();
        assertTrue(store.getRules().get(1).enabled);
        assertEquals(R.drawable.rule_bg_enabled, bg(second));

        // While the screen is away the store drops to one rule; a layout pass then comes between
        // the reload finishing on its worker and its posted result running, and after drain the
        // adapter must show the one rule.
        storeRules(rule(1, "hi", "Hello there", "exact", "contact", true));
        leaveAndReturn(home);
        joinWorkers();
        layoutAgain(home.findViewById(R.id.listrules));
        drain();
        assertEquals(1, ((ListView) home.findViewById(R.id.listrules)).getAdapter().getCount());
    }

    @Test
    public void ruleOptionsEditAndDelete() throws Exception {
        // One rule exists on the server and one (id 99) only locally, so delete can be tried with
        // success and with the server's error answers.
        long onServer = backend.addRule(EMAIL, "hi", "Hello", "exact", "contact");
        storeRules(rule(onServer, "hi", "Hello", "exact", "contact", true),
                rule(99, "bye", "See you", "exact", "both", true));
        HomeActivity home = home();

        // Edit starts AddRuleActivity with the row's rule in the serializable rule extra.
        ruleOption(home, 0, R.id.btnedit);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(AddRuleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(onServer, ((SearchFilter) edit.getSerializableExtra("rule")).rowId);

        // Deleting the server-backed rule removes it from the server, the store and the list.
        ruleOption(home, 0, R.id.btndelete);
        assertEquals(1, store.getRules().size());
        assertEquals(99, store.getRules().get(0).rowId);
        assertTrue(backend.rulesOf(uid).isEmpty());
        assertEquals(1, ((ListView) home.findViewById(R.id.listrules)).getAdapter().getCount());

        // Three failed deletes of rule 99: not found on the server, the account blocked, and the
        // server stopped; each shows its message and the local rule stays.
        ruleOption(home, 0, R.id.btndelete);
        assertNotNull(dialog("Rule not found"));
        backend.setBlocked(EMAIL, true);
        ruleOption(home, 0, R.id.btndelete);
        assertNotNull(dialog("Your account is blocked, please contact support team"));
        backend.stop();
        ruleOption(home, 0, R.id.btndelete);
        assertNotNull(dialog("Please check your internet connection."));
        assertEquals(1, store.getRules().size());
    }

    @Test
    public void botSwitchNeedsListenerAccessAndConfirmsDisable() throws Exception {
        HomeActivity home = home();
        Switch bot = home.findViewById(R.id.bot_status);
        // Without listener access the switch falls back off, the bot stays inactive, a toast asks
        // for permission and the listener settings screen opens.
        bot.performClick();
        drain();
        assertFalse(bot.isChecked());
        assertFalse(store.isBotActive());
        assertEquals("You need to give permission", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(home).getNextStartedActivity().getAction());

        // Granting access and returning to the screen turns the bot on and starts
        // NotificationReceiver with the start action.
        grantListenerAccess(true);
        shadowOf(home).clearStartedServices();
        leaveAndReturn(home);
        drain();
        assertTrue(bot.isChecked());
        assertTrue(store.isBotActive());
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
        assertEquals(NotificationReceiver.class.getName(), start.getComponent().getClassName());

        // Turning off asks for confirmation; the positive button stops the service and the off
        // state holds after a return to the screen.
        shadowOf(home).clearStartedServices();
        bot.performClick();
        drain();
        click(dialog("Are you sure you want to disable?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(store.isBotActive());
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", shadowOf(home).getNextStartedService().getAction());
        leaveAndReturn(home);
        drain();
        assertFalse(bot.isChecked());
        assertFalse(store.isBotActive());

        // Two clicks turn the switch on and then off again; cancelling the confirmation leaves it
        // on and the bot active.
        bot.performClick();
        bot.performClick();
        drain();
        click(dialog("Are you sure you want to disable?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(bot.isChecked());
        assertTrue(store.isBotActive());
    }

    @Test
    public void premiumUpgradeAndPaidUser() throws Exception {
        HomeActivity home = home();
        // An unpaid user is offered the upgrade dialog on opening, with the upgrade button shown
        // and the settings entry hidden.
        Dialog upgrade = dialog("Unlock with Rs.499 only");
        assertNotNull(upgrade);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnupgrade).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.slideSettings).getVisibility());

        // The first payment attempt is expected to fail; the next is made to succeed through the
        // Checkout test hook and must show the thanks dialog.
        click(upgrade, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());

        Checkout.succeedNextPaymentForTest("pay_1");
        home.findViewById(R.id.btnupgrade).performClick();
        click(dialog("Unlock with Rs.499 only"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Payment Success", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog("Thanks for the payment"));

        // Once paid, opening home adds no offer dialog, shown by the title count before and after.
        store.setPaidStatus(1);
        int offers = countDialogs("Unlock with Rs.499 only");
        home = home();
        assertEquals(offers, countDialogs("Unlock with Rs.499 only"));
        assertEquals(View.GONE, home.findViewById(R.id.btnupgrade).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.slideSettings).getVisibility());
    }

    @Test
    public void backConfigFillsSignatureSupportAndUpi() throws Exception {
        // Opening home loads the back config into the store's signature and the AppConfig support
        // and UPI fields.
        home();
        assertNotNull(store.getSignature());
        assertEquals("support@example.com", AppConfig.supportEmail);
        assertEquals("payee@upi.example", AppConfig.upiPayeeVpa);
        assertEquals("Example Payee", AppConfig.upiPayeeName);
        assertEquals("0000", AppConfig.upiPayeeMerchantCode);
        assertEquals("499.00", AppConfig.upiPayAmount);

        // With the config call refused with a 500, the server's message is shown and the cleared
        // signature stays null.
        store.setSignature(null);
        backend.refuse("get_back_config.php", 500, "Config down");
        home();
        assertNotNull(dialog("Config down"));
        assertNull(store.getSignature());
    }

    @Test
    public void pushTokenSavedAndTopicsSubscribed() throws Exception {
        // Clears subscriptions left by earlier tests, then expects the instance token on the
        // server for this user and both topics subscribed.
        FirebaseMessaging.clearSubscribedTopicsForTest();
        home();
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), backend.tokenOf(uid));
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(
                Arrays.asList("firstreply_common", "sticky_notification")));
    }

    @Test
    public void deviceInfoOnKnownMakersOnFirstOpenOnly() throws Exception {
        // A maker outside the list gets no info button and no advice; a listed one gets both, but
        // the dialog only on the first opening, as a second home() leaves the count at one.
        ShadowBuild.setManufacturer("Google");
        HomeActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.device_info).getVisibility());
        assertEquals(0, countDialogs("Keep the bot running on Google"));

        ShadowBuild.setManufacturer("Xiaomi");
        home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.device_info).getVisibility());
        assertEquals(1, countDialogs("Keep the bot running on Xiaomi"));
        home();
        assertEquals(1, countDialogs("Keep the bot running on Xiaomi"));
    }

    @Test
    public void drawerEntries() throws Exception {
        storeRules(rule(1, "hi", "Hello", "exact", "contact", true));
        HomeActivity home = home();
        assertEquals("Test User", ((TextView) home.findViewById(R.id.txtuserprofilename)).getText().toString());

        // Drawer handlers are called directly with a null view; support must start a mailto send
        // action.
        home.onSlideSupportClick(null);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // With activity checks off the market URI is started; once a browser resolves the web
        // store link and checks are on, the web link is started instead, so an unresolved market
        // intent falls back to it.
        home.onRateusClick(null);
        assertEquals("market://details?id=com.syterio.whatsappbot",
                shadowOf(home).getNextStartedActivity().getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.syterio.whatsappbot"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home.onRateusClick(null);
        assertEquals(web.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        home.onSlideShareClick(null);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        home.onSlideSimulatorClick(null);
        assertEquals(SimulatorActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onSlideMessageClick(null);
        assertEquals(DirectMessageActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Logout clears the stored user and rules, finishes home and must start LoginActivity.
        home.onSlideLogoutClick(null);
        assertNull(store.getCurrentUser());
        assertTrue(store.getRules().isEmpty());
        assertTrue(home.isFinishing());
        follow(home, LoginActivity.class);
    }
}
