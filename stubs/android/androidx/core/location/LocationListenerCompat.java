/*
 * Stand-in for androidx.core's LocationListenerCompat (core 1.7.0 and later; the build pins core 1.6.0, see
 * shared BUILD facts): the car app library's AppManager listens to the car's location through it. A
 * LocationListener whose callbacks other than onLocationChanged do nothing unless overridden.
 */
package androidx.core.location;

import android.location.LocationListener;
import android.os.Bundle;

public interface LocationListenerCompat extends LocationListener {
    @Override
    default void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    default void onProviderEnabled(String provider) {
    }

    @Override
    default void onProviderDisabled(String provider) {
    }
}
