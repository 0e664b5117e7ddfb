/*
 * Drives the app's screens under Robolectric by calling their click handlers and clicking their
 * views, then checks texts, toasts, dialogs, saved settings and the Intents they start. It covers
 * the reply simulator's rule choice, the settings screen's four stored values, the direct-message
 * screen's checks and links, and the help screens reached from the home drawer. Values are set up
 * through the shared store before a screen is built, because a screen reads them when it is set
 * up.
 */
package com.syterio.whatsappbot;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.syterio.whatsappbot.activity.AboutusActivity;
import com.syterio.whatsappbot.activity.DirectMessageActivity;
import com.syterio.whatsappbot.activity.HomeActivity;
import com.syterio.whatsappbot.activity.HowTouseActivity;
import com.syterio.whatsappbot.activity.NotWorkingActivity;
import com.syterio.whatsappbot.activity.SettingsActivity;
import com.syterio.whatsappbot.activity.SimulatorActivity;
import com.syterio.whatsappbot.model.ToggleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * Runs the main looper until idle so a toast posted by a click exists before its text is read.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void simulatorAnswersFirstEnabledMatchElseWildcard() {
        // Rule 1 is disabled; rule 4 is a wildcard limited to contacts, and it still answers in
        // the simulator, so simulated messages count as coming from a contact.
        storeRules(rule(1, "Hi", "Off", "exact", "contact", false),
                rule(2, "hi", "Hello", "exact", "both", true),
                rule(3, "price", "Prices", "contains", "both", true),
                rule(4, "*", "Busy", "exact", "contact", true));
        store.setSignature("Sig");
        SimulatorActivity a = Robolectric.buildActivity(SimulatorActivity.class).setup().get();
        TextView in = a.findViewById(R.id.txtincoming);
        TextView out = a.findViewById(R.id.txtresponse);
        // "HI" finds exact rule 2 "hi" regardless of case, "What PRICE?" finds contains rule 3
        // "price", and "other" falls back to wildcard rule 4.
        String[][] cases = {{"HI", "Hello"}, {"What PRICE?", "Prices"}, {"other", "Busy"}};
        for (String[] c : cases) {
            in.setText(c[0]);
            a.tryClick(null);
            // Each answer is the label, a blank line and "Sig".
            assertEquals(c[1] + "\r\n\r\nSig", text(out));
        }
        // Clear empties both the incoming and the response field.
        a.clearClick(null);
        assertEquals("", text(in) + text(out));

        // Replacing the rules with only a disabled wildcard leaves nothing to answer, so the
        // simulator shows a toast instead.
        storeRules(rule(4, "*", "Busy", "exact", "contact", false));
        in.setText("other");
        a.tryClick(null);
        assertEquals("No rule found", toast());
    }

    @Test
    public void settingsShowAndSaveAllFour() {
        ToggleSettings stored = new ToggleSettings();
        // soundEnabled off should show as the first chat-app switch unchecked, while the business
        // switch stays checked.
        stored.soundEnabled = false;
        store.setSettings(stored);
        store.setAppendSignature(false);
        store.setSignature("Sig");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton whatsapp = a.findViewById(R.id.switchwhatsapp);
        CompoundButton business = a.findViewById(R.id.switchwhatsappbusiness);
        CompoundButton append = a.findViewById(R.id.switchappend);
        TextView signature = a.findViewById(R.id.txtsignature);
        assertTrue(!whatsapp.isChecked() && business.isChecked() && !append.isChecked());
        assertEquals("Sig", text(signature));

        // Each control is flipped from its stored value so the save shows that all four values are
        // written.
        whatsapp.setChecked(true);
        business.setChecked(false);
        append.setChecked(true);
        signature.setText("New");
        a.updateClick(null);
        ToggleSettings saved = store.getSettings();
        // The first switch is stored as soundEnabled, the business switch as vibrationEnabled and
        // the append switch as the append-signature flag.
        assertTrue(saved.soundEnabled && !saved.vibrationEnabled && store.isAppendSignature());
        assertEquals("New", store.getSignature());
        assertEquals("Settings updated", toast());
    }

    @Test
    public void directMessageOpensChosenInstalledApp() {
        DirectMessageActivity a = Robolectric.buildActivity(DirectMessageActivity.class).setup().get();
        ((CountryCodePicker) a.findViewById(R.id.cpp)).setCountryForNameCode("IN");
        TextView number = a.findViewById(R.id.et_number);
        TextView send = a.findViewById(R.id.btn_directmessage);
        // An empty number shows a dialog with a prompt and starts nothing.
        send.performClick();
        assertEquals("Please Enter A Number", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        number.setText("9876543210");
        // Nothing is installed yet, so each radio choice only shows a toast naming its app, and no
        // activity is started.
        send.performClick();
        assertEquals("Whatsapp is not installed on your device", toast());
        a.findViewById(R.id.radiowhatsappbusiness).performClick();
        send.performClick();
        assertEquals("Whatsapp Business is not installed on your device", toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.radiowhatsapp).performClick();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once com.whatsapp is installed, send opens a view Intent bound to that package.
        shadowOf(a.getPackageManager()).installPackage(whatsapp);
        send.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The phone parameter is the country code 91 followed by the ten entered digits, with no
        // plus sign.
        assertEquals("https://api.whatsapp.com/send?phone=919876543210", view.getDataString());
        assertEquals("com.whatsapp", view.getPackage());

        a.findViewById(R.id.btn_savecontact).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The contact insert instead passes the number with a leading plus, "+919876543210".
        assertEquals("+919876543210", insert.getStringExtra("phone"));
        a.findViewById(R.id.btn_clear).performClick();
        assertEquals("", text(number));
    }

    @Test
    public void drawerHelpScreensOpenTheirTargets() throws Exception {
        storeSignedInUser("ann@example.com");
        // With a signed-in user stored, MainActivity routes to HomeActivity, the screen whose
        // drawer handlers are called below.
        HomeActivity home = follow(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);

        home.onHowtToUseClick(null);
        HowTouseActivity how = follow(home, HowTouseActivity.class);
        int[] videoButtons = {R.id.btn_tamildemo, R.id.btn_englishdemo};
        String[] videos = {"https://youtu.be/Ci_ym0btndM", "https://youtu.be/BZHp3R-lPnA"};
        for (int i = 0; i < 2; i++) {
            how.findViewById(videoButtons[i]).performClick();
            Intent video = shadowOf(how).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals(videos[i], video.getDataString());
            // Each demo button opens its video through a view Intent bound to the
            // com.google.android.youtube package.
            assertEquals("com.google.android.youtube", video.getPackage());
        }

        home.onNotWorkingClick(null);
        NotWorkingActivity help = follow(home, NotWorkingActivity.class);
        int[] buttons = {R.id.btn_batteryoptimize, R.id.btn_notificationaccess, R.id.btn_settings};
        // The three buttons open the battery-optimization, notification-listener and application
        // settings screens, in that order.
        String[] actions = {Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS};
        for (int i = 0; i < 3; i++) {
            help.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], shadowOf(help).getNextStartedActivity().getAction());
        }

        home.onSlideAboutClick(null);
        AboutusActivity about = follow(home, AboutusActivity.class);
        // The about screen shows the app name and version text.
        assertEquals("WhatsAuto Bot", text(about.findViewById(R.id.txt_appname)));
        assertEquals("Version 1.0", text(about.findViewById(R.id.txt_version)));
    }
}
