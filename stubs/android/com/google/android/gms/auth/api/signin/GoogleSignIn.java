/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not served
 * here, and real sign-in needs Google's servers). The sign-in screen is the host's part: it finishes
 * with the Intent from signInResultIntent (account chosen; also remembered as the last signed-in
 * account) or signInFailureIntent (status code), delivered to the caller's onActivityResult.
 * An Intent without an account (or null) reads as cancelled: ApiException with status 12501.
 * The last account is kept in this app's SharedPreferences, as a real sign-in outlives the process.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.Serializable;

public final class GoogleSignIn {
    /** Action of the Intent from GoogleSignInClient.getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.standin.SIGN_IN";
    /** boolean extra of the sign-in Intent: the email was asked for. */
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.api.signin.standin.REQUEST_EMAIL";
    /** Serializable GoogleSignInAccount extra of a successful result Intent. */
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.standin.ACCOUNT";
    /** int extra of a failed result Intent: the status code of the failure. */
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.api.signin.standin.STATUS_CODE";

    private static final int SIGN_IN_CANCELLED = 12501;
    private static final String PREFS = "google_signin_standin";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString("email", null), prefs.getString("given_name", null),
                prefs.getString("family_name", null), prefs.getString("photo_url", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null) {
            Serializable account = data.getSerializableExtra(EXTRA_ACCOUNT);
            if (account instanceof GoogleSignInAccount) {
                return Tasks.forResult((GoogleSignInAccount) account);
            }
        }
        int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
        return Tasks.forException(new ApiException(new Status(code)));
    }

    /**
     * The host's sign-in screen (or a test) calls this when the user picked an account: the
     * account becomes the last signed-in one and the returned Intent carries it.
     */
    public static Intent signInResultIntent(Context context, GoogleSignInAccount account) {
        prefs(context).edit()
                .putString("id", account.getId())
                .putString("email", account.getEmail())
                .putString("given_name", account.getGivenName())
                .putString("family_name", account.getFamilyName())
                .putString("photo_url", account.photoUrlText())
                .apply();
        Intent result = new Intent();
        result.putExtra(EXTRA_ACCOUNT, account);
        return result;
    }

    /** A result Intent for a sign-in that failed with the given status code. */
    public static Intent signInFailureIntent(int statusCode) {
        Intent result = new Intent();
        result.putExtra(EXTRA_STATUS_CODE, statusCode);
        return result;
    }

    /**
     * The public GoogleSignIn has no forget method. This one clears every saved field, so
     * getLastSignedInAccount returns null afterwards.
     */
    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
