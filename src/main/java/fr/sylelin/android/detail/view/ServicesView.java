/*
 * Lists a station's services as a column of text rows, each shown or hidden from a flag in a
 * ServicesMask. The constructor inflates the layout and looks up each row once; setService then
 * sets every row's visibility in a single pass. A subtitle row is shown only when the mask counts
 * no services.
 */
package fr.sylelin.android.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.sylelin.android.R;

import app.station.ServicesMask;

public final class ServicesView extends LinearLayout {
    private TextView adBlueCanView;
    private TextView adBluePumpView;
    private TextView carWashView;
    private TextView compressedAirView;
    private TextView h24View;
    private TextView manualCarWashView;
    private TextView subtitleView;
    private TextView truckTrackView;
    private TextView vacuumView;

    public ServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_services, this);
        setOrientation(VERTICAL);
        this.subtitleView = findViewById(R.id.services_subtitle);
        this.h24View = findViewById(R.id.services_h24);
        this.carWashView = findViewById(R.id.services_carWash);
        this.manualCarWashView = findViewById(R.id.services_manualCarWash);
        this.compressedAirView = findViewById(R.id.services_compressedAir);
        this.vacuumView = findViewById(R.id.services_vacuum);
        this.adBlueCanView = findViewById(R.id.services_adBlueCan);
        this.adBluePumpView = findViewById(R.id.services_adBluePump);
        this.truckTrackView = findViewById(R.id.services_truckTrack);
    }

    /**
     * Sets every row on each call, so a later mask fully replaces the earlier one.
     */
    public final void setService(ServicesMask services) {
        setVisibleIf(this.h24View, services.isH24());
        setVisibleIf(this.carWashView, services.isCarWash());
        setVisibleIf(this.manualCarWashView, services.isManualCarWash());
        setVisibleIf(this.compressedAirView, services.isCompressedAir());
        setVisibleIf(this.vacuumView, services.isVacuum());
        setVisibleIf(this.adBlueCanView, services.isAdBlueCan());
        setVisibleIf(this.adBluePumpView, services.isAdBluePump());
        setVisibleIf(this.truckTrackView, services.isTruckTrack());
        // Relies on countServices instead of the flags above, so the subtitle is shown only when
        // the count is zero, not whenever every row is hidden.
        setVisibleIf(this.subtitleView, services.countServices() == 0);
    }

    /**
     * A view is made VISIBLE only when the value equals Boolean.TRUE; otherwise it is set to
     * GONE.
     */
    private final void setVisibleIf(View view, Boolean visible) {
        view.setVisibility(Boolean.TRUE.equals(visible) ? VISIBLE : GONE);
    }
}
