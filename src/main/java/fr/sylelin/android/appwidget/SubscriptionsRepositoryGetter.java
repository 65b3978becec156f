package fr.sylelin.android.appwidget;

import app.res.AppModule;

import app.core.SubscriptionsRepository2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SubscriptionsRepositoryGetter extends Lambda<SubscriptionsRepository2> implements Function1<AppModule, SubscriptionsRepository2> {
    /**
     * Holds no state, so one shared instance serves every lookup.
     */
    public static final SubscriptionsRepositoryGetter INSTANCE = new SubscriptionsRepositoryGetter();

    SubscriptionsRepositoryGetter() {
        super(1);
    }

    @Override
    public final SubscriptionsRepository2 invoke(AppModule required) {
        Intrinsics.checkNotNullParameter(required, "$this$required");
        return required.getSubscriptionsRepository();
    }
}
