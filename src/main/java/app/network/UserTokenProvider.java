package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

/**
 * The per-install token sent as the User-Token header: made once, then kept in the app's
 * preferences.
 */
public final class UserTokenProvider {
    private static final String PREFERENCES = "user_token";
    private static final String KEY = "token";

    public synchronized String getUserToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, token).apply();
        }
        return token;
    }
}
