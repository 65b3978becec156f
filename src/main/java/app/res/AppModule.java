/*
 * An immutable holder that bundles twelve repositories and services passed to its constructor, and
 * hands each back through its own getter. It has value semantics: equals compares all twelve
 * fields, hashCode mixes all twelve, and toString prints them in constructor order. Nothing is
 * created or validated here, so whoever builds the module owns the instances and decides their
 * lifetime.
 */
package app.res;

import app.core.LocationProvider;
import app.core.SubscriptionsRepository;
import app.refuel.RefuelDataSource;

import appwidget.station.AppWidgetUpdater;

import java.util.Objects;

import sylelin.station.repository.StationsRepository;

import account.ExtraQuotaRepository;

import repository.AddressRepository;
import repository.CitiesRepository;
import repository.SearchHistoryRepository;

import stations.BookmarksRepository;

import repository.NotificationRepository;

import arearequest.AreaRequestRepository;

public final class AppModule {
    private final StationsRepository stationsRepository;
    private final BookmarksRepository bookmarksRepository;
    private final RefuelDataSource refuelsRepository;
    private final CitiesRepository citiesRepository;
    private final AddressRepository addressRepository;
    private final SearchHistoryRepository searchHistoryRepository;
    private final ExtraQuotaRepository extraQuotaRepository;
    private final LocationProvider locationController;
    private final SubscriptionsRepository subscriptionsRepository;
    private final NotificationRepository notificationsRepository;
    private final AreaRequestRepository areaRequestRepository;
    private final AppWidgetUpdater appWidgetUpdater;

    /**
     * Arguments are stored exactly as given. hashCode calls hashCode on every field directly, so
     * it requires each argument to be non-null.
     */
    public AppModule(StationsRepository stationsRepository, BookmarksRepository bookmarksRepository,
            RefuelDataSource refuelsRepository, CitiesRepository citiesRepository,
            AddressRepository addressRepository, SearchHistoryRepository searchHistoryRepository,
            ExtraQuotaRepository extraQuotaRepository, LocationProvider locationController,
            SubscriptionsRepository subscriptionsRepository, NotificationRepository notificationsRepository,
            AreaRequestRepository areaRequestRepository, AppWidgetUpdater appWidgetUpdater) {
        this.stationsRepository = stationsRepository;
        this.bookmarksRepository = bookmarksRepository;
        this.refuelsRepository = refuelsRepository;
        this.citiesRepository = citiesRepository;
        this.addressRepository = addressRepository;
        this.searchHistoryRepository = searchHistoryRepository;
        this.extraQuotaRepository = extraQuotaRepository;
        this.locationController = locationController;
        this.subscriptionsRepository = subscriptionsRepository;
        this.notificationsRepository = notificationsRepository;
        this.areaRequestRepository = areaRequestRepository;
        this.appWidgetUpdater = appWidgetUpdater;
    }

    public final AddressRepository getAddressRepository() {
        return this.addressRepository;
    }

    public final AppWidgetUpdater getAppWidgetUpdater() {
        return this.appWidgetUpdater;
    }

    public final AreaRequestRepository getAreaRequestRepository() {
        return this.areaRequestRepository;
    }

    public final BookmarksRepository getBookmarksRepository() {
        return this.bookmarksRepository;
    }

    public final CitiesRepository getCitiesRepository() {
        return this.citiesRepository;
    }

    /**
     * Fields are compared with Objects.equals, which is null-safe and delegates to equals.
     * Two modules holding equal repositories are therefore equal even as separate instances.
     */
    public boolean equals(Object other) {
        // The identity check answers true at once when a module is compared with itself, before
        // any field is read.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(other instanceof AppModule)) {
            return false;
        }
        AppModule appModule = (AppModule) other;
        // The chain stops at the first field that differs, checking them in constructor order.
        // Separate instances count as equal when all twelve pairs are equal.
        if (!Objects.equals(this.stationsRepository, appModule.stationsRepository)
                || !Objects.equals(this.bookmarksRepository, appModule.bookmarksRepository)
                || !Objects.equals(this.refuelsRepository, appModule.refuelsRepository)
                || !Objects.equals(this.citiesRepository, appModule.citiesRepository)
                || !Objects.equals(this.addressRepository, appModule.addressRepository)
                || !Objects.equals(this.searchHistoryRepository, appModule.searchHistoryRepository)
                || !Objects.equals(this.extraQuotaRepository, appModule.extraQuotaRepository)
                || !Objects.equals(this.locationController, appModule.locationController)
                || !Objects.equals(this.subscriptionsRepository, appModule.subscriptionsRepository)
                || !Objects.equals(this.notificationsRepository, appModule.notificationsRepository)
                || !Objects.equals(this.areaRequestRepository, appModule.areaRequestRepository)
                || !Objects.equals(this.appWidgetUpdater, appModule.appWidgetUpdater)) {
            return false;
        }
        return true;
    }

    public final ExtraQuotaRepository getExtraQuotaRepository() {
        return this.extraQuotaRepository;
    }

    public final LocationProvider getLocationController() {
        return this.locationController;
    }

    public final NotificationRepository getNotificationsRepository() {
        return this.notificationsRepository;
    }

    public int hashCode() {
        // Builds a polynomial with base 31 in constructor order: start from stationsRepository's
        // hash, then repeatedly multiply the running value by 31 and add the next field's hash.
        // With two fields hashing to 2 and 5, the result would be 2*31+5 = 67. Here the first hash
        // ends up multiplied by 31 to the eleventh power. int overflow wraps around without error.
        // Equal modules get equal hashes because the same fields feed equals.
        return (((((((((((((((((((((this.stationsRepository.hashCode() * 31) + this.bookmarksRepository.hashCode()) * 31) + this.refuelsRepository.hashCode()) * 31) + this.citiesRepository.hashCode()) * 31) + this.addressRepository.hashCode()) * 31) + this.searchHistoryRepository.hashCode()) * 31) + this.extraQuotaRepository.hashCode()) * 31) + this.locationController.hashCode()) * 31) + this.subscriptionsRepository.hashCode()) * 31) + this.notificationsRepository.hashCode()) * 31) + this.areaRequestRepository.hashCode()) * 31) + this.appWidgetUpdater.hashCode();
    }

    public final RefuelDataSource getRefuelsRepository() {
        return this.refuelsRepository;
    }

    public final SearchHistoryRepository getSearchHistoryRepository() {
        return this.searchHistoryRepository;
    }

    public final StationsRepository getStationsRepository() {
        return this.stationsRepository;
    }

    public final SubscriptionsRepository getSubscriptionsRepository() {
        return this.subscriptionsRepository;
    }

    public String toString() {
        // The label starts with Module. String concatenation renders each field through its
        // toString, or as null for a null field.
        return "Module(stationsRepository=" + this.stationsRepository + ", bookmarksRepository=" + this.bookmarksRepository + ", refuelsRepository=" + this.refuelsRepository + ", citiesRepository=" + this.citiesRepository + ", addressRepository=" + this.addressRepository + ", searchHistoryRepository=" + this.searchHistoryRepository + ", extraQuotaRepository=" + this.extraQuotaRepository + ", locationController=" + this.locationController + ", subscriptionsRepository=" + this.subscriptionsRepository + ", notificationsRepository=" + this.notificationsRepository + ", areaRequestRepository=" + this.areaRequestRepository + ", appWidgetUpdater=" + this.appWidgetUpdater + ")";
    }
}
