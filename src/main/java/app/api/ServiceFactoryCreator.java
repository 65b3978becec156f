/*
 * Function object that builds a ServiceFactory from a Context. ServiceFactory.Companion gives its
 * shared INSTANCE to SingletonHolder.
 */
package app.api;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class ServiceFactoryCreator extends Lambda<ServiceFactory> implements Function1<Context, ServiceFactory> {

    public static final ServiceFactoryCreator INSTANCE = new ServiceFactoryCreator();

    ServiceFactoryCreator() {
        // Sets the Lambda arity to one argument.
        super(1);
    }

    @Override
    public final ServiceFactory invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p0");
        return new ServiceFactory(context);
    }

}
