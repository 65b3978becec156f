/*
 * Keeps a map view's markers, polylines, camera target, minimum zoom, info window adapter and
 * padding in memory, so they survive while the map is disabled and can be drawn again. Most
 * setters record the requested state first and forward it to the MapView only while enabled.
 * setEnabled(true) and any padding change call invalidate, which clears the map, reapplies
 * padding, adapter and min zoom, moves the camera to the stored center or bounds, then re-adds
 * every stored polyline and marker. mapListener drops MapView events while disabled and forwards
 * clicks and idle bounds to the caller's mapCallback; the invalidating and pendingMove flags keep
 * an idle caused only by a redraw from being forwarded. The camera center, zoom and enabled flag
 * can be written to a Bundle and read back.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.station.Located;
import app.util.DeviceUtils;

import fr.sylelin.android.core.view.MapView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import timber.log.Timber;

public final class MapViewController {
   public static final MapViewController.Companion Companion;
   /**
    * When true, invalidate animates the camera and may defer the min zoom to cameraCallback.
    * setMapToLatLng and animateMapToBounds animate regardless of this flag.
    */
   private boolean animated;
   private MapView.Callbacks mapCallback;
   /**
    * This is the target for invalidate when no center is stored. While disabled, it also holds the
    * last known visible bounds, which getMapBounds then returns.
    */
   private LatLngBounds bounds;
   private final boolean isLightTheme;
   private final MapView mapView;
   /**
    * Every explicit camera move sets this flag, and the next idle clears it. As a result, that
    * idle is forwarded to mapCallback even during a redraw.
    */
   private boolean pendingMove;
   private final Set<MarkerDescriptor> markerDescriptors;
   /**
    * This is the stored camera center. invalidate prefers it over bounds, and it is the position
    * written to saved state.
    */
   private LatLng mapCenter;
   private final Set<PolylineOptions> polylineOptions;
   private GoogleMap.InfoWindowAdapter infoWindowAdapter;
   private final MapView.Callbacks mapListener;
   private final MapPadding.Listener paddingListener;
   private MapPadding offsetViewStart;
   private MapPadding anchorViewStart;
   private MapPadding anchorViewBottom;
   private MapPadding offsetViewBottom;
   private String tag;
   /**
    * Live markers keyed by descriptor id. Markers are added here as they are put on the map;
    * showInfoWindow and clearMarkers read it.
    */
   private final Map<Long, Marker> markersByStation;
   private boolean enabled;
   private Float minZoom;
   private Float zoom;
   private final GoogleMap.CancelableCallback cameraCallback;
   /**
    * True while an invalidate is putting stored objects back. An idle that arrives then with no
    * pending move is swallowed instead of forwarded.
    */
   private boolean invalidating;
   /**
    * Caches marker icons keyed by tint color, so the bitmap for each color is built once.
    */
   private final Map<Integer, BitmapDescriptor> iconsByColor;

   public MapViewController(MapView mapView) {
      Intrinsics.checkNotNullParameter(mapView, "mapView");
      this.mapView = mapView;
      this.animated = true;
      // Each collection is wrapped so that every single call on it is synchronized.
      this.markersByStation = Collections.synchronizedMap(new HashMap<>());
      this.iconsByColor = Collections.synchronizedMap(new HashMap<>());
      this.markerDescriptors = Collections.synchronizedSet(new HashSet<>());
      this.polylineOptions = Collections.synchronizedSet(new HashSet<>());
      this.mapListener = new MapView.Callbacks() {
         @Override
         public void onInfoWindowClick(Marker marker) {
            Intrinsics.checkNotNullParameter(marker, "marker");
            // Events are dropped while disabled, so mapCallback only hears from a map the
            // controller currently drives.
            if(!enabled) {
               return;
            }

            Timber.i(tag + ":onInfoWindowClick " + marker);
            MapView.Callbacks callback = mapCallback;
            if(callback != null) {
               callback.onInfoWindowClick(marker);
            }

         }

         @Override
         public void onBoundsIdle(LatLngBounds bounds) {
            Intrinsics.checkNotNullParameter(bounds, "bounds");
            if(!enabled) {
               // While disabled, only the first idle bounds are kept. A snapshot taken by
               // setEnabled(false) is therefore not overwritten by later idles.
               if(MapViewController.this.bounds == null) {
                  MapViewController.this.bounds = bounds;
               }

            } else {
               // The camera settled after invalidate() without an explicit move: only reset the flags
               if(invalidating && !pendingMove) {
                  invalidating = false;
                  pendingMove = false;
               } else {
                  invalidating = false;
                  pendingMove = false;
                  Timber.i(tag, "onCameraIdle @" + getZoom() + " isInvalidating=" + invalidating + " " + bounds + " (" + bounds.getCenter() + ") mapCallback=" + mapCallback);
                  MapViewController.this.bounds = null;
                  mapCenter = bounds.getCenter();
                  zoom = getZoom();
                  MapView.Callbacks callback = mapCallback;
                  if(callback != null) {
                     callback.onBoundsIdle(bounds);
                  }

               }
            }
         }

         @Override
         public void onMapTargetSet(LatLng latLng) {
            Intrinsics.checkNotNullParameter(latLng, "latLng");
            if(!enabled) {
               return;
            }

            Timber.i(tag + ":onCenterTo " + latLng);
            // Keeps the newest target so invalidate and saved state use it.
            mapCenter = latLng;
         }

         @Override
         public void onMapClick() {
            if(!enabled) {
               return;
            }

            MapView.Callbacks callback = mapCallback;
            if(callback != null) {
               callback.onMapClick();
            }

         }

         @Override
         public void onFirstMove() {
            if(!enabled) {
               return;
            }

            Timber.i(tag + ":firstMoveMap");
            MapView.Callbacks callback = mapCallback;
            if(callback != null) {
               callback.onFirstMove();
            }

         }
      };
      this.paddingListener = new MapPadding.Listener() {
         @Override
         public void onPadding() {
            // A padding change both reapplies padding and redraws, so the stored camera is framed
            // again with the new padding.
            Timber.d(tag + ":onMapPaddingChanged");
            applyMapPadding();
            invalidate();
         }
      };
      // onFinish() reapplies the min zoom that invalidate() held back during an animated move.
      // onCancel() does nothing.
      this.cameraCallback = new GoogleMap.CancelableCallback() {
         @Override
         public void onCancel() {
         }

         @Override
         public void onFinish() {
            // Example: with minZoom 12 and a current zoom of 8, an animated invalidate skips the
            // preference, and it is set here once the camera lands.
            Float minZoom = MapViewController.this.minZoom;
            if(minZoom != null) {
               float minZoomValue = minZoom.floatValue();
               mapView.setMinZoomPreference(minZoomValue);
            }

         }
      };
      // paddingListener must exist before this point, because each MapPadding receives it and
      // routes its changes back to applyMapPadding and invalidate.
      this.offsetViewStart = new MapPadding(this.paddingListener, 1);
      this.anchorViewStart = new MapPadding(this.paddingListener, 0);
      this.anchorViewBottom = new MapPadding(this.paddingListener, 0);
      this.offsetViewBottom = new MapPadding(this.paddingListener, 0);
      // Registration comes after the listener and paddings are built, since the listener's
      // handlers read them.
      this.mapView.addCallback(this.mapListener);
      Context context = this.mapView.getContext();
      Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
      this.isLightTheme = DeviceUtils.isLightTheme(context);
   }

   // Redraws the stored polylines and markers and restores camera and padding once all paddings are known
   private final void invalidate() {
      boolean enabled = this.enabled;
      if(!enabled) {
         return;
      }

      LatLngBounds mapBounds = this.bounds;
      Timber.i(tag, "invalidate enabled=" + enabled + " animated=" + animated + " @" + zoom + " mapLatLng=" + mapCenter + " mapBounds=" + mapBounds + " (" + (mapBounds != null ? mapBounds.getCenter() : null) + ") minZoomPreference=" + minZoom + " callback=" + mapCallback);
      // The redraw waits while the start anchor or either bottom padding is still pending. When
      // that padding settles, paddingListener calls invalidate again.
      if(!this.anchorViewStart.isPending() && !this.anchorViewBottom.isPending() && !this.offsetViewBottom.isPending()) {
         // This flag is true only when there are polylines or markers to put back. With nothing
         // stored, the next idle is forwarded as usual.
         this.invalidating = !(this.polylineOptions.isEmpty() && this.markerDescriptors.isEmpty());
         // The map is cleared first so that re-adding the stored objects does not draw them twice.
         this.clearMap();
         this.applyMapPadding();
         GoogleMap.InfoWindowAdapter adapter = this.infoWindowAdapter;
         if(adapter != null) {
            this.mapView.setInfoWindowAdapter(adapter);
         }

         if(animated) {
            Float minZoom = this.minZoom;
            if(minZoom != null) {
               float minZoomValue = minZoom.floatValue();
               Float currentZoom = this.mapView.getZoom();
               // An unknown zoom counts as 20. The preference is applied now only if the current
               // zoom is above it; otherwise cameraCallback.onFinish applies it after the
               // animation. Example: with min 10, a zoom of 14 sets it now, while a zoom of 7
               // defers it.
               if((currentZoom != null ? currentZoom.floatValue() : 20.0F) > minZoomValue) {
                  this.mapView.setMinZoomPreference(minZoomValue);
               }
            }
         } else {
            Float minZoom = this.minZoom;
            if(minZoom != null) {
               this.mapView.setMinZoomPreference(minZoom.floatValue());
            }
         }

         // A stored center wins over stored bounds. With neither stored, the camera stays where it
         // is.
         LatLng center = this.mapCenter;
         if(center != null) {
            if(animated) {
               this.mapView.animateTo(center, this.zoom, this.cameraCallback);
            } else {
               this.mapView.setMapTo(center, this.zoom);
            }
         } else {
            LatLngBounds targetBounds = this.bounds;
            if(targetBounds != null) {
               if(animated) {
                  MapView.animateToBounds$default(this.mapView, targetBounds, 0, this.cameraCallback, 2, null);
               } else {
                  MapView.setMapToBounds$default(this.mapView, targetBounds, 0, 2, null);
               }
            }
         }

         // Runs once the map is available. It adds every stored polyline, then every stored
         // marker, tagging each marker with its Located item and re-indexing it by id.
         final class InvalidateCallback extends Lambda implements Function1 {
            InvalidateCallback() {
               super(1);
            }

            public final void apply(GoogleMap googleMap) {
               Intrinsics.checkNotNullParameter(googleMap, "googleMap");
               Timber.i(tag, "invalidating " + polylineOptions.size() + " polylineOptions " + markerDescriptors.size() + " markers");

               for(PolylineOptions polyline : polylineOptions) {
                  googleMap.addPolyline(polyline);
               }

               for(MarkerDescriptor markerDescriptor : markerDescriptors) {
                  Marker marker = googleMap.addMarker(markerDescriptor.getMarkerOptions());
                  // A null marker leaves its descriptor stored for the next redraw but absent from
                  // the index.
                  if(marker != null) {
                     marker.setTag(markerDescriptor.getItem());
                     markersByStation.put(markerDescriptor.getId(), marker);
                  }
               }

            }

            @Override
            public Object invoke(Object googleMap) {
               this.apply((GoogleMap)googleMap);
               return Unit.INSTANCE;
            }
         }

         this.mapView.executeOnMap(new InvalidateCallback());
      } else {
         Timber.d(tag, "> waiting for map padding");
      }
   }

   /**
    * Builds a marker bitmap. The marker shape is scaled to the pixel width of the size dimension
    * resource with its aspect ratio kept, then tinted by MULTIPLY. The border is scaled the same
    * way, left untinted and drawn on top. Example: a 24x36 drawable with a 40 px width gives a
    * 40x60 bitmap.
    */
   private final BitmapDescriptor createMarkerIcon(Context context, int color, int size) {
      int dimensionPixelSize = context.getResources().getDimensionPixelSize(size);
      Drawable drawable = ContextCompat.getDrawable(context, fr.sylelin.android.R.drawable.ic_marker);
      Intrinsics.checkNotNull(drawable);
      float ratio = (float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth();
      float width = (float)dimensionPixelSize;
      drawable.setBounds(0, 0, dimensionPixelSize, (int)(ratio * width));
      drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      Intrinsics.checkNotNullExpressionValue(drawable, "apply(...)");
      Drawable border = ContextCompat.getDrawable(context, fr.sylelin.android.R.drawable.ic_marker_border);
      Intrinsics.checkNotNull(border);
      border.setBounds(0, 0, dimensionPixelSize, (int)(width * ((float)border.getIntrinsicHeight() / (float)border.getIntrinsicWidth())));
      Intrinsics.checkNotNullExpressionValue(border, "apply(...)");
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      // A color of 0 is fully transparent, so the canvas background stays clear around the marker
      // shape.
      paint.setColor(0);
      Bitmap bitmap = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
      Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
      Canvas canvas = new Canvas(bitmap);
      canvas.drawPaint(paint);
      drawable.draw(canvas);
      border.draw(canvas);
      BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
      Intrinsics.checkNotNullExpressionValue(icon, "fromBitmap(...)");
      return icon;
   }

   /**
    * Returns the cached icon for this color, or builds one and stores it when none is cached.
    */
   private final BitmapDescriptor getOrCreateMarkerIcon(Context context, int color, int size) {
      Map<Integer, BitmapDescriptor> iconsByColor = this.iconsByColor;
      Intrinsics.checkNotNullExpressionValue(iconsByColor, "iconsByColor");
      BitmapDescriptor icon = iconsByColor.get(color);
      if(icon == null) {
         icon = this.createMarkerIcon(context, color, size);
         iconsByColor.put(color, icon);
      }

      Intrinsics.checkNotNullExpressionValue(icon, "getOrPut(...)");
      return icon;
   }

   /**
    * Combines the cached icon, the item's position from toLatLng and its z-index into
    * MarkerOptions. It keeps the id and item for indexing and tagging.
    */
   private final MarkerDescriptor createMarkerDescriptor(ItemDescriptor item) {
      MarkerOptions markerOptions = new MarkerOptions();
      Context context = this.mapView.getContext();
      Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
      MarkerOptions options = markerOptions.icon(this.getOrCreateMarkerIcon(context, item.getColor(), item.getSize())).position(item.getItem().toLatLng()).zIndex(item.getZIndex());
      Intrinsics.checkNotNullExpressionValue(options, "zIndex(...)");
      return new MarkerDescriptor(item.getId(), options, item.getItem());
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final MapView.Callbacks getMapCallback() {
      return this.mapCallback;
   }

   /**
    * While disabled, returns the stored bounds (a snapshot or the last requested bounds) instead
    * of querying the map view.
    */
   public final LatLngBounds getMapBounds() {
      return !this.enabled?this.bounds:this.mapView.getMapBounds();
   }

   public final Float getZoom() {
      return this.mapView.getZoom();
   }

   /**
    * Missing values count as 0. An unknown zoom never exceeds a set minimum, and with no minimum
    * any positive zoom counts as above it. Example: zoom 3 with no minimum returns true.
    */
   public final boolean isZoomAboveMinPreference() {
      Float currentZoom = this.getZoom();
      float currentValue = currentZoom != null ? currentZoom.floatValue() : 0.0F;
      Float minZoom = this.minZoom;
      float minValue = minZoom != null ? minZoom.floatValue() : 0.0F;
      return currentValue > minValue;
   }

   /**
    * The snapshot is taken before the flag flips, so getMapBounds still reads the live map view.
    * While disabled, getMapBounds then returns this value. Turning the controller on redraws
    * through invalidate; setting the same value again does nothing more.
    */
   public final void setEnabled(boolean enabled) {
      if(!enabled) {
         this.bounds = this.getMapBounds();
      }

      boolean wasEnabled = this.enabled;
      this.enabled = enabled;
      if(enabled != wasEnabled) {
         Timber.i(tag + ":enabled=" + enabled);
      }

      if(enabled != wasEnabled) {
         if(enabled) {
            this.invalidate();
         }
      }

   }

   public final String getTag() {
      return this.tag;
   }

   public final void setTag(String tag) {
      this.tag = tag;
   }

   public final void setAnchorViewBottom(View view) {
      Timber.d(tag + ":setAnchorViewBottom " + view);
      this.anchorViewBottom.setAnchorView(view);
   }

   public final void setOffsetViewStart(View view) {
      Timber.d(tag + ":setOffsetViewStart " + view);
      this.offsetViewStart.setAnchorView(view);
   }

   public final void setOffsetViewBottom(View view) {
      Timber.d(tag + ":setOffsetViewBottom " + view);
      this.offsetViewBottom.setAnchorView(view);
   }

   public final void setAnimated(boolean animated) {
      this.animated = animated;
      Timber.d(tag + ":animated=" + this.animated);
   }

   /**
    * Records center and zoom and clears bounds even while disabled, so invalidate restores this
    * position after re-enable. When enabled, it also animates there at once.
    */
   public final void setMapToLatLng(LatLng latLng, float zoom) {
      Intrinsics.checkNotNullParameter(latLng, "latLng");
      this.mapCenter = latLng;
      this.zoom = Float.valueOf(zoom);
      this.bounds = null;
      this.pendingMove = true;
      if(!enabled) {
         return;
      }

      Timber.d(tag + ":setMapTo " + latLng + " @" + zoom);
      MapView.animateTo$default(this.mapView, latLng, zoom, null, 4, null);
   }

   /**
    * Also sets invalidating. Because pendingMove is set too, the next idle is still forwarded.
    */
   public final void animateMapToBounds(LatLngBounds bounds) {
      Intrinsics.checkNotNullParameter(bounds, "bounds");
      this.mapCenter = null;
      this.zoom = null;
      this.bounds = bounds;
      this.invalidating = true;
      this.pendingMove = true;
      if(!enabled) {
         return;
      }

      Timber.d(tag + ":animMapTo " + bounds);
      MapView.animateToBounds$default(this.mapView, bounds, 0, null, 6, null);
   }

   /**
    * Delegates to moveMapTo, so the camera jumps instead of animating.
    */
   public final void setMapToLocation(Location location, float zoom) {
      Intrinsics.checkNotNullParameter(location, "location");
      LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
      this.moveMapTo(latLng, zoom);
   }

   /**
    * Records the same state as setMapToLatLng, but moves without animation.
    */
   public final void moveMapTo(LatLng latLng, float zoom) {
      Intrinsics.checkNotNullParameter(latLng, "latLng");
      this.mapCenter = latLng;
      this.zoom = Float.valueOf(zoom);
      this.bounds = null;
      this.pendingMove = true;
      if(!enabled) {
         return;
      }

      Timber.d(tag + ":setMapTo " + latLng);
      this.mapView.setMapTo(latLng, zoom);
   }

   /**
    * Clears center and zoom so that invalidate falls back to these bounds.
    */
   public final void setMapToBounds(LatLngBounds bounds) {
      Intrinsics.checkNotNullParameter(bounds, "bounds");
      this.mapCenter = null;
      this.zoom = null;
      this.bounds = bounds;
      this.pendingMove = true;
      if(!enabled) {
         return;
      }

      Timber.d(tag + ":setMapTo " + bounds);
      MapView.setMapToBounds$default(this.mapView, bounds, 0, 2, null);
   }

   /**
    * The stored value is reapplied by invalidate after re-enable.
    */
   public final void setMinZoomPreference(float minZoom) {
      this.minZoom = Float.valueOf(minZoom);
      if(!enabled) {
         return;
      }

      Timber.d(tag + ":setMinZoomPreference " + minZoom);
      this.mapView.setMinZoomPreference(minZoom);
   }

   /**
    * Padding is pushed only when enabled, at least one padding has an anchor, and none is pending.
    * The bottom value is the sum of both bottom paddings; for example, 120 and 40 give 160.
    */
   public final void applyMapPadding() {
      if(this.enabled) {
         if(this.offsetViewStart.hasAnchor() || this.anchorViewStart.hasAnchor() || this.anchorViewBottom.hasAnchor() || this.offsetViewBottom.hasAnchor()) {
            if(!this.offsetViewStart.isPending() && !this.anchorViewStart.isPending() && !this.anchorViewBottom.isPending() && !this.offsetViewBottom.isPending()) {
               Timber.d(tag + ":setMapPadding " + this.anchorViewBottom.getValue() + " + " + this.offsetViewBottom.getValue());
               this.mapView.setMapPadding(this.offsetViewStart.getValue(), this.anchorViewStart.getValue(), 0, this.anchorViewBottom.getValue() + this.offsetViewBottom.getValue());
            }
         }
      }
   }

   /**
    * Does nothing for ids without a live marker, such as items added while disabled and not yet
    * redrawn.
    */
   public final void showInfoWindow(long stationId) {
      Marker marker = this.markersByStation.get(stationId);
      if(marker != null) {
         marker.showInfoWindow();
      }

   }

   /**
    * Polylines are stored first so invalidate can redraw them; they reach the map only while
    * enabled. Storage is a set, so passing the same options object twice keeps one copy.
    */
   public final void addPolylines(PolylineOptions... polylineOptions) {
      Intrinsics.checkNotNullParameter(polylineOptions, "polylineOptions");
      Set<PolylineOptions> storedPolylines = this.polylineOptions;
      Intrinsics.checkNotNullExpressionValue(storedPolylines, "polylineOptions");
      CollectionsKt.addAll(storedPolylines, polylineOptions);
      Timber.i(tag + ":addPolyline (enabled=" + enabled + ") " + polylineOptions);
      if(!enabled) {
         return;
      }

      this.mapView.addPolylines(Arrays.copyOf(polylineOptions, polylineOptions.length));
   }

   /**
    * Marker creation and storage happen in AddItemsCallback, run through executeOnMap.
    */
   public final void addItems(List<ItemDescriptor> itemDescriptors) {
      Intrinsics.checkNotNullParameter(itemDescriptors, "itemDescriptors");
      Timber.i(tag + ":addItems (enabled=" + enabled + ") " + itemDescriptors.size());
      this.mapView.executeOnMap(new AddItemsCallback(itemDescriptors, this));
   }

   /**
    * Only clears what is drawn on the map; stored descriptors and polylines remain for the next
    * invalidate.
    */
   public final void clearMap() {
      if(!this.enabled) {
         return;
      }

      Timber.d(tag + ":clearMap");
      this.mapView.clearMap();
   }

   /**
    * Clears the drawing when enabled and always forgets stored markers and polylines, so a later
    * invalidate redraws nothing.
    */
   public final void clearAll() {
      Timber.d(tag + ":clearAll");
      this.clearMap();
      this.clearObjects();
   }

   /**
    * Removes live markers even while disabled and forgets marker descriptors. Polylines stay both
    * on the map and in storage.
    */
   public final void clearMarkers() {
      Timber.d(tag + ":clearMarkers");
      for(Marker marker : this.markersByStation.values()) {
         marker.remove();
      }

      this.markersByStation.clear();
      this.markerDescriptors.clear();
   }

   /**
    * Stored objects are forgotten, but anything already drawn stays on the map until it is next
    * cleared.
    */
   public final void clearObjects() {
      Timber.d(tag + ":clearObjects");
      this.markerDescriptors.clear();
      this.polylineOptions.clear();
   }

   /**
    * Coordinates are narrowed to float. Zoom is written only when a center exists, and stored
    * bounds are not saved.
    */
   public final void persistInstanceState(Bundle outState) {
      Intrinsics.checkNotNullParameter(outState, "outState");
      Timber.i(tag + ":persistInstanceState " + this.mapCenter + " " + this.zoom);
      outState.putBoolean("MapViewController.ENABLED", this.enabled);
      LatLng center = this.mapCenter;
      if(center != null) {
         outState.putFloat("MapViewController.MAP_CENTER_LAT", (float)center.latitude);
         outState.putFloat("MapViewController.MAP_CENTER_LON", (float)center.longitude);
         Float zoom = this.zoom;
         if(zoom != null) {
            outState.putFloat("MapViewController.MAP_ZOOM", zoom.floatValue());
         }
      }

   }

   /**
    * Missing keys read as 0, and enabled defaults to false. setEnabled runs first, so moveMapTo
    * either moves a live map or just stores the position for invalidate. The move is skipped when
    * latitude, longitude or zoom is 0, for example when no center was saved.
    */
   public final void restoreInstanceState(Bundle bundle) {
      Intrinsics.checkNotNullParameter(bundle, "bundle");
      Timber.i(tag + ":restoreInstanceState " + bundle);
      double latitude = bundle.getFloat("MapViewController.MAP_CENTER_LAT");
      double longitude = bundle.getFloat("MapViewController.MAP_CENTER_LON");
      float zoom = bundle.getFloat("MapViewController.MAP_ZOOM");
      boolean enabled = bundle.getBoolean("MapViewController.ENABLED", false);
      Timber.d(tag + ":>  enabled=" + enabled + " " + latitude + " " + longitude + " @" + zoom);
      this.setEnabled(enabled);
      if(latitude != 0.0D && longitude != 0.0D && zoom != 0.0F) {
         this.moveMapTo(new LatLng(latitude, longitude), zoom);
      }

   }

   /**
    * Writes the same keys as persistInstanceState, which restoreInstanceState reads back.
    */
   public final void saveInstanceState(Bundle outState) {
      Intrinsics.checkNotNullParameter(outState, "outState");
      Timber.i(tag + ":saveInstanceState " + this.mapCenter + " " + this.zoom);
      outState.putBoolean("MapViewController.ENABLED", this.enabled);
      LatLng center = this.mapCenter;
      if(center != null) {
         outState.putFloat("MapViewController.MAP_CENTER_LAT", (float)center.latitude);
         outState.putFloat("MapViewController.MAP_CENTER_LON", (float)center.longitude);
         Float zoom = this.zoom;
         if(zoom != null) {
            outState.putFloat("MapViewController.MAP_ZOOM", zoom.floatValue());
         }
      }

   }

   /**
    * Receives the events mapListener forwards; null stops forwarding.
    */
   public final void setMapCallback(MapView.Callbacks callback) {
      this.mapCallback = callback;
   }

   /**
    * Stored so that invalidate reapplies it after clearing the map.
    */
   public final void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
      Intrinsics.checkNotNullParameter(adapter, "adapter");
      this.infoWindowAdapter = adapter;
      if(!enabled) {
         return;
      }

      Timber.i(tag + ":setInfoWindowAdapter " + adapter);
      this.mapView.setInfoWindowAdapter(adapter);
   }

   /**
    * These static accessors let AddItemsCallback reach the private marker index, descriptor set
    * and descriptor builder.
    */
   public static final Map<Long, Marker> getMarkersByStation(MapViewController controller) {
      return controller.markersByStation;
   }

   public static final Set<MarkerDescriptor> getMarkerDescriptors(MapViewController controller) {
      return controller.markerDescriptors;
   }

   public static final MarkerDescriptor toMarkerDescriptor(MapViewController controller, ItemDescriptor item) {
      return controller.createMarkerDescriptor(item);
   }

   static {
      Companion = new MapViewController.Companion();
   }

   /**
    * Pairs built MarkerOptions with the id used as the key in markersByStation and the item set as
    * the marker tag. Being an inner class, each instance holds its controller. It does not
    * override equals, so the descriptor set compares instances by identity.
    */
   public final class MarkerDescriptor {
      private final long id;
      private final MarkerOptions markerOptions;
      private final Located item;

      public MarkerDescriptor(long id, MarkerOptions markerOptions, Located item) {
         Intrinsics.checkNotNullParameter(markerOptions, "markerOptions");
         Intrinsics.checkNotNullParameter(item, "item");
         this.id = id;
         this.markerOptions = markerOptions;
         this.item = item;
      }

      public final long getId() {
         return this.id;
      }

      public final MarkerOptions getMarkerOptions() {
         return this.markerOptions;
      }

      public final Located getItem() {
         return this.item;
      }

   }

   /**
    * Has no members.
    */
   public static final class Companion {

      private Companion() {
      }
   }

   /**
    * Input for addItems. It carries the item position, a tint color, a size that createMarkerIcon
    * reads as a dimension resource id, and a z-index.
    */
   public static final class ItemDescriptor {
      private final int color;
      private final long id;
      private final float zIndex;
      private final int size;
      private final Located item;

      public ItemDescriptor(long id, Located item, int color, int size, float zIndex) {
         Intrinsics.checkNotNullParameter(item, "item");
         this.id = id;
         this.item = item;
         this.color = color;
         this.size = size;
         this.zIndex = zIndex;
      }

      public final long getId() {
         return this.id;
      }

      public final Located getItem() {
         return this.item;
      }

      public final int getColor() {
         return this.color;
      }

      public final int getSize() {
         return this.size;
      }

      public final float getZIndex() {
         return this.zIndex;
      }

      /**
       * Compares all five fields. zIndex uses Float.compare, so NaN equals NaN while 0.0 and -0.0
       * differ, which matches floatToIntBits in hashCode.
       */
      public boolean equals(Object other) {
         if(this == other) {
            return true;
         } else if(!(other instanceof ItemDescriptor)) {
            return false;
         } else {
            ItemDescriptor that = (ItemDescriptor)other;
            if(this.id != that.id) {
               return false;
            } else if(!Objects.equals(this.item, that.item)) {
               return false;
            } else if(this.color != that.color) {
               return false;
            } else if(this.size != that.size) {
               return false;
            } else {
               return Float.compare(this.zIndex, that.zIndex) == 0;
            }
         }
      }

      /**
       * Combines the same fields that equals compares, using the multiplier 31.
       */
      public int hashCode() {
         int result = Long.hashCode(this.id);
         return ((((result * 31 + this.item.hashCode()) * 31 + this.color) * 31 + this.size) * 31 + Float.floatToIntBits(this.zIndex));
      }

      public String toString() {
         long id = this.id;
         Located item = this.item;
         int color = this.color;
         int size = this.size;
         float zIndex = this.zIndex;
         return "ItemDescriptor(id=" + id + ", item=" + item + ", color=" + color + ", size=" + size + ", zIndex=" + zIndex + ")";
      }
   }
}
