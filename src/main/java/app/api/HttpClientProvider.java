/*
 * Builds OkHttp clients for the app's network calls from the held context. Each client gets a
 * UserAgentInterceptor, a 10 MiB disk response cache and 10-second read and connect timeouts.
 */
package app.api;

import android.content.Context;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.network.UserAgentInterceptor;

import kotlin.jvm.internal.Intrinsics;

public final class HttpClientProvider {

    public static final Companion Companion = new Companion();

    private final Context context;

    public HttpClientProvider(Context context) {
        // Rejects a null context when the provider is built, before any client needs it.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Each call builds a new client with its own Cache over the same cache directory.
     */
    public final OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(new UserAgentInterceptor(context));

        File cacheDir = context.getCacheDir();
        // Fails here if the platform gives no cache directory, rather than passing null to Cache.
        Intrinsics.checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
        // 10 MiB response cache in the app's cache directory
        builder.cache(new Cache(cacheDir, 10L * 1024 * 1024));

        // Only the read and connect timeouts are set, and the other timeouts keep the builder's
        // defaults.
        builder.readTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * Holds no members or state.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
