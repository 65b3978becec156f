/*
 * Builds the info-window view for a map marker whose tag is a Station. It shows the station's name
 * and, for the selected fuel, either the price tinted with the marker's primary colour or a note
 * that the fuel is missing. The fuel is set at construction, can be swapped with setFuel, and is
 * read on every call, and each call inflates a fresh layout. The single secondary line shows at
 * most one note, and a later applicable note overwrites an earlier one.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;

import fr.sylelin.android.R;

import java.text.NumberFormat;
import java.util.List;

import app.station.FuelType;
import app.station.MapMarker;
import app.station.Price;
import app.station.Station;

import app.core.NumberFormats;

/**
 * Fills a custom info window for a station pin. getInfoContents returns null, so only
 * getInfoWindow supplies content.
 */
public final class StationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private FuelType fuel;
    private final NumberFormat priceFormat;

    public StationInfoWindowAdapter(Context context, FuelType fuel) {
        super();
        this.context = context;
        this.fuel = fuel;
        // The ContextThemeWrapper makes the layout's themed attributes resolve against
        // Theme_Design_Light rather than the caller's theme.
        inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_Design_Light));
        priceFormat = NumberFormats.instance.threeDecimals();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(Marker marker) {
        // No parent is passed because the map draws the returned view itself, which is why the
        // inflate lint warning is suppressed.
        View container = inflater.inflate(R.layout.layout_infowindow, null, false);
        Station station = null;
        Object tag = marker.getTag();
        if (tag instanceof Station) {
            station = (Station)tag;
        }
        // A marker without a Station tag, or a station without marker info, gets the bare inflated
        // layout with nothing filled in.
        if (station == null) {
            return container;
        }

        MapMarker markerInfo = station.getMarker();
        if (markerInfo == null) {
            return container;
        }

        TextView nameView = ViewCompat.requireViewById(container, R.id.station_name);
        TextView priceView = ViewCompat.requireViewById(container, R.id.price_value);
        TextView emptyView = ViewCompat.requireViewById(container, android.R.id.empty);
        TextView additionalView = ViewCompat.requireViewById(container, android.R.id.text2);

        // Reset additional text view
        additionalView.setVisibility(View.GONE);

        String name = station.getName();
        // getDisplayName is used only when the name is null; an empty name is still shown as is.
        nameView.setText(name == null ? station.getDisplayName() : name);

        if (markerInfo.hasFuel()) {
            Price stationPrice = null;
            List<Price> prices = station.getPrices();
            if (prices != null) {
                // The first price whose fuel id matches the selected fuel is used. When none
                // matches, the price and empty views keep the layout's own visibility.
                for (Price price : prices) {
                    if (price.getFuelId() == fuel.getFuelId()) {
                        stationPrice = price;
                        break;
                    }
                }
            }

            if (stationPrice != null) {
                priceView.setText(priceFormat.format(stationPrice.getValue()));

                int colorResId = markerInfo.getPrimaryColor();
                int color = ContextCompat.getColor(context, colorResId);
                priceView.setTextColor(color);

                priceView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                if (stationPrice.isStale()) {
                    additionalView.setText(context.getString(R.string.freshness_days, stationPrice.daysSinceEffectiveDate()));
                    additionalView.setVisibility(View.VISIBLE);
                }

                // Checked after staleness, so when both apply the shortage text replaces the age
                // text.
                if (stationPrice.hasShortage()) {
                    additionalView.setText(R.string.feedback_shortage_shortage);
                    additionalView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Looks the fuel up again by id to get its name resource; the local variable shadows
            // the field.
            FuelType fuel = FuelType.Companion.fromId(this.fuel.getFuelId());
            emptyView.setText(context.getString(R.string.empty_fuel, context.getString(fuel.getNameRes())));

            priceView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Checked whatever the fuel state, so a missing-services note overwrites any stale or
        // shortage text set above.
        if (!markerInfo.hasServices()) {
            additionalView.setText(R.string.empty_services);
            additionalView.setVisibility(View.VISIBLE);
        }

        return container;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Takes effect on the next getInfoWindow call, since the field is read there.
     */
    public final void setFuel(FuelType fuel) {
        this.fuel = fuel;
    }
}
