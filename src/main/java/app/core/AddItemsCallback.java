package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * This converts item descriptors into markers on the map and records them in the controller.
 */
final class AddItemsCallback extends lb.m_2 implements kb.l_2 {
   final List<MapViewController.ItemDescriptor> itemDescriptors;
   final MapViewController controller;

   AddItemsCallback(List<MapViewController.ItemDescriptor> itemDescriptors, MapViewController controller) {
      super(1);
      this.itemDescriptors = itemDescriptors;
      this.controller = controller;
   }

   public final void apply(c5.c_2 googleMap) {
      lb.l_2.h(googleMap, "googleMap");
      MapViewController mapViewController = this.controller;
      ArrayList<MapViewController.MarkerDescriptor> markerDescriptors = new ArrayList<>(ya.n_2.q(this.itemDescriptors, 10));

      // All descriptors are built before any is stored, so a failure while building icons stores
      // none of them.
      for(MapViewController.ItemDescriptor item : this.itemDescriptors) {
         markerDescriptors.add(MapViewController.access$toMarkerDescriptor(mapViewController, item));
      }

      // Each descriptor is stored even while disabled, so invalidate() can draw it later. A marker
      // is created only when enabled.
      for(MapViewController.MarkerDescriptor markerDescriptor : markerDescriptors) {
         MapViewController.access$getMarkerDescriptors$p(this.controller).add(markerDescriptor);
         if(this.controller.isEnabled()) {
            e5.g_2 marker = googleMap.a(markerDescriptor.getMarkerOptions());
            if(marker != null) {
               marker.d(markerDescriptor.getItem());
               MapViewController.access$getMarkersByStation$p(this.controller).put(markerDescriptor.getId(), marker);
            }
         }
      }
   }

   @Override
   public Object h(Object googleMap) {
      this.apply((c5.c_2)googleMap);
      return xa.t_2.a;
   }
}
