package app.api;

import android.content.Context;

import http.HttpCache;
import http.HttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.network.UserAgentInterceptor;

import collections.DefaultConstructorMarker;
import collections.Intrinsics;

public final class HttpClientProvider {

    public static final Companion Companion = new Companion(null);

    private final Context context;

    public HttpClientProvider(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Each call builds a new client with its own HttpCache over the same cache directory.
     */
    public final HttpClient createClient() {
        HttpClient.Builder builder = new HttpClient.Builder();

        // Every request made through this client passes through the user agent interceptor.
        builder.addInterceptor(new UserAgentInterceptor(context));

        File cacheDir = context.getCacheDir();
        // Throws if the platform returns a null cache directory.
        Intrinsics.checkNotNullExpressionValue(cacheDir, "getCacheDir(...)");
        // 10 MiB response cache in the app's cache directory
        builder.cache(new HttpCache(cacheDir, 10L * 1024 * 1024));

        // The read and connect waits are limited separately, to 10 seconds each.
        builder.readTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS);

        return builder.build();
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
