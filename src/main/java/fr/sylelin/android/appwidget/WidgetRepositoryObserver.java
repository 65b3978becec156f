package fr.sylelin.android.appwidget;

import android.content.Context;

import app.res.AppModule;

import bd.b_2;
import bd.c_2;

import app.core.SubscriptionsRepository2;

import fr.sylelin.android.SylelinApplication;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import stations.BookmarksRepository;

public final class WidgetRepositoryObserver implements b_2<AppModule> {
    /**
     * Descriptors passed to the delegates. Index 0 must stay subscriptions and index 1 bookmarks,
     * matching the getters below.
     */
    static final KProperty<?>[] properties = {Reflection.property1(new PropertyReference1Impl(WidgetRepositoryObserver.class, "subscriptionsRepository", "getSubscriptionsRepository()Lfr/sylelin/android/core/domain/SubscriptionsRepository;", 0)), Reflection.property1(new PropertyReference1Impl(WidgetRepositoryObserver.class, "bookmarksRepository", "getBookmarksRepository()Lfr/sylelin/android/bookmarks/data/repository/BookmarksRepository;", 0))};
    private final bd.a_2.a_3 bookmarksRepository;
    private final bd.a_2.a_3 subscriptionsRepository;

    public WidgetRepositoryObserver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Both delegates are created before c_2.a supplies the container. The getters are called
        // only after that.
        this.subscriptionsRepository = c_2.b(this, SubscriptionsRepositoryGetter.INSTANCE);
        this.bookmarksRepository = c_2.b(this, BookmarksRepositoryGetter.INSTANCE);
        c_2.a(this, SylelinApplication.Companion.getContainer());
        // Each new observer adds another pair of listeners. Building it twice refreshes the
        // widgets twice per change.
        getSubscriptionsRepository().getObservers().add(new SubscriptionListener(context));
        getBookmarksRepository().registerListener(new BookmarksListener(context));
    }

    private final SubscriptionsRepository2 getSubscriptionsRepository() {
        return (SubscriptionsRepository2) this.subscriptionsRepository.c(this, properties[0]);
    }

    private final BookmarksRepository getBookmarksRepository() {
        return (BookmarksRepository) this.bookmarksRepository.c(this, properties[1]);
    }
}
