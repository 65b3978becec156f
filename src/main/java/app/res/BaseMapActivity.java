/*
 * Subclasses pass a layout id, and that layout must contain R.id.map_view. onCreate inflates the
 * layout and keeps the map view, and every later callback forwards to that stored view, so none
 * may run before onCreate. Besides forwarding lifecycle calls, the activity re-enables the
 * my-location layer on resume and after any permission result.
 */
package app.res;

import android.os.Bundle;

import fr.sylelin.android.R;
import fr.sylelin.android.core.view.MapView;

import app.core.MapViewController;

import ui.BaseActivity;

// Activity hosting a map view and forwarding its lifecycle events to it
public abstract class BaseMapActivity extends BaseActivity {
    private final int layoutResId;
    private MapView mapView;

    public BaseMapActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * This uses the view found in onCreate; called earlier, it would hand the controller a null
     * view.
     */
    public MapViewController createMapController() {
        return new MapViewController(mapView);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        mapView = findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
    }

    @Override protected void onDestroy() {
        // On the way down the map is paused, stopped and destroyed before the activity's own
        // handlers run. On the way up, create, start and resume reach the map only after super.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for any request code and any grant result, not only for location requests.
        mapView.enableMyLocationOnMap();
    }

    @Override protected void onResume() {
        super.onResume();
        mapView.onResume();
        mapView.enableMyLocationOnMap();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override protected void onStop() {
        mapView.onStop();
        super.onStop();
    }
}
