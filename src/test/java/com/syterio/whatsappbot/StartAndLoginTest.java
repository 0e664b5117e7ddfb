/*
 * Checks how the launch screen routes and how Google sign-in feeds the local store. A fresh launch
 * goes to login and prepares the notification channel, the image loader and the listener
 * component. A stored user goes to home instead, and a login_blocked flag in the default
 * preferences forces a return to login. Sign-in is played by clicking the button, taking the
 * Intent that was started and handing back a GoogleSignIn result Intent, whose account or status
 * code decides the outcome. The backend fake sets the paid flag, blocking, rules and the terms
 * setting.
 */
package com.syterio.whatsappbot;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syterio.whatsappbot.activity.HomeActivity;
import com.syterio.whatsappbot.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestBase {

    @Test
    public void startRoutesByStoredUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, MainActivity finishes right away and opens the login screen.
        assertTrue(main.isFinishing());
        follow(main, LoginActivity.class);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(AppConfig.channelId));
        assertTrue(ImageLoader.getInstance().isInited());
        // Launch also leaves the NotificationReceiver component enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, RuntimeEnvironment.getApplication().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(main, NotificationReceiver.class)));

        storeSignedInUser("ann@example.com");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored user's label is copied into AppConfig.profile during launch.
        assertEquals("Test User", AppConfig.profile.label);
        follow(main, HomeActivity.class);

        // Writes login_blocked = 1 straight into the default preferences file, named after the
        // package plus "_preferences".
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putInt("login_blocked", 1).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        follow(main, LoginActivity.class);
        // The blocked launch leaves no current user, and the store reports 0 for the blocked value
        // afterwards.
        assertNull(store.getCurrentUser());
        assertEquals(0, store.getLoginBlocked());
    }

    /** Starts the app at MainActivity, which routes a fresh install to LoginActivity. */
    private LoginActivity openLogin() throws Exception {
        return follow(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
    }

    /** Clicks the sign-in button and hands the sign-in screen's result back to the activity. */
    private void signIn(LoginActivity login, Intent result) throws Exception {
        login.findViewById(R.id.sign_in_button).performClick();
        Intent signInIntent = shadowOf(login).getNextStartedActivity();
        // The result always comes back as RESULT_OK; whether the Intent holds an account or a
        // status code decides success or failure.
        shadowOf(login).receiveResult(signInIntent, Activity.RESULT_OK, result);
        // Runs drain() before any checks, so the store and the next screen are checked only after
        // the result has been handled.
        drain();
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown; otherwise it reads the dialog's txtmsg text.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.txtmsg)).getText().toString();
    }

    @Test
    public void signInStoresUserPaidFlagAndRulesThenOpensHome() throws Exception {
        backend.setPaid("ann@example.com", true);
        // Keeps the backend row id so the rule copied into the store can be matched to it.
        long ruleId = backend.addRule("ann@example.com", "hi", "hello", "exact", "both");
        LoginActivity login = openLogin();
        signIn(login, GoogleSignIn.signInResultIntent(login, new GoogleSignInAccount(
                "g-1", "ann@example.com", "Ann", "Lee", "https://pics.example/ann.png")));

        follow(login, HomeActivity.class);
        // The stored user's index is the backend's user id, and the label joins the given and
        // family names with a space.
        assertEquals(backend.userIdOf("ann@example.com").intValue(), store.getCurrentUser().index);
        assertEquals("Ann Lee", store.getCurrentUser().label);
        assertEquals("https://pics.example/ann.png", store.getCurrentUser().profilePicUrl);
        assertEquals("ann@example.com", store.getCurrentUser().email);
        // A paid account is stored as paid status 1.
        assertEquals(1, store.getPaidStatus());
        assertEquals(1, store.getRules().size());
        assertEquals(ruleId, store.getRules().get(0).rowId);
        assertEquals("hello", store.getRules().get(0).label);
    }

    @Test
    public void signInFailuresShowTheirMessages() throws Exception {
        // A blocked account must end in the support message without storing a user.
        backend.setBlocked("bob@example.com", true);
        LoginActivity login = openLogin();
        signIn(login, GoogleSignIn.signInResultIntent(login, new GoogleSignInAccount(
                "g-2", "bob@example.com", "Bob", "Ray", null)));
        assertEquals("Unable to signin, please reach support team", latestMessage());
        assertNull(store.getCurrentUser());

        // Clears the dialog from the blocked case so the cancel check below sees only new dialogs.
        ShadowDialog.reset();
        // Status 12501 is the value named SIGN_IN_CANCELLED in GoogleSignIn; a cancelled sign-in
        // shows no dialog.
        signIn(login, GoogleSignIn.signInFailureIntent(12501));
        assertNull(latestMessage());

        // Any other failure code, here 10, shows the Google API error message, and no screen is
        // opened.
        signIn(login, GoogleSignIn.signInFailureIntent(10));
        assertTrue(latestMessage().startsWith("Error in processing Google API Response."));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void termsLinkOpensPrivacyPageOnceConfigured() throws Exception {
        LoginActivity login = openLogin();
        // With the backend's initial terms setting, the link opens a view Intent with data and no
        // fixed package, so the system picks the handler.
        login.termsClick(null);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertNotNull(page.getData());
        assertNull(page.getPackage());

        // A blank terms_conditions_url takes effect for a login screen opened afterwards, which
        // then starts nothing on click.
        backend.setBackConfig("terms_conditions_url", "");
        login = openLogin();
        login.termsClick(null);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
