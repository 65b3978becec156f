/*
 * Panel inflated from its own layout that keeps one flag, whether to hide shortages, in the
 * checked state of a single toggle. Callers read and write the flag through the getter and setter,
 * and the button with id button1 unchecks it.
 */
package fr.sylelin.android.filters.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import fr.sylelin.android.R;

public final class OtherFiltersView extends ConstraintLayout {

    private final CompoundButton shortagesToggle;
    private final View okButton;
    // region Constructors

    public OtherFiltersView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Inflation has to come before the lookups below, because requireViewById throws if the id
        // is not among this view's descendants.
        inflate(context, R.layout.view_other_filters, this);

        shortagesToggle = ViewCompat.requireViewById(this, R.id.filters_shortages);

        okButton = ViewCompat.requireViewById(this, android.R.id.button1);
        // Pressing the button only resets the toggle to unchecked, so getHideShortages returns
        // false afterwards.
        okButton.setOnClickListener(view -> {
            clearShortages();
        });
    }

    // endregion

    // region Properties

    public boolean getHideShortages() {
        // The toggle's checked state is the only storage for this flag, and no separate field
        // mirrors it.
        return shortagesToggle.isChecked();
    }

    public void setHideShortages(boolean hideShortages) {
        shortagesToggle.setChecked(hideShortages);
    }

    // endregion

    private void clearShortages() {
        setHideShortages(false);
    }
}
