/*
 * Shows the station filters in a bottom sheet and returns the user's choice.
 * onBottomSheetViewCreated reads a StationFilters from the arguments under
 * StationsFiltersDialog.KEY_FILTERS and presets the sort, service and other-filter views with it.
 * On apply, applyFilters builds a new StationFilters from the views' current state, logs it and
 * passes it to the target fragment's onActivityResult with RESULT_OK. The view fields are set only
 * in onBottomSheetViewCreated, so applyFilters can run only after the view exists.
 */
package app.stations.filters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.filters.StationFilters;
import app.util.AnalyticsEvents;

import fr.sylelin.android.R;
import fr.sylelin.android.filters.view.OtherFiltersView;
import fr.sylelin.android.filters.view.ServiceFiltersView;
import fr.sylelin.android.filters.view.SortChoicesView;

import ui.BaseBottomSheetFragment;

/**
 * The phone form of StationsFiltersDialog: the same filters in a bottom sheet. Its apply button
 * hands them to the target fragment as the dialog does; cancel sends nothing.
 */
public final class StationsFiltersBottomSheet extends BaseBottomSheetFragment {

    /**
     * Set in onBottomSheetViewCreated; applyFilters reads what the user has chosen from them.
     */
    private SortChoicesView sortChoicesView;
    private ServiceFiltersView serviceFiltersView;
    private OtherFiltersView otherFiltersView;

    private void applyFilters() {
        // The result comes from the views' current state; the argument filters only seed the
        // views.
        StationFilters filters = new StationFilters(sortChoicesView.getSortComparatorType(),
                serviceFiltersView.getServices(), otherFiltersView.getHideShortages());
        AnalyticsEvents.INSTANCE.logFiltersApply(requireContext(), filters);
        Fragment target = getTargetFragment();
        // With no target fragment the filters are still logged and the sheet still closes, but
        // nobody receives them.
        if (target != null) {
            Intent intent = new Intent().putExtra(StationsFiltersDialog.KEY_FILTERS, filters);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_stations_filters, container, false);
    }

    @Override
    public void onBottomSheetViewCreated(View view, Bundle savedInstanceState) {
        super.onBottomSheetViewCreated(view, savedInstanceState);
        // requireArguments throws when no arguments were set; without a parcelable under
        // KEY_FILTERS, filters is null and the next line fails.
        StationFilters filters = requireArguments().getParcelable(StationsFiltersDialog.KEY_FILTERS);
        sortChoicesView = view.findViewById(R.id.filters_sort);
        sortChoicesView.setSortComparatorType(filters.getSortComparatorType());
        serviceFiltersView = view.findViewById(R.id.filters_services);
        serviceFiltersView.setServices(filters.getServices());
        otherFiltersView = view.findViewById(R.id.filters_others);
        otherFiltersView.setHideShortages(filters.getHideShortages());

        // button1 applies and button2 cancels; both are looked up inside the inflated layout's
        // buttonPanel.
        View buttonPanel = view.findViewById(R.id.buttonPanel);
        buttonPanel.findViewById(android.R.id.button1).setOnClickListener(v -> applyFilters());
        buttonPanel.findViewById(android.R.id.button2).setOnClickListener(v -> dismiss());
    }
}
