/*
 * Supplies the whole info-window view for Google Maps markers whose tag is a Refuel. getInfoWindow
 * inflates a fresh layout on each call and fills in the station name, the refuel date and time,
 * and the total price. It hides the empty view once the price is shown. Markers without a Refuel
 * tag get the layout unfilled. getInfoWindow never returns null, so the Maps API never falls back
 * to getInfoContents.
 */
package app.refuel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;

import app.refuel.Refuel;

import fr.sylelin.android.R;

import java.text.NumberFormat;

import app.station.Station;

import app.core.NumberFormats;
import app.core.TimeExtKt;

public final class RefuelInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final NumberFormat priceFormat;

    public RefuelInfoWindowAdapter(Context context) {
        this.context = context;
        // The themed wrapper makes the layout's theme attributes resolve against
        // Theme_Design_Light whatever theme the passed context uses.
        this.inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_Design_Light));
        this.priceFormat = NumberFormats.instance.euroCurrencyTwoDecimals();
    }

    @Override
    @SuppressLint({"InflateParams"})
    public View getInfoWindow(Marker marker) {
        // An info window has no parent view, so no root is given and the root's layout params are
        // lost; that is what the lint suppression covers.
        View container = this.inflater.inflate(R.layout.layout_infowindow, null, false);
        Object tag = marker.getTag();
        // Any tag that is not a Refuel, including null, is treated as no refuel, and the bare
        // layout is returned.
        if (!(tag instanceof Refuel)) {
            tag = null;
        }
        Refuel refuel = (Refuel) tag;
        if (refuel == null) {
            return container;
        }
        Station station = refuel.getStation();
        TextView nameText = ViewCompat.requireViewById(container, R.id.station_name);
        TextView priceText = ViewCompat.requireViewById(container, R.id.price_value);
        TextView emptyText = ViewCompat.requireViewById(container, android.R.id.empty);
        TextView dateText = ViewCompat.requireViewById(container, android.R.id.text1);
        CharSequence name = station.getName();
        // Stations without a name show their address instead.
        if (name == null) {
            name = station.getAddress();
        }
        nameText.setText(name);
        // Shows a numeric date with the year, plus the time of day.
        dateText.setText(DateUtils.formatDateTime(this.context, TimeExtKt.toEpochMillis(refuel.getDate()),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));
        priceText.setText(this.priceFormat.format(refuel.getTotalPrice()));
        // The layout's empty view is swapped for the price, since a refuel always has a total to
        // show.
        priceText.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        return container;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
