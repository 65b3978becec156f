/*
 * Presents sort options as chips in a ChipGroup and translates between the checked chip id and a
 * SortOrder value. Reading maps the location and smart chips to their orders and any other id,
 * including no selection, to PRICE. Writing maps each of the three orders to its chip id and
 * checks that chip.
 */
package fr.sylelin.android.filters.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.google.android.material.chip.ChipGroup;

import app.core.SortOrder;

import fr.sylelin.android.R;

import kotlin.NoWhenBranchMatchedException;

public final class SortChoicesView extends LinearLayout {

    private final ChipGroup sortChipGroup;
    private final CompoundButton priceChoice;
    private final CompoundButton locationChoice;
    private final CompoundButton smartChoice;
    // region Properties

    public SortOrder getSortComparatorType() {
        // getCheckedChipId returns View.NO_ID (-1) when nothing is checked; that falls to the
        // default branch and yields PRICE, as the price chip does.
        switch (sortChipGroup.getCheckedChipId()) {
            case R.id.menu_sort_location:
                return SortOrder.LOCATION;
            case R.id.menu_sort_smart:
                return SortOrder.SMART;
            default:
                return SortOrder.PRICE;
        }
    }

    /**
     * Defines the current comparator type.
     *
     * @param sortComparatorType The new comparator type.
     */
    public void setSortComparatorType(SortOrder sortComparatorType) {
        // A null argument throws NullPointerException at the switch itself, before any branch
        // runs.
        int chipId;
        switch (sortComparatorType) {
            case PRICE:
                chipId = R.id.menu_sort_price;
                break;
            case LOCATION:
                chipId = R.id.menu_sort_location;
                break;
            case SMART:
                chipId = R.id.menu_sort_smart;
                break;
            default:
                // Only a SortOrder constant other than PRICE, LOCATION and SMART reaches this
                // branch.
                throw new NoWhenBranchMatchedException();
        }
        sortChipGroup.check(chipId);
    }

    // endregion

    // region Constructors

    public SortChoicesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate(context, R.layout.view_sort_choices, this);
        // The orientation is set on this LinearLayout, which stacks the inflated children
        // vertically.
        setOrientation(VERTICAL);

        sortChipGroup = ViewCompat.requireViewById(this, R.id.menu_sort);
        // Construction fails if the layout lacks any of these three chips, although the getter and
        // setter work through chip ids.
        priceChoice = ViewCompat.requireViewById(this, R.id.menu_sort_price);
        locationChoice = ViewCompat.requireViewById(this, R.id.menu_sort_location);
        smartChoice = ViewCompat.requireViewById(this, R.id.menu_sort_smart);
    }

    // endregion
}
