// Stand-in for the PayPal Android SDK's ProofOfPayment: the PayPal payment id and state that
// prove a completed payment.
package com.paypal.android.sdk.payments;

public final class ProofOfPayment {

    private final String paymentId;
    private final String state;

    public ProofOfPayment(String paymentId, String state) {
        this.paymentId = paymentId;
        this.state = state;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getState() {
        return state;
    }
}
