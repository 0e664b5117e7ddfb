/*
 * Marker interface with no members for implementers to provide.
 */
package com.shreyaspatil.EasyUpiPayment.callback;

public interface PaymentMarker {
}
