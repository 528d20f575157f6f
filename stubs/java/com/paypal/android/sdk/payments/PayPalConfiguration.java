// Stand-in for the PayPal Android SDK's PayPalConfiguration: the merchant settings handed to
// PayPalService and PaymentActivity in Intent extras.
package com.paypal.android.sdk.payments;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class PayPalConfiguration implements Parcelable {

    /**
     * Only the live and sandbox environments are declared here, while the PayPal SDK also offers
     * ENVIRONMENT_NO_NETWORK for testing without a server.
     */
    public static final String ENVIRONMENT_PRODUCTION = "live";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    private String environment = ENVIRONMENT_PRODUCTION;
    private String clientId;
    private String merchantName;
    private String languageOrLocale;
    private boolean acceptCreditCards = true;
    private Uri merchantPrivacyPolicyUri;
    private Uri merchantUserAgreementUri;

    public PayPalConfiguration() {
    }

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public PayPalConfiguration merchantName(String merchantName) {
        this.merchantName = merchantName;
        return this;
    }

    public PayPalConfiguration languageOrLocale(String languageOrLocale) {
        this.languageOrLocale = languageOrLocale;
        return this;
    }

    public PayPalConfiguration acceptCreditCards(boolean acceptCreditCards) {
        this.acceptCreditCards = acceptCreditCards;
        return this;
    }

    public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
        this.merchantPrivacyPolicyUri = uri;
        return this;
    }

    public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
        this.merchantUserAgreementUri = uri;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(environment);
        dest.writeString(clientId);
        dest.writeString(merchantName);
        dest.writeString(languageOrLocale);
        dest.writeInt(acceptCreditCards ? 1 : 0);
        dest.writeParcelable(merchantPrivacyPolicyUri, 0);
        dest.writeParcelable(merchantUserAgreementUri, 0);
    }

    public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel source) {
            PayPalConfiguration config = new PayPalConfiguration();
            config.environment = source.readString();
            config.clientId = source.readString();
            config.merchantName = source.readString();
            config.languageOrLocale = source.readString();
            config.acceptCreditCards = source.readInt() == 1;
            config.merchantPrivacyPolicyUri = source.readParcelable(Uri.class.getClassLoader());
            config.merchantUserAgreementUri = source.readParcelable(Uri.class.getClassLoader());
            return config;
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}
