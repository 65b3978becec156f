/*
 * Shows one fuel name with a two-button shortage toggle and reports both user and programmatic
 * selections through a single listener. setPrice loads the name and the current shortage flag.
 * isPatchChanged then compares the selected button against that flag.
 */
package fr.sylelin.android.station.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.station.FuelType;
import app.station.Price;

import com.google.android.material.button.MaterialButtonToggleGroup;

import fr.sylelin.android.R;

import java.util.Objects;

public final class ShortagePatchView extends ConstraintLayout {

    private final MaterialButtonToggleGroup shortageToggleGroup;
    private final TextView fuelNameView;

    private Price price;
    private OnEditedChangeListener onEditedChangeListener;

    public interface OnEditedChangeListener {
        void onEdited();
    }

    public ShortagePatchView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_shortage_patch, this);

        shortageToggleGroup = findViewById(R.id.shortage_patch_group);
        fuelNameView = findViewById(R.id.fuel_name);

        // Only checking events notify; the button that gets unchecked in the same switch is
        // ignored.
        shortageToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked && onEditedChangeListener != null) {
                onEditedChangeListener.onEdited();
            }
        });

    }

    /**
     * With no price the stored flag is null, so the row always reads as changed. Otherwise it is
     * changed when the selection differs from hasShortage().
     */
    public boolean isPatchChanged() {
        final Boolean shortageValue = price != null ?
                price.hasShortage() :
                null;
        return !Objects.equals(isChecked(), shortageValue);
    }

    @Nullable
    public Price getPrice() {
        return price;
    }

    public void setPrice(@NonNull final Price price) {
        this.price = price;

        final FuelType fuelType = FuelType.Companion.fromId(price.getFuelId());
        fuelNameView.setText(fuelType.getNameRes());
        setChecked(price.hasShortage());
    }

    @Nullable
    public OnEditedChangeListener getOnEditedChangeListener() {
        return onEditedChangeListener;
    }

    public boolean isChecked() {
        // False when the no-shortage button is checked or when no button is checked at all.
        return shortageToggleGroup.getCheckedButtonId() == R.id.shortage_patch_shortage;
    }

    public void setChecked(final boolean checked) {
        shortageToggleGroup.check(checked ? R.id.shortage_patch_shortage : R.id.shortage_patch_noShortage);

        // Notifies even when the selection did not change, in addition to any callback the toggle
        // group raises.
        if (onEditedChangeListener != null) {
            onEditedChangeListener.onEdited();
        }
    }

    public void setOnEditedChangeListener(final @Nullable OnEditedChangeListener onEditedChangeListener) {
        this.onEditedChangeListener = onEditedChangeListener;
    }

    public ShortagePatchView(@NonNull final Context context) {
        this(context, null);
    }

}
