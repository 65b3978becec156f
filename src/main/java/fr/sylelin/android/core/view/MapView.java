package fr.sylelin.android.core.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import fr.sylelin.android.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import timber.log.Timber;

import app.util.PermissionUtils;

/**
 * Implementation of [com.google.android.gms.maps.MapView] which provides an event-oriented callback
 * and manipulation API.
 */
public final class MapView extends com.google.android.gms.maps.MapView {

    /**
     * The companion object has no members.
     */
    public static final Companion Companion = new Companion();

    /**
     * A [Callbacks] provides [MapView] events that may be used to coordinate behavior between parent
     * UI elements.
     */
    public interface Callbacks {

        /**
         * Invoked once, the first time the map is laid out or receives its padding.
         */
        void onFirstMove();

        /**
         * Called when the map camera becomes idle. The new bounds of the map are provided as an
         * argument.
         *
         * @param newBounds The new bounds of the map view
         */
        void onBoundsIdle(LatLngBounds newBounds);

        /**
         * Called when a target latitude/longitude is set for the map view.
         *
         * @param latLng The target of the map
         */
        void onMapTargetSet(LatLng latLng);

        /**
         * Called when the canvas of the map is tapped.
         */
        void onMapClick();

        /**
         * Called when an info window is clicked on the map.
         *
         * @param window The info window that was clicked
         */
        void onInfoWindowClick(Marker window);
    }

    /**
     * Because this is a set, adding the same callback twice registers it only once.
     */
    private final Set<Callbacks> callbacks = Collections.synchronizedSet(new HashSet<>());

    /**
     * Stays null until onMapReady, so getMapBounds, getMinZoom and getZoom return null before
     * then.
     */
    private GoogleMap googleMap;
    /**
     * A point target (targetLatLng, targetZoom) and focusBounds are never both set. rememberTarget
     * clears the bounds and setFocusBounds clears the target. The first setMapPadding call replays
     * whichever one is set.
     */
    private LatLng targetLatLng;
    private Float targetZoom;
    private LatLngBounds focusBounds;
    private Marker selectedInfoWindow;
    /**
     * Only the first insets are kept. onApplyWindowInsets ignores every later call.
     */
    private WindowInsets windowInsets;

    private int animTime, mapPadding;

