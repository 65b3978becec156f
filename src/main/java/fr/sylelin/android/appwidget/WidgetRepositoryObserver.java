/*
 * Connects widget refreshes to data changes: construction resolves the subscriptions and bookmarks
 * repositories from the application container and registers a listener on each that requests a
 * widget update with the given Context. Each repository is reached through a required delegate,
 * which must be filled by inject before either getter is called. Each construction registers a
 * further pair of listeners.
 */
package fr.sylelin.android.appwidget;

import android.content.Context;

import app.res.AppModule;

import di.DependencyDelegate;
import di.DependencyDelegates;
import di.DependencyHolder;

import app.core.SubscriptionsRepository;

import fr.sylelin.android.SylelinApplication;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import stations.BookmarksRepository;

public final class WidgetRepositoryObserver implements DependencyHolder<AppModule> {
    /**
     * Property metadata passed to the delegates' getValue; index 0 is the subscriptions property
     * and index 1 the bookmarks one, matching the two getters.
     */
    static final KProperty<?>[] properties = {Reflection.property1(new PropertyReference1Impl(WidgetRepositoryObserver.class, "subscriptionsRepository", "getSubscriptionsRepository()Lapp/core/SubscriptionsRepository;", 0)), Reflection.property1(new PropertyReference1Impl(WidgetRepositoryObserver.class, "bookmarksRepository", "getBookmarksRepository()Lstations/BookmarksRepository;", 0))};
    private final DependencyDelegate.Required bookmarksRepository;
    private final DependencyDelegate.Required subscriptionsRepository;

    public WidgetRepositoryObserver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Both delegates are created before inject supplies the container. The getters are called
        // only after that.
        this.subscriptionsRepository = DependencyDelegates.required(this, SubscriptionsRepositoryGetter.INSTANCE);
        this.bookmarksRepository = DependencyDelegates.required(this, BookmarksRepositoryGetter.INSTANCE);
        // Must come before the listener registration below, since the getters read values this
        // call supplies.
        DependencyDelegates.inject(this, SylelinApplication.getContainer());
        getSubscriptionsRepository().getListeners().add(new SubscriptionListener(context));
        getBookmarksRepository().registerListener(new BookmarksListener(context));
    }

    private final SubscriptionsRepository getSubscriptionsRepository() {
        return (SubscriptionsRepository) this.subscriptionsRepository.getValue(this, properties[0]);
    }

    private final BookmarksRepository getBookmarksRepository() {
        return (BookmarksRepository) this.bookmarksRepository.getValue(this, properties[1]);
    }
}
