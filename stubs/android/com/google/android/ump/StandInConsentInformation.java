/*
 * Stand-in (not part of UMP's API): the ConsentInformation that UserMessagingPlatform hands out. As the
 * SDK, it starts UNKNOWN, learns the status with requestConsentInfoUpdate and keeps it across starts
 * in the app's private preferences; the status it learns is always NOT_REQUIRED (nothing to ask).
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

final class StandInConsentInformation implements ConsentInformation {
    private static final String PREFERENCES = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";
    private final SharedPreferences preferences;

    private StandInConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A view of the stored status; not cached, so it always reads the current application's preferences. */
    static StandInConsentInformation get(Context context) {
        return new StandInConsentInformation(context);
    }

    @Override
    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    @Override
    public int getConsentStatus() {
        return preferences.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    /** Learns that no consent is required, and says so on the main thread, as the SDK does. */
    @Override
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        preferences.edit().putInt(KEY_STATUS, ConsentStatus.NOT_REQUIRED).apply();
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }
}
