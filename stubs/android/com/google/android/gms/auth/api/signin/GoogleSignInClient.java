/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth, not
 * served here). getSignInIntent() names the sign-in screen, which is the host's part: it answers
 * with an Intent built by GoogleSignIn.signInResultIntent / signInFailureIntent. signOut() forgets
 * the last signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    /**
     * An Intent for GoogleSignIn.ACTION_SIGN_IN inside this app's package; the extra
     * GoogleSignIn.EXTRA_REQUEST_EMAIL says whether the email was asked for.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.isEmailRequested());
        return intent;
    }

    public Task<Void> signOut() {
        // Completes at once; the real client signs out through Google Play services.
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
