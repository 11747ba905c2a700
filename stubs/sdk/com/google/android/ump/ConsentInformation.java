/*
 * Local stand-in for the Google User Messaging Platform consent SDK (com.google.android.ump),
 * written from this app's own calls only. It shows no consent form and uses no network.
 */
package com.google.android.ump;

import android.app.Activity;

/**
 * Consent state: requestConsentInfoUpdate calls the success listener at once, no form is ever
 * available and consent is never required.
 */
public class ConsentInformation {

    /** Consent status values returned by getConsentStatus(). */
    public static final class ConsentStatus {
        public static final int REQUIRED = 2;
        public static final int NOT_REQUIRED = 1;

        private ConsentStatus() {
        }
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        if (successListener != null) {
            successListener.onConsentInfoUpdateSuccess();
        }
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public int getConsentStatus() {
        return ConsentStatus.NOT_REQUIRED;
    }
}
