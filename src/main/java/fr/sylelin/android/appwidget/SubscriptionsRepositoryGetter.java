/*
 * Stateless one-argument function, shared as INSTANCE, that returns the subscriptions repository
 * held by an AppModule; the widget observer hands it to DependencyDelegates.required as the lookup
 * for that dependency.
 */
package fr.sylelin.android.appwidget;

import app.res.AppModule;

import app.core.SubscriptionsRepository;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SubscriptionsRepositoryGetter extends Lambda<SubscriptionsRepository> implements Function1<AppModule, SubscriptionsRepository> {
    public static final SubscriptionsRepositoryGetter INSTANCE = new SubscriptionsRepositoryGetter();

    SubscriptionsRepositoryGetter() {
        // The 1 is the function arity expected of a Function1.
        super(1);
    }

    @Override
    public final SubscriptionsRepository invoke(AppModule required) {
        Intrinsics.checkNotNullParameter(required, "$this$required");
        return required.getSubscriptionsRepository();
    }
}
