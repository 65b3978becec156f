/*
 * Stand-in for UMP's ConsentForm (see UserMessagingPlatform: no consent form, nothing to ask). Only its
 * dismissal listener is used.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed (or not needed) without error. */
        void onConsentFormDismissed(FormError error);
    }
}
