/*
 * Keeps one app-wide AppModule, built when the class is initialized from twelve concrete
 * repositories and providers, and exposes it through a static getter and an identical Companion
 * getter.
 */
package fr.sylelin.android;

import app.res.App;
import app.res.AppModule;

import config.ConfigProvider;

import app.core.FusedLocationController;
import app.core.LocalSubscriptionsRepository;

import data.DataRepository;

import app.refuel.RefuelRepository;

import repository.GeocodingAddressRepository;
import repository.LocalSearchHistoryRepository;
import repository.SearchRepository;

import services.ServiceProvider;

import sylelin.station.repository.CloudStationsRepository;

import stations.StationStore;

import widget.WidgetDataSource;

public final class SylelinApplication extends App {
    public static final Companion Companion = new Companion();
    /**
     * Built when the class initializes, so callers of getContainer such as the widget observer can
     * inject from it without any setup call.
     */
    private static AppModule container = new AppModule(new CloudStationsRepository(), new StationStore(), new RefuelRepository(), new SearchRepository(), new GeocodingAddressRepository(), new LocalSearchHistoryRepository(), new DataRepository(), new FusedLocationController(), new LocalSubscriptionsRepository(), new ServiceProvider(), new ConfigProvider(), new WidgetDataSource());

    public static final class Companion {
        private Companion() {
        }

        public final AppModule getContainer() {
            // Delegates to the static getter so Kotlin and Java callers reach the same field.
            return SylelinApplication.getContainer();
        }
    }

    public static final AppModule getContainer() {
        return container;
    }
}
