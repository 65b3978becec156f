/*
 * Adds a User-Agent header and a User-Token header to every request that passes through this
 * OkHttp interceptor. Both values are worked out once in the constructor and then reused for every
 * call. intercept copies the request, sets the two headers (replacing any earlier values of the
 * same name) and passes the copy down the chain.
 */
package app.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;

public final class UserAgentInterceptor implements Interceptor {
    public static final Companion companion;

    public static final class Companion {
        private Companion() {
        }

        // Upper-cases the first character by Locale.ENGLISH's rules, so a header stays ASCII in
        // any device locale (a Turkish "i" would give a dotted capital I)
        private String capitalize(String s) {
            if (TextUtils.isEmpty(s)) {
                return s;
            }
            String first = s.substring(0, 1);
            String rest = s.substring(1);
            return first.toUpperCase(Locale.ENGLISH) + rest;
        }
    }

    static {
        companion = new Companion();
    }

    private final String userAgent;
    private final String userToken;

    public UserAgentInterceptor(Context context) {
        this.userToken = new UserTokenProvider().getUserToken(context);
        // Builds a value such as "fuelapp-android/15.85 (Android <release>; Samsung SM-X)" from
        // the OS release and the capitalized manufacturer and model.
        this.userAgent = String.format(Locale.ENGLISH, "%s (Android %s; %s %s)", "fuelapp-android/15.85", Build.VERSION.RELEASE, companion.capitalize(Build.MANUFACTURER), companion.capitalize(Build.MODEL));
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", this.userAgent).header("User-Token", this.userToken).build());
    }
}
