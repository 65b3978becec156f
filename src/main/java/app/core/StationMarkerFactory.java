package app.core;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.station.Station;
import app.station.MapMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StationMarkerFactory {
    public static final StationMarkerFactory instance = new StationMarkerFactory();

    private StationMarkerFactory() {
    }

    public final MapViewController.ItemDescriptor buildMarker(Station station, int size, int color, float marker) {
        Intrinsics.checkNotNullParameter(station, "station");
        // The marker id comes from the station. The constructor takes color before size, the
        // reverse of this method's parameter order.
        return new MapViewController.ItemDescriptor(station.getId(), station, color, size, marker);
    }

    public static MapViewController.ItemDescriptor buildMarkerWithDefaults(StationMarkerFactory sf, Station station, int size, int color, float marker, int mask, Object object) {
        // When bit 8 of mask is set, the marker argument is ignored and 1.0F is used.
        return sf.buildMarker(station, size, color, (mask & 8) != 0 ? 1.0F : marker);
    }

    public static MapViewController.ItemDescriptor createStationMarker(Context context, Station station, MapMarker stationDescriptor) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(station, "station");
        Intrinsics.checkNotNullParameter(stationDescriptor, "stationDescriptor");
        // getColor resolves a color resource id to a color value and throws if the resource does
        // not exist.
        return instance.buildMarker(station, stationDescriptor.getSize(), ContextCompat.getColor(context, stationDescriptor.getSecondaryColor()),
                stationDescriptor.getPriority());
    }
}
