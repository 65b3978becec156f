/*
 * Builds one Retrofit instance from a context and makes service implementations from it. The
 * constructor runs buildRetrofit, which sets up Gson with HTML escaping off and a Date
 * deserializer. It then adds four converter factories, a coroutine call adapter, a client from
 * HttpClientProvider and the base URL. Companion extends SingletonHolder and passes it
 * ServiceFactoryCreator, which calls the package-private constructor.
 */
package app.api;

import android.content.Context;

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;

import app.core.SingletonHolder;

import app.json.DateConverterFactory;
import app.json.DateDeserializer;
import app.json.MapsConverterFactory;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;

import java.util.Date;

public final class ServiceFactory {

    public static final Companion Companion = new Companion();

    private final Retrofit retrofit;

    private final Retrofit buildRetrofit(Context context) {
        // The application context, not the one passed in, goes to HttpClientProvider. The client
        // and its interceptor therefore keep no reference to the caller's own context.
        Context applicationContext = context.getApplicationContext();

        GsonBuilder jsonConfigBuilder = new GsonBuilder();
        jsonConfigBuilder.disableHtmlEscaping();
        // Any Date field in a JSON body is read through DateDeserializer.
        jsonConfigBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        Gson jsonConfig = jsonConfigBuilder.create();

        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit tries converter factories in the order they are added and uses the first one
        // that returns a converter. Changing this order can change which factory handles a type.
        builder.addConverterFactory(GsonConverterFactory.create(jsonConfig));
        builder.addConverterFactory(ScalarsConverterFactory.create());
        builder.addConverterFactory(MapsConverterFactory.Companion.create());
        builder.addConverterFactory(DateConverterFactory.Companion.create());

        // Lets service methods return coroutine Deferred results.
        builder.addCallAdapterFactory(CoroutineCallAdapterFactory.Companion.create());

        // Throws if getApplicationContext returned null, before a client is built.
        Intrinsics.checkNotNull(applicationContext);
        // When the system property is not set, the built-in default base URL is used. Any value
        // given through the property must end in '/', or Retrofit's baseUrl throws
        // IllegalArgumentException.
        Retrofit retrofit = builder.client(new HttpClientProvider(applicationContext).createClient())
                // The system property sylelin.api.url points the app at another server, e.g. the
                // stand-in of stubs/server on this machine.
                .baseUrl(System.getProperty("sylelin.api.url", "https://api.service.example/"))
                .build();

        Intrinsics.checkNotNullExpressionValue(retrofit, "build(...)");

        return retrofit;
    }

    ServiceFactory(Context context) {
        // Runs once per instance, so services from one instance share a single OkHttp client and
        // its cache.
        this.retrofit = buildRetrofit(context);
    }

    /**
     * Delegates to the single Retrofit built in the constructor, so all services share its HTTP
     * client and converters.
     */
    public final <T> T createService(Class<T> serviceClass) {
        Intrinsics.checkNotNullParameter(serviceClass, "serviceClass");
        return retrofit.create(serviceClass);
    }

    public static final class Companion extends SingletonHolder<ServiceFactory, Context> {

        private Companion() {
            // The holder gets ServiceFactoryCreator as the function that builds the instance from
            // a Context.
            super(ServiceFactoryCreator.INSTANCE);
        }
    }

}
