/*
 * A contract for a device location source. Locations come both as Kotlin flows, for the first fix
 * and for a stream of fixes, and as listener callbacks, alongside the current location, an
 * availability check and initialize, onPause and onResume hooks. Defaults builds the fallback
 * location that getLastLocationOrDefault returns.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import app.res.Constants;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.Flow;

public interface LocationProvider {
    Flow<Location> getFirstLocation();

    Location getLocation();

    void addListener(LocationListener listener);

    void checkLocationAvailable(Activity activity, Function1<? super Boolean, Unit> callback);

    Flow<Location> locations();

    void initialize(Context context);

    void removeListener(LocationListener listener);

    void onPause();

    void onResume();

    /** The fallback location at the map's default centre, for when no fix is known. */
    default Location getLastLocationOrDefault() {
        return Defaults.createDefaultLocation(this);
    }

    public static final class Defaults {
       /**
        * The provider argument is not read. Each call returns a new Location named "GPS" with only
        * latitude and longitude set, so accuracy, altitude and time keep their defaults.
        */
       public static Location createDefaultLocation(LocationProvider provider) {
          Location location = new Location("GPS");
          Number coordinate = Constants.centerLatitude;
          // A null constant fails here with NullPointerException whose message names
          // DEFAULT_LATITUDE.
          Intrinsics.checkNotNullExpressionValue(coordinate, "DEFAULT_LATITUDE");
          location.setLatitude(coordinate.doubleValue());
          coordinate = Constants.centerLongitude;
          Intrinsics.checkNotNullExpressionValue(coordinate, "DEFAULT_LONGITUDE");
          location.setLongitude(coordinate.doubleValue());
          return location;
       }
    }

    public interface LocationListener {
        void onLocationChanged(Location location, boolean isFirstLocation);
    }
}
