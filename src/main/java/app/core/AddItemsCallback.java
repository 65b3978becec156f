/*
 * Turns a batch of item descriptors into marker descriptors once MapViewController.addItems hands
 * it to the map, and records each one in the controller so a later invalidate can redraw it. It
 * puts real markers on the map only while the controller is enabled.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class AddItemsCallback extends Lambda implements Function1 {
   final List<MapViewController.ItemDescriptor> itemDescriptors;
   final MapViewController controller;

   AddItemsCallback(List<MapViewController.ItemDescriptor> itemDescriptors, MapViewController controller) {
      super(1);
      this.itemDescriptors = itemDescriptors;
      this.controller = controller;
   }

   /**
    * All descriptors are built before any is stored. Every descriptor is stored even while the
    * controller is disabled. Markers are created only when the controller is enabled; each is
    * tagged with its Located item and indexed by id so showInfoWindow can find it. A later marker
    * with the same id replaces the earlier one in that index.
    */
   public final void apply(GoogleMap googleMap) {
      Intrinsics.checkNotNullParameter(googleMap, "googleMap");
      ArrayList<MapViewController.MarkerDescriptor> markerDescriptors = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.itemDescriptors, 10));

      for(MapViewController.ItemDescriptor item : this.itemDescriptors) {
         // Icons come from the controller's per-color cache, so a batch sharing one color builds
         // its bitmap once.
         markerDescriptors.add(MapViewController.toMarkerDescriptor(this.controller, item));
      }

      for(MapViewController.MarkerDescriptor markerDescriptor : markerDescriptors) {
         MapViewController.getMarkerDescriptors(this.controller).add(markerDescriptor);
         if(this.controller.isEnabled()) {
            Marker marker = googleMap.addMarker(markerDescriptor.getMarkerOptions());
            // addMarker may return null; such a descriptor stays stored but gets no index entry.
            if(marker != null) {
               marker.setTag(markerDescriptor.getItem());
               MapViewController.getMarkersByStation(this.controller).put(markerDescriptor.getId(), marker);
            }
         }
      }
   }

   /**
    * This is the Function1 entry point that executeOnMap receives; it casts the argument and
    * delegates to apply.
    */
   @Override
   public Object invoke(Object googleMap) {
      this.apply((GoogleMap)googleMap);
      return Unit.INSTANCE;
   }
}
