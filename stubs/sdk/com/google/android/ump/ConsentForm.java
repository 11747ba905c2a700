/*
 * Local stand-in for the Google User Messaging Platform consent SDK (com.google.android.ump),
 * written from this app's own calls only. It shows no consent form and uses no network.
 */
package com.google.android.ump;

import android.app.Activity;

/** A consent form. The stand-in never loads one (loadConsentForm always reports failure). */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener dismissedListener);
}
