/*
 * Stand-in for com.google.android.gms.common.SignInButton (play-services-base, not served here): a
 * plain Button labelled "Sign in with Google", usable in layouts. Only the standard size exists.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }

    public void setSize(int size) {
        // Real button also has wide, icon-only sizes.
        if (size != SIZE_STANDARD) {
            throw new IllegalArgumentException("Unknown button size: " + size);
        }
    }
}
