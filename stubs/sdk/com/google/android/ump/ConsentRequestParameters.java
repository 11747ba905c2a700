/*
 * Local stand-in for the Google User Messaging Platform consent SDK (com.google.android.ump),
 * written from this app's own calls only. It shows no consent form and uses no network.
 */
package com.google.android.ump;

/** Request parameters; the stand-in keeps nothing from them. */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
