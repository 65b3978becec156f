/*
 * Describes a parcelable item placed by latitude and longitude that can give a Maps LatLng;
 * LocatedHelpers holds a shared conversion that implementers such as Station call from toLatLng.
 */
package app.station;

import com.google.android.gms.maps.model.LatLng;

public interface Located extends android.os.Parcelable {
   
   public abstract double getLatitude();
   
   public abstract double getLongitude();

/** Default implementation of {@link Located#toLatLng()}. */
final class LocatedHelpers {
   
   public static LatLng toLatLng(Located located) {
      return new LatLng(located.getLatitude(), located.getLongitude());
   }
}
   
   @org.jetbrains.annotations.NotNull()
   public abstract com.google.android.gms.maps.model.LatLng toLatLng();
}
