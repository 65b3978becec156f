package fr.sylelin.android.appwidget;

import android.content.Context;

import collections.m_2;

import xa.t_2;

final class SubscriptionListener extends m_2 implements kb.a_2 {
    final Context context;

    SubscriptionListener(Context context) {
        super(0);
        this.context = context;
    }

    /**
     * Runs the refresh and returns t_2.a as the callback's result.
     */
    @Override
    public Object b() {
        onSubscriptionChanged();
        return t_2.a;
    }

    public final void onSubscriptionChanged() {
        dd.a_2.a.h("onSubscriptionChanged");
        BaseWidgetProvider.Companion.refreshWidgets(this.context);
    }
}
