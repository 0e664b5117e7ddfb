/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth, not
 * served here). Holds only what the app reads from a signed-in Google account. Serializable, so it
 * rides in the sign-in result Intent (see GoogleSignIn.EXTRA_ACCOUNT).
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

/**
 * Serializable in this stub; the real class is Parcelable.
 */
public class GoogleSignInAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String photoUrl;

    /**
     * For the host's sign-in screen (or a test). photoUrl may be null when the account has no
     * picture.
     */
    public GoogleSignInAccount(String id, String email, String givenName, String familyName, String photoUrl) {
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("account id is required");
        }
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    String photoUrlText() {
        return photoUrl;
    }
}
