/*
 * Stand-in for com.razorpay.PaymentResultListener (Razorpay checkout SDK, not served here): the
 * activity that opens Checkout gets the payment's outcome through it.
 */
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentId);

    void onPaymentError(int code, String description);
}
