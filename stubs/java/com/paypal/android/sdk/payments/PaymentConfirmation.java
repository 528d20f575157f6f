// Stand-in for the PayPal Android SDK's PaymentConfirmation: the result a completed payment
// returns in PaymentActivity.EXTRA_RESULT_CONFIRMATION. The stand-in PaymentActivity never
// returns one.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps a ProofOfPayment and parcels it as two strings, payment id then state, which CREATOR reads
 * back in that order.
 */
public final class PaymentConfirmation implements Parcelable {

    private final ProofOfPayment proofOfPayment;

    public PaymentConfirmation(ProofOfPayment proofOfPayment) {
        this.proofOfPayment = proofOfPayment;
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proofOfPayment.getPaymentId());
        dest.writeString(proofOfPayment.getState());
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel source) {
            return new PaymentConfirmation(new ProofOfPayment(source.readString(), source.readString()));
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
