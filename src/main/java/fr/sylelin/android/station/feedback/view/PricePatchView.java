/*
 * Shows one fuel's official price with its age and an editable patch price, and reports when the
 * patch field's edited status flips. setPrice fills the labels and the patch field from a Price
 * and records the starting edited status. After that, the text watcher recomputes isPatchChanged
 * on every text change and calls the listener only when the result differs from the stored
 * editedState. Callers read the outcome back through getPrice, getPatchedValue and isPatchChanged.
 */
package fr.sylelin.android.station.feedback.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.NumberFormats;
import app.station.FuelType;
import app.station.Price;

import com.google.android.material.textfield.TextInputLayout;

import fr.sylelin.android.R;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Objects;

public final class PricePatchView extends ConstraintLayout {

    /**
     * Used for both the official price and any earlier patch, so a loaded patch appears in the
     * same three-decimal form as the official value.
     */
    private final NumberFormat numberFormat = NumberFormats.threeDecimals();

    private final TextView fuelNameView;
    private final EditText officialPriceView;
    private final TextInputLayout officialPriceLayout;
    private final PriceEditText patchPriceView;
    private final TextInputLayout patchPriceLayout;

    private Price price;
    private OnEditedChangeListener onEditedChangeListener;
    /**
     * Last edited status seen. It stays null until setPrice or the first text change, so the first
     * status computed always counts as a transition.
     */
    private Boolean editedState;

    public interface OnEditedChangeListener {
        void onEdited();
    }

    public PricePatchView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_price_patch, this);

        fuelNameView = findViewById(R.id.fuel_name);
        officialPriceView = findViewById(R.id.price_official);
        officialPriceLayout = findViewById(R.id.price_official_layout);
        patchPriceView = findViewById(R.id.price_patch);
        patchPriceLayout = findViewById(R.id.price_patch_layout);

        patchPriceView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final Boolean previousState = editedState;
                final boolean newState = isPatchChanged();
                // newState is boxed so it can be compared with a null previous state. The listener
                // fires only on transitions: editing a 1.5 patch to 1.6 and then on to 1.65
                // notifies once, not twice.
                if (!Objects.equals(newState, previousState)) {
                    editedState = newState;

                    if (onEditedChangeListener != null) {
                        onEditedChangeListener.onEdited();
                    }
                }
            }

        });

    }

    /**
     * An empty field and a missing patch count as equal, while an empty field against an existing
     * patch counts as a change. Otherwise the two numbers are compared. With no price set, the
     * stored patch is treated as null.
     */
    public boolean isPatchChanged() {
        final Double priceValue = price != null ? price.getPatchedValue() : null;
        final Number value = patchPriceView.getNumber();
        final Double valueAsDouble = value != null ? value.doubleValue() : null;
        // Compared by numeric value, so 0.0 and -0.0 count as equal
        final boolean sameValue = valueAsDouble == null ?
                priceValue == null :
                priceValue != null && valueAsDouble.doubleValue() == priceValue.doubleValue();
        return !sameValue;
    }

    @Nullable
    public Price getPrice() {
        return price;
    }

    public void setPrice(@NonNull final Price price) {
        // Stored first, because setting the patch text below triggers the text watcher, which
        // reads price through isPatchChanged.
        this.price = price;

        final FuelType fuelType = FuelType.Companion.fromId(price.getFuelId());
        fuelNameView.setText(fuelType.getNameRes());
        officialPriceView.setText(numberFormat.format(price.getValue()));
        officialPriceLayout.setHelperText(DateUtils.getRelativeTimeSpanString(price.getDate().getTime()));

        final Double previousPatch = price.getPatchedValue();
        // With no earlier patch, the field keeps whatever text it already has.
        if (previousPatch != null) {
            patchPriceView.setText(numberFormat.format(previousPatch));
        }

        final Date previousPatchDate = price.getPatchedDate();
        if (previousPatchDate != null) {
            patchPriceLayout.setHelperText(DateUtils.getRelativeTimeSpanString(previousPatchDate.getTime()));
        }

        // Resets the baseline after the programmatic setText, so later notifications reflect user
        // edits relative to the loaded patch.
        editedState = isPatchChanged();
    }

    @Nullable
    public Double getPatchedValue() {
        final Number value = patchPriceView.getNumber();
        return value != null ?
                value.doubleValue() :
                null;
    }

    @Nullable
    public OnEditedChangeListener getOnEditedChangeListener()
    {
        return onEditedChangeListener;
    }

    public void setOnEditedChangeListener(final @Nullable OnEditedChangeListener onEditedChangeListener)
    {
        this.onEditedChangeListener = onEditedChangeListener;
    }

    public PricePatchView(@NonNull final Context context) {
        this(context, null);
    }
}