    /**
     * firstMoveDispatched makes onFirstMove fire once. paddingApplied makes the replay in
     * setMapPadding run once.
     */
    private boolean firstMoveDispatched, paddingApplied, userMoved;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getMapAsync(this::onMapReady);
        // mapPadding is the default padding that the $default helpers use when bit 2 of the mask
        // is set.
        mapPadding = getResources().getDimensionPixelSize(R.dimen.path_map_padding);
        animTime = getResources().getInteger(R.integer.config_mediumAnimTime);
        getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so it only reacts to the
                                // first layout pass.
                                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // onFirstMove fires on whichever comes first: first layout, the
                                // map becoming ready while already laid out, or the first
                                // setMapPadding call.
                                notifyMapLaidOut(MapView.this);
                            }
                        });
    }

    /**
     * Clears the underlying [GoogleMap] once it is available.
     */
    public void clearMap() {
        getMapAsync(MapView::clearGoogleMap);
    }

    /**
     * Executes a given block of code on the underlying [GoogleMap] once it is available.
     *
     * @param block A function to be executed on the map
     */
    public void executeOnMap(Function1<? super GoogleMap, Unit> block) {
        // The googleMap field is passed only for logging. The block gets the map handed over by
        // getMapAsync(...).
        runOnMap(googleMap, block);
    }

    /**
     * Enables the "my location" feature on the map if the location permission is granted.
     */
    public void enableMyLocationOnMap() {
        PermissionUtils permissionUtils = PermissionUtils.INSTANCE;
        Context context = getContext();
        // Permission is checked when this is called. Without it, nothing is queued and the feature
        // stays as it was.
        if (permissionUtils.hasLocationPermission(context)) {
            runOnMap(
                    googleMap,
                    new Function1<GoogleMap, Unit>() {
                        @Override
                        public Unit invoke(GoogleMap googleMap) {
                            googleMap.setMyLocationEnabled(true);
                            return Unit.INSTANCE;
                        }
                    });
        }
    }

    /**
     * Sets the map view padding in pixels, on top of the window insets.
     *
     * @param left The number of pixels of padding to be added on the left side of the map.
     * @param top The number of pixels of padding to be added on the top of the map.
     * @param right The number of pixels of padding to be added on the right side of the map.
     * @param bottom The number of pixels of padding to be added on the bottom of the map.
     */
    public void setMapPadding(final int left, final int top, final int right, final int bottom) {
        Timber.d("setMapPadding " + left + " " + top + " " + right + " " + bottom);
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        // Insets are read when the block runs, not when setMapPadding is called,
                        // and are added to the caller's padding. For example, left 16 with a
                        // system left inset of 24 gives 40. Before any insets arrive, 0 is added.
                        WindowInsets leftInsets = getInsets(MapView.this);
                        int paddedLeft = left + (leftInsets != null ? leftInsets.getSystemWindowInsetLeft() : 0);
                        WindowInsets topInsets = getInsets(MapView.this);
                        int paddedTop = top + (topInsets != null ? topInsets.getSystemWindowInsetTop() : 0);
                        WindowInsets rightInsets = getInsets(MapView.this);
                        int paddedRight = right + (rightInsets != null ? rightInsets.getSystemWindowInsetRight() : 0);
                        WindowInsets bottomInsets = getInsets(MapView.this);
                        googleMap.setPadding(paddedLeft, paddedTop, paddedRight,
                                bottom + (bottomInsets != null ? bottomInsets.getSystemWindowInsetBottom() : 0));
                        return Unit.INSTANCE;
                    }
                });
        // Only the first call gets here. The padding block is queued before the remembered camera
        // target is re-issued, so a move requested earlier is sent again after padding.
        if (!paddingApplied) {
            paddingApplied = true;
            dispatchFirstMove();
            if (targetLatLng != null) {
                LatLng latLng = targetLatLng;
                Float zoom = targetZoom;
                // A null remembered zoom falls back to 12f.
                setMapTo(latLng, zoom != null ? zoom.floatValue() : 12f);
            }
            if (focusBounds != null) {
                // Mask bit 2 replaces the 0 passed here with mapPadding.
                setMapToBounds$default(this, focusBounds, 0, 2, null);
            }
        }
    }

    /**
     * Moves the map camera to a given location.
     *
     * @param location The location to which to move
     * @param zoom The zoom level (12f when null)
     */
    public void moveToLocation(Location location, Float zoom) {
        // A null location throws here, before anything is remembered.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        setMapTo(latLng, zoom);
    }

    /**
     * Sets the map camera to a given location.
     *
     * @param latLng The latitude/longitude to which to move
     * @param zoom The zoom level (12f when null)
     */
    public void setMapTo(LatLng latLng, Float zoom) {
        Timber.v("setMapTo " + latLng + " @" + zoom);
        // The target is remembered before the map is ready, so the first setMapPadding can replay
        // it.
        rememberTarget(latLng, zoom);
        // Callbacks are notified immediately, even if the map is not ready yet.
        for (Callbacks callback : callbacks) {
            callback.onMapTargetSet(latLng);
        }
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        float zoomLevel = zoom != null ? zoom.floatValue() : 12f;
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                        Timber.v("> moveCamera " + latLng);
                        googleMap.moveCamera(cameraUpdate);
                        return Unit.INSTANCE;
                    }
                });
    }

    /**
     * Sets the map camera to a given set of bounds.
     *
     * @param bounds The bounds to which the map camera should be set
     * @param padding The padding to be added to the map camera around the bounds
     */
    public void setMapToBounds(LatLngBounds bounds, int padding) {
        Timber.v("setMapTo " + bounds + " (padding : " + padding + ")");
        // Setting bounds drops any remembered point target.
        setFocusBounds(bounds);
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        Timber.v("> moveCamera " + bounds);
                        googleMap.moveCamera(cameraUpdate);
                        return Unit.INSTANCE;
                    }
                });
    }

    /** Registers a given info window adapter */
    public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        getMapAsync(googleMap -> applyInfoWindowAdapter(adapter, googleMap));
    }

    /**
     * Animates the map camera to a given location using the view's animation time.
     *
     * @param latLng The latitude/longitude to which to move
     * @param zoom The zoom level (12f when null)
     * @param callback A view-level callback on animation completion
     */
    public void animateTo(LatLng latLng, Float zoom, GoogleMap.CancelableCallback callback) {
        Timber.v("animMapTo " + latLng + " @" + zoom);
        // Unlike setMapTo, this does not notify onMapTargetSet.
        rememberTarget(latLng, zoom);
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        float zoomLevel = zoom != null ? zoom.floatValue() : 12f;
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                        googleMap.animateCamera(cameraUpdate, animTime, callback);
                        return Unit.INSTANCE;
                    }
                });
    }

    /**
     * Animates the map camera to a given set of bounds using the view's animation time.
     *
     * @param latLngBounds The latitude/longitude bounds to which to move
     * @param padding Number of pixels of padding to be added on to the bounds
     * @param callback A view-level callback on animation completion
     */
    public void animateToBounds(LatLngBounds latLngBounds, int padding, GoogleMap.CancelableCallback callback) {
        Timber.v("animMapTo " + latLngBounds + " (padding : " + padding + ")");
        // Like animateTo, this does not notify onMapTargetSet.
        setFocusBounds(latLngBounds);
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);
                        googleMap.animateCamera(cameraUpdate, animTime, callback);
                        return Unit.INSTANCE;
                    }
                });
    }

    private void setFocusBounds(LatLngBounds bounds) {
        targetLatLng = null;
        targetZoom = null;
        focusBounds = bounds;
    }

    /**
     * Mask bit 2 replaces padding with mapPadding and bit 4 replaces callback with null. The last
     * argument is ignored. For example, mask 6 uses mapPadding with no callback.
     */
    public static void animateToBounds$default(
            MapView view, LatLngBounds bounds, int padding, GoogleMap.CancelableCallback callback, int mask, Object object) {
        view.animateToBounds(
                bounds, (mask & 2) != 0 ? view.mapPadding : padding, (mask & 4) != 0 ? null : callback);
    }

    /**
     * Mask bit 2 forces zoom 12f and bit 4 drops the callback.
     */
    public static void animateTo$default(
            MapView view, LatLng latLng, Float zoom, GoogleMap.CancelableCallback callback, int mask, Object object) {
        view.animateTo(
                latLng, (mask & 2) != 0 ? Float.valueOf(12f) : zoom, (mask & 4) != 0 ? null : callback);
    }

    /** Adds a given set of Polylines to the Map */
    public void addPolylines(final PolylineOptions... polylineOptions) {
        // String concatenation of an array logs its identity, not the polylines it holds.
        Timber.v("addPolylines " + polylineOptions + " " + googleMap);
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        for (PolylineOptions option : polylineOptions) {
                            googleMap.addPolyline(option);
                        }
                        return Unit.INSTANCE;
                    }
                });
    }

    /**
     * Adds a [Callbacks] that will receive [MapView] events.
     *
     * @param callback The callback to be added
     */
    public void addCallback(Callbacks callback) {
        callbacks.add(callback);
    }

    /**
     * Executes a given block of code that manipulates the [GoogleMap] instance resolved for this View
     * via the API.
     *
     * @param googleMap The current map, only used for logging
     */
    private void runOnMap(final GoogleMap googleMap, final Function1<? super GoogleMap, Unit> func) {
        // Logging the block's hashCode here and when it runs lets a queued entry be matched to its
        // execution.
        Timber.v("execute " + func.hashCode() + " on " + googleMap);
        // The block gets the map passed to this lambda, not the googleMap argument.
        getMapAsync(map -> {
            Timber.v("> execute " + func.hashCode() + " on " + map);
            func.invoke(map);
        });
    }

    /**
     * Remembers the target lat/lng and zoom level, dropping any focus bounds.
     *
     * @param latLng The lat/lng location to set
     * @param zoom An optional Float zoom level
     */
    private void rememberTarget(LatLng latLng, Float zoom) {
        focusBounds = null;
        targetZoom = zoom;
        targetLatLng = latLng;
    }

    private static final void applyInfoWindowAdapter(
            GoogleMap.InfoWindowAdapter adapter, GoogleMap googleMap) {
        googleMap.setInfoWindowAdapter(adapter);
    }

    public static void setMapToBounds$default(
            MapView view, LatLngBounds bounds, int padding, int mask, Object object) {
        view.setMapToBounds(bounds, (mask & 2) != 0 ? view.mapPadding : padding);
    }

    private static final void clearGoogleMap(GoogleMap googleMap) {
        googleMap.clear();
    }

    public static final int getAnimTime(MapView mapView) {
        return mapView.animTime;
    }

    public static final WindowInsets getInsets(MapView mapView) {
        return mapView.windowInsets;
    }

    public static final void notifyMapLaidOut(MapView mapView) {
        mapView.onMapLaidOut();
    }

    /** Forwards the visible bounds to the callbacks once the camera is idle, skipping empty bounds */
    private void onCameraIdle() {
        // Null before the map is ready, or when no projection or visible region is available.
        LatLngBounds mapBounds = getMapBounds();
        if (mapBounds == null) {
            return;
        }
        if (mapBounds.northeast.latitude == mapBounds.southwest.latitude) {
            return;
        }
        Timber.v("onCameraIdle " + mapBounds);
        for (Callbacks callback : callbacks) {
            callback.onBoundsIdle(mapBounds);
        }
    }

    /** Invoked when this [MapView] is observed to have been laid out */
    private void onMapLaidOut() {
        Timber.v("onMapLaidOut");
        dispatchFirstMove();
    }

    /**
     * Invoked when the map is ready for manipulation by the API; assigns UI settings, event handlers
     * and other UI components that act on the Map
     */
    private void onMapReady(final GoogleMap googleMap) {
        // isLaid is used only for logging. isLaidOut() is read again below.
        boolean isLaid = isLaidOut();
        Timber.d("onMapReady " + googleMap + " isLaidOut=" + isLaid);
        // The map is stored before listeners are attached, so the getters work inside those
        // listeners.
        this.googleMap = googleMap;
        googleMap.setBuildingsEnabled(false);
        googleMap.setOnCameraIdleListener(() -> onCameraIdle());
        googleMap.setOnMarkerClickListener(marker -> onMarkerClick(marker));
        googleMap.setOnInfoWindowClickListener(infoWindow -> {
            for (Callbacks callback : callbacks) {
                callback.onInfoWindowClick(infoWindow);
            }
        });
        googleMap.setOnMapClickListener(latLng -> {
            for (Callbacks callback : callbacks) {
                callback.onMapClick();
            }
        });
        googleMap.setOnMapLoadedCallback(() -> userMoved = true);
        googleMap.setMaxZoomPreference(17f);
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style));
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        PermissionUtils permissionUtils = PermissionUtils.INSTANCE;
        Context context = getContext();
        if (permissionUtils.hasLocationPermission(context)) {
            googleMap.setMyLocationEnabled(true);
        }
        // If layout already happened, this may be a second call, which the guard in
        // dispatchFirstMove ignores.
        if (isLaidOut()) {
            dispatchFirstMove();
        }
    }

    /** Handles a map marker tap event by making the given marker the selected one */
    private boolean onMarkerClick(Marker marker) {
        Timber.v("onMarkerClick " + marker);
        // Only one marker is tracked. The previous one gets hideInfoWindow() before the new one gets
        // showInfoWindow().
        if (selectedInfoWindow != null) {
            selectedInfoWindow.hideInfoWindow();
        }
        marker.showInfoWindow();
        selectedInfoWindow = marker;
        return true;
    }

    /** Signals [callbacks] once that the map got its first move */
    private void dispatchFirstMove() {
        // Repeat calls return here, so onFirstMove is delivered at most once for each view.
        if (firstMoveDispatched) {
            return;
        }
        firstMoveDispatched = true;
        Timber.v("dispatchFirstMoveMap");
        for (Callbacks callback : callbacks) {
            callback.onFirstMove();
        }
    }

    public final LatLngBounds getMapBounds() {
        VisibleRegion visibleRegion;
        GoogleMap map = googleMap;
        if (map != null) {
            Projection projection = map.getProjection();
            if (projection != null && (visibleRegion = projection.getVisibleRegion()) != null) {
                return visibleRegion.latLngBounds;
            }
        }
        return null;
    }

    public final Float getMinZoom() {
        GoogleMap map = googleMap;
        if (map != null) {
            return Float.valueOf(map.getMinZoomLevel());
        }
        return null;
    }

    public final Float getZoom() {
        CameraPosition cameraPosition;
        GoogleMap map = googleMap;
        if (map != null && (cameraPosition = map.getCameraPosition()) != null) {
            return Float.valueOf(cameraPosition.zoom);
        }
        return null;
    }

    @Override
    public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
        Timber.v("onApplyWindowInsets");
        // Later insets are ignored, so padding set here is the insets alone. setMapPadding later
        // adds caller padding on top of the stored first insets. A setMapPadding block still
        // waiting for the map reads these insets when it runs, so none is queued after it.
        if (windowInsets == null) {
            windowInsets = insets;
            if (!paddingApplied || googleMap != null) runOnMap(
                    googleMap,
                    new Function1<GoogleMap, Unit>() {
                        @Override
                        public Unit invoke(GoogleMap googleMap) {
                            googleMap.setPadding(
                                    insets.getSystemWindowInsetLeft(),
                                    insets.getSystemWindowInsetTop(),
                                    insets.getSystemWindowInsetRight(),
                                    insets.getSystemWindowInsetBottom());
                            return Unit.INSTANCE;
                        }
                    });
        }
        // Insets are returned unchanged, not consumed.
        return insets;
    }

    /**
     * Sets the preferred minimum zoom level of this view
     *
     * @param minZoom The new minimum zoom level
     */
    public final void setMinZoomPreference(final float minZoom) {
        Timber.v("setMinZoomPreference " + minZoom);
        runOnMap(
                googleMap,
                new Function1<GoogleMap, Unit>() {
                    @Override
                    public Unit invoke(GoogleMap googleMap) {
                        googleMap.setMinZoomPreference(minZoom);
                        return Unit.INSTANCE;
                    }
                });
    }

    public static final class Companion {
        private Companion() {}
    }
}
