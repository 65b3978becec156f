/*
 * Stateless singleton function that takes an AppModule and returns its notifications repository;
 * FirebaseMessagingService passes INSTANCE to its required dependency delegate.
 */
package fr.sylelin.android.notifications;

import app.res.AppModule;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import repository.NotificationRepository;

final class NotificationRepositoryGetter extends Lambda<NotificationRepository>
        implements Function1<AppModule, NotificationRepository> {
    public final static NotificationRepositoryGetter INSTANCE = new NotificationRepositoryGetter();

    NotificationRepositoryGetter() {
        // The arity of 1 matches invoke's single AppModule parameter.
        super(1);
    }

    @Override
    public final NotificationRepository invoke(AppModule module) {
        return module.getNotificationsRepository();
    }
}
