/*
 * Widget provider that builds each widget from the tiny price layout passed to the base
 * constructor. Filling a widget's station views is left entirely to the base class, and this
 * override only logs the widget id, station and fuel type once that work returns. Creation is also
 * logged by an instance initializer, which runs right after the base constructor.
 */
package fr.sylelin.android.appwidget.tiny;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import app.station.FuelType;
import app.station.Station;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

import fr.sylelin.android.R;
import fr.sylelin.android.appwidget.AbstractWidgetProvider;

public final class TinyWidgetProvider extends AbstractWidgetProvider {
    {
        Logger.instance.info("init TinyWidgetProvider");
    }

    public TinyWidgetProvider() {
        super(R.layout.appwidget_price_tiny);
    }

    @Override
    protected void fillStationViews(Context context, AppWidgetManager appWidgetManager, RemoteViews views, int appWidgetId, Station station, FuelType fuelType) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(views, "view");
        Intrinsics.checkNotNullParameter(station, "station");
        Intrinsics.checkNotNullParameter(fuelType, "fuel");
        // Filling runs first, so if the base class throws, the debug line is never written.
        super.fillStationViews(context, appWidgetManager, views, appWidgetId, station, fuelType);
        Logger.instance.debug("bindStation " + appWidgetId + " " + station + " " + fuelType);
    }
}
