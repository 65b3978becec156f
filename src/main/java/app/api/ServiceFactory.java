package app.api;

import android.content.Context;

import adapter.CallAdapterFactories;

import app.core.SingletonHolder;

import app.json.DateConverterFactory;
import app.json.DateDeserializer;
import app.json.MapsConverterFactory;

import collections.DefaultConstructorMarker;
import collections.Intrinsics;

import converter.json.JsonConverterFactory;
import converter.value.ValueConverterFactory;

import json.core.JsonConfig;
import json.core.JsonConfigBuilder;

import rest.RestClient;

import java.util.Date;

/**
 * Instances are meant to come from Companion, which is a SingletonHolder built on
 * ServiceFactoryCreator.
 */
public final class ServiceFactory {

    public static final Companion Companion = new Companion(null);

    private final RestClient retrofit;

    private final RestClient buildRetrofit(Context context) {
        // Only the application context goes on to the HTTP client, so the context passed in is not
        // retained.
        Context applicationContext = context.getApplicationContext();

        JsonConfigBuilder jsonConfigBuilder = new JsonConfigBuilder();
        jsonConfigBuilder.configure();
        // Date values are parsed by DateDeserializer instead of the config's default handling.
        jsonConfigBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        JsonConfig jsonConfig = jsonConfigBuilder.create();

        RestClient.Builder builder = new RestClient.Builder();
        builder.addConverterFactory(JsonConverterFactory.create(jsonConfig));
        builder.addConverterFactory(ValueConverterFactory.create());
        builder.addConverterFactory(MapsConverterFactory.Companion.create());
        builder.addConverterFactory(DateConverterFactory.Companion.create());

        builder.addCallAdapterFactory(CallAdapterFactories.Companion.create());

        // Throws if getApplicationContext returned null.
        Intrinsics.checkNotNull(applicationContext);
        RestClient retrofit = builder.client(new HttpClientProvider(applicationContext).createClient())
                .baseUrl("https://api.service.example/")
                .build();

        Intrinsics.checkNotNullExpressionValue(retrofit, "build(...)");

        return retrofit;
    }

    /**
     * Builds the REST client eagerly, once per instance.
     */
    private ServiceFactory(Context context) {
        this.retrofit = buildRetrofit(context);
    }

    /**
     * Delegates to the single RestClient built in the constructor, so all services share its HTTP
     * client and converters.
     */
    public final <T> T createService(Class<T> cls) {
        Intrinsics.checkNotNullParameter(cls, "serviceClass");
        return retrofit.create(cls);
    }

    /**
     * Used by ServiceFactoryCreator from outside this class. The marker argument is ignored.
     */
    public ServiceFactory(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static final class Companion extends SingletonHolder<ServiceFactory, Context> {

        private Companion() {
            super(ServiceFactoryCreator.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
