/*
 * Decides from Build.MANUFACTURER whether the phone's maker is in a fixed list. If it is, it
 * builds an alert asking the user to allow auto-start and lift battery optimisation. Both public
 * methods go through getMaker, so isDeviceInfoAvailable is true exactly when
 * createDeviceInfoDialog returns a dialog rather than null.
 */
package com.syterio.whatsappbot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Extra set-up advice for phones whose makers are known to stop apps in the background.
 */
public class DeviceUtils {
    /**
     * Lowercase fragments matched by substring, checked in this order; the first match wins.
     */
    private static final String[] MAKERS = {"xiaomi", "huawei", "oppo", "vivo", "oneplus", "samsung"};

    /**
     * The context is not read; the answer depends only on the build's manufacturer.
     */
    public static boolean isDeviceInfoAvailable(Context context) {
        return getMaker() != null;
    }

    /**
     * Returns null when this device's maker has no advice.
     */
    public static AlertDialog createDeviceInfoDialog(Activity activity) {
        String maker = getMaker();
        if (maker == null) {
            return null;
        }
        // The title uses the raw Build.MANUFACTURER, not the matched fragment, so it keeps the
        // maker's own capitalisation.
        return new AlertDialog.Builder(activity)
                .setTitle("Keep the bot running on " + Build.MANUFACTURER)
                .setMessage("This phone may stop apps in the background. Please open the phone's settings, "
                        + "allow auto-start for this app and remove it from battery optimisation "
                        + "(battery saver: no restrictions), so that the bot keeps replying.")
                .setPositiveButton("OK", null)
                .create();
    }

    private static String getMaker() {
        // A null manufacturer becomes empty, which contains no listed fragment, so the result is
        // null; Locale.ROOT keeps lowercasing independent of the device language.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        for (String maker : MAKERS) {
            if (manufacturer.contains(maker)) {
                return maker;
            }
        }
        return null;
    }
}
