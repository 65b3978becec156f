/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), which is not served here.
 * It has no consent form: it answers as the SDK does for a user with nothing to ask (consent not
 * required), so a consent update succeeds, no form is shown, and ads may be requested afterwards.
 * Only the calls the app makes (fr/sylelin/android/MainActivity) are here, under the SDK's names.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    /** The consent information of this app, stored in its private preferences. */
    public static ConsentInformation getConsentInformation(Context context) {
        return StandInConsentInformation.get(context);
    }

    /**
     * Shows the consent form when one is required. Here none ever is, so the listener is told, on
     * the main thread, that the (absent) form was dismissed without error.
     */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
