/*
 * Zero-argument callback placed in the subscriptions repository's listener list; when called it
 * logs and asks the widget providers to refresh with the stored Context.
 */
package fr.sylelin.android.appwidget;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import timber.log.Timber;

final class SubscriptionListener extends Lambda implements Function0 {
    final Context context;

    SubscriptionListener(Context context) {
        super(0);
        this.context = context;
    }

    /**
     * Runs the refresh and returns Unit.INSTANCE as the callback's result.
     */
    @Override
    public Object invoke() {
        onSubscriptionChanged();
        return Unit.INSTANCE;
    }

    /**
     * Also callable directly, giving the same refresh without the Unit result.
     */
    public final void onSubscriptionChanged() {
        Timber.i("onSubscriptionChanged");
        BaseWidgetProvider.Companion.requestUpdate(this.context);
    }
}
