/*
 * Maps eight service toggles from an inflated layout to and from a ServicesMask. getServices
 * builds a new mask flag by flag from the toggles' checked states, and setServices pushes a mask's
 * flags back onto the same toggles, so each of the eight flags survives a round trip. The button
 * with id button1 resets every toggle by applying a freshly constructed mask.
 */
package fr.sylelin.android.filters.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import app.station.ServicesMask;

import fr.sylelin.android.R;

public final class ServiceFiltersView extends ConstraintLayout {

    /**
     * There is one toggle per ServicesMask flag, and each is paired with the flag of the matching
     * name in getServices and setServices.
     */
    private final CompoundButton h24;
    private final CompoundButton carWash;
    private final CompoundButton manualCarWash;
    private final CompoundButton compressedAir;
    private final CompoundButton vacuum;
    private final CompoundButton adBlueCan;
    private final CompoundButton adBluePump;
    private final CompoundButton truckTrack;
    private final View okButton;
    // region Properties

    public ServicesMask getServices() {
        // Each call builds a new mask from the toggles' current booleans, so two calls never
        // return the same object.
        ServicesMask mask = new ServicesMask();
        mask.setH24(h24.isChecked());
        mask.setCarWash(carWash.isChecked());
        mask.setManualCarWash(manualCarWash.isChecked());
        mask.setCompressedAir(compressedAir.isChecked());
        mask.setVacuum(vacuum.isChecked());
        mask.setAdBlueCan(adBlueCan.isChecked());
        mask.setAdBluePump(adBluePump.isChecked());
        mask.setTruckTrack(truckTrack.isChecked());
        return mask;
    }

    /**
     * mask must be non-null, since its getters are called directly; each of the eight toggles is
     * overwritten, and none is left as it was.
     */
    public void setServices(ServicesMask mask) {

        h24.setChecked(mask.isH24());
        carWash.setChecked(mask.isCarWash());
        manualCarWash.setChecked(mask.isManualCarWash());
        compressedAir.setChecked(mask.isCompressedAir());
        vacuum.setChecked(mask.isVacuum());
        adBlueCan.setChecked(mask.isAdBlueCan());
        adBluePump.setChecked(mask.isAdBluePump());
        truckTrack.setChecked(mask.isTruckTrack());
    }

    // endregion

    // region Constructors

    public ServiceFiltersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must be inflated before the lookups below, which throw if any id is missing
        // from it.
        inflate(context, R.layout.view_service_filters, this);

        h24 = ViewCompat.requireViewById(this, R.id.services_h24);
        carWash = ViewCompat.requireViewById(this, R.id.services_carWash);
        manualCarWash = ViewCompat.requireViewById(this, R.id.services_manualCarWash);
        compressedAir = ViewCompat.requireViewById(this, R.id.services_compressedAir);
        vacuum = ViewCompat.requireViewById(this, R.id.services_vacuum);
        adBlueCan = ViewCompat.requireViewById(this, R.id.services_adBlueCan);
        adBluePump = ViewCompat.requireViewById(this, R.id.services_adBluePump);
        truckTrack = ViewCompat.requireViewById(this, R.id.services_truckTrack);

        // This lookup uses the framework id button1, so the layout must declare its confirm button
        // with that id.
        okButton = ViewCompat.requireViewById(this, android.R.id.button1);
        okButton.setOnClickListener(view -> {
            // Resets every toggle to what a freshly built mask holds, as in getServices.
            setServices(new ServicesMask());
        });
    }

    // endregion
}
