/*
 * Builds map item descriptors for stations. Each descriptor is keyed by the station's id and
 * carries the station, a colour, a size and a z-index. createStationMarker takes the size, colour
 * resource and priority from a MapMarker and resolves the colour through the Context.
 * buildMarkerWithDefaults puts 1.0 in place of the z-index when its mask asks for it.
 */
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

    public final MapViewController.ItemDescriptor buildMarker(Station station, int size, int color, float zIndex) {
        Intrinsics.checkNotNullParameter(station, "station");
        // The descriptor takes color before size, which is the reverse of this method's parameter
        // order.
        return new MapViewController.ItemDescriptor(station.getId(), station, color, size, zIndex);
    }

    /**
     * Only the value 8 in mask is tested and marker is not used. Example: a mask of 8 or 9 gives a
     * z-index of 1.0F, and a mask of 7 keeps zIndex.
     */
    public static MapViewController.ItemDescriptor buildMarkerWithDefaults(StationMarkerFactory factory, Station station, int size, int color, float zIndex, int mask, Object marker) {
        // When bit 8 of mask is set, the zIndex argument is ignored and 1.0F is used.
        return factory.buildMarker(station, size, color, (mask & 8) != 0 ? 1.0F : zIndex);
    }

    public static MapViewController.ItemDescriptor createStationMarker(Context context, Station station, MapMarker mapMarker) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(station, "station");
        Intrinsics.checkNotNullParameter(mapMarker, "mapMarker");
        // The secondary colour is read as a resource id and resolved to a colour int; an unknown
        // id makes ContextCompat throw Resources.NotFoundException. The marker's priority becomes
        // the z-index.
        return instance.buildMarker(station, mapMarker.getSize(), ContextCompat.getColor(context, mapMarker.getSecondaryColor()),
                mapMarker.getPriority());
    }
}
