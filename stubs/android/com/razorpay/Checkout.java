/*
 * Stand-in for com.razorpay.Checkout (Razorpay checkout SDK, not served here; real payments need
 * Razorpay's servers). A billing stand-in that answers unpaid: open() reports a failed payment to
 * the activity's PaymentResultListener.onPaymentError, posted to the main thread as a real checkout
 * result arrives later. Only a test's own call to succeedNextPaymentForTest makes the next payment
 * report onPaymentSuccess instead. Nothing here touches the app's paid flag.
 */
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class Checkout {
    private static final String TAG = "RazorpayCheckout";
    /** Code given to onPaymentError when no payment could be made. */
    private static final int PAYMENT_FAILED = 2;
    /** Code given to onPaymentError when the key or the options are unusable. */
    private static final int INVALID_OPTIONS = 3;

    private static String nextPaymentId;

    private String keyId;

    public static void preload(Context context) {
        // Only logs; the real preload prepares checkout ahead of open().
        Log.d(TAG, "preload for " + context.getPackageName());
    }

    /** For tests only: the next open() reports onPaymentSuccess(paymentId) instead of a failure. */
    public static synchronized void succeedNextPaymentForTest(String paymentId) {
        nextPaymentId = paymentId;
    }

    private static synchronized String takeNextPaymentId() {
        String id = nextPaymentId;
        nextPaymentId = null;
        return id;
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void open(Activity activity, JSONObject options) {
        if (!(activity instanceof PaymentResultListener)) {
            Log.w(TAG, "open: " + activity.getClass().getName() + " does not implement PaymentResultListener");
            return;
        }
        final PaymentResultListener listener = (PaymentResultListener) activity;
        final int code;
        final String description;
        final String paymentId;
        if (keyId == null || keyId.length() == 0 || options == null || options.optString("amount", "").length() == 0) {
            code = INVALID_OPTIONS;
            description = "Key id and amount are required";
            paymentId = null;
        } else {
            paymentId = takeNextPaymentId();
            code = PAYMENT_FAILED;
            description = "Payment not completed: no billing service in this build";
        }
        Log.d(TAG, "open: amount " + (options == null ? "" : options.optString("amount", ""))
                + (paymentId != null ? ", succeeds as " + paymentId : ", fails"));
        // Never opens a checkout screen; the real open() shows Razorpay's payment UI.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (paymentId != null) {
                    listener.onPaymentSuccess(paymentId);
                } else {
                    listener.onPaymentError(code, description);
                }
            }
        });
    }
}
