/*
 * Receives push messages, turns their string data map into a PriceUpdate, shows it through a
 * PriceNotifier and then calls BaseWidgetProvider's requestUpdate. The notification repository
 * comes from a dependency delegate: the constructor injects the application container, and the
 * private getter reads the repository through the delegate, keyed by a Kotlin property reference.
 * Any exception while parsing or notifying is caught, recorded to Crashlytics and logged, so a
 * malformed message produces no notification.
 */
package fr.sylelin.android.notifications;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import app.res.AppModule;

import di.DependencyDelegate;
import di.DependencyDelegates;
import di.DependencyHolder;

import fr.sylelin.android.SylelinApplication;
import fr.sylelin.android.appwidget.BaseWidgetProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import logging.Logger;

import app.price.PriceUpdate;

import notifications.PriceNotifier;

import repository.NotificationRepository;

public final class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService implements
        DependencyHolder<AppModule> {

    /**
     * This holds the property metadata passed to the delegate's getValue; entry 0 describes
     * notificationRepository with the getter's JVM signature.
     */
    static final KProperty<?>[] notificationRepositoryProperties = {
            Reflection.property1(new PropertyReference1Impl(FirebaseMessagingService.class, "notificationRepository",
                    "getNotificationRepository()Lrepository/NotificationRepository;", 0))
    };

    /**
     * A required delegate bound to this holder, with NotificationRepositoryGetter selecting the
     * repository from the AppModule.
     */
    private final DependencyDelegate.Required notificationRepositoryDelegate =
            DependencyDelegates.required(this, NotificationRepositoryGetter.INSTANCE);

    // region getNotificationRepository

    public FirebaseMessagingService() {
        // Injection runs in the constructor, so the delegate has a module before onMessageReceived
        // can run.
        DependencyDelegates.inject(this, SylelinApplication.getContainer());
    }

    private NotificationRepository getNotificationRepository() {
        return (NotificationRepository) notificationRepositoryDelegate.getValue(this, notificationRepositoryProperties[0]);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.INSTANCE.info("onMessageReceived " + message.getData());
        try {
            // stationId, stationAddress, stationCity, fuelId, price and date are required. A
            // missing one makes requireNonNull throw NullPointerException, and a non-numeric
            // stationId, fuelId or price throws NumberFormatException. Both are caught below.
            long stationId = Long.parseLong(Objects.requireNonNull(message.getData().get("stationId")));
            // stationName is optional, and null is passed on as is.
            String stationName = message.getData().get("stationName");
            String stationAddress = Objects.requireNonNull(message.getData().get("stationAddress"));
            String stationCity = Objects.requireNonNull(message.getData().get("stationCity"));
            int fuelId = Integer.parseInt(Objects.requireNonNull(message.getData().get("fuelId")));

            String previousPriceString = message.getData().get("previousPrice");
            // previousPrice is lenient, because both an absent key and unparsable text give null
            // instead of an error; for example "1.859" gives 1.859 and "n/a" gives null.
            Double previousPrice = previousPriceString != null ? StringsKt.toDoubleOrNull(previousPriceString) : null;
            double price = Double.parseDouble(Objects.requireNonNull(message.getData().get("price")));
            Date date = parseDate(Objects.requireNonNull(message.getData().get("date")));

            PriceUpdate notification = new PriceUpdate(
                    stationId,
                    stationName,
                    stationAddress,
                    stationCity,
                    fuelId,
                    previousPrice,
                    price,
                    date
            );

            // A new PriceNotifier is built per message, with this service as its context.
            PriceNotifier priceNotifier = new PriceNotifier(this, getNotificationRepository());
            priceNotifier.showPriceUpdate(notification);
            // The update request runs only if showing the notification did not throw.
            BaseWidgetProvider.Companion.requestUpdate(this);
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            Logger.INSTANCE.error(t, "onMessageReceived " + t.getMessage());
        }
    }

    private Date parseDate(String dateString) throws ParseException {
        // Z in the pattern parses a numeric offset such as +0100 after the seconds. Locale.ENGLISH
        // keeps parsing independent of the device locale, and a text that does not match throws
        // ParseException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        return dateFormat.parse(dateString);
    }

    // endregion
}
