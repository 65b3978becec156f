package fr.sylelin.android.appwidget;

import app.res.AppModule;

import app.core.SubscriptionsRepository2;

import kb.l_2;

import collections.m_2;

final class SubscriptionsRepositoryGetter extends m_2<SubscriptionsRepository2> implements l_2<AppModule, SubscriptionsRepository2> {
    /**
     * Holds no state, so one shared instance serves every lookup.
     */
    public static final SubscriptionsRepositoryGetter INSTANCE = new SubscriptionsRepositoryGetter();

    SubscriptionsRepositoryGetter() {
        super(1);
    }

    @Override
    public final SubscriptionsRepository2 h(AppModule required) {
        lb.l_2.h(required, "$this$required");
        return required.getSubscriptionsRepository();
    }
}
