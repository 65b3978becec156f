/*
 * Shows the current station filters in three views (sort order, services and other filters) and
 * returns the edited values to the target fragment. onCreateDialog must run first. It reads the
 * filters from the arguments, fills the views and keeps them in fields, and applyFilters reads
 * those fields when the positive button is pressed. Apply builds a new StationFilters, delivers it
 * under KEY_FILTERS with RESULT_OK, then dismisses and logs it. Cancel only dismisses, so the
 * target receives no result.
 */
package app.stations.filters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import app.core.SortOrder;

import app.station.ServicesMask;

import fr.sylelin.android.R;
import fr.sylelin.android.filters.view.OtherFiltersView;
import fr.sylelin.android.filters.view.ServiceFiltersView;
import fr.sylelin.android.filters.view.SortChoicesView;

import app.filters.StationFilters;

import app.util.AnalyticsEvents;
import app.util.DialogUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog that the user uses to choose the current stations filters.
 *
 */
public final class StationsFiltersDialog extends AppCompatDialogFragment {

    /**
     * Key of the filters used to set the current values.
     */
    static final String KEY_FILTERS = "StationsFilters.FILTERS";

    // Services filters
    private ServiceFiltersView serviceFiltersView;
    // Other filters
    private OtherFiltersView otherFiltersView;
    // Sort filters
    private SortChoicesView sortChoicesView;

    /**
     * Builds the new filters from the current state of each view rather than from the arguments,
     * so every edit the user made is included.
     */
    private void applyFilters() {
        ServicesMask services = serviceFiltersView.getServices();
        SortOrder sort = sortChoicesView.getSortComparatorType();
        boolean hideShortages = otherFiltersView.getHideShortages();
        StationFilters filters = new StationFilters(sort, services, hideShortages);
        Intent intent = new Intent().putExtra(KEY_FILTERS, filters);
        Fragment target = getTargetFragment();
        // Without a target fragment the result is dropped, but the dialog is still dismissed and
        // the filters are still logged.
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
        // Logs the new filters
        AnalyticsEvents analytics = AnalyticsEvents.INSTANCE;
        Context context = requireContext();
        analytics.logFiltersApply(context, filters);
    }

    private void cancelFilters() {
        dismiss();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflates the dialog content
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view is inflated with no parent and is not attached, because the builder's setView
        // attaches it to the dialog.
        View dialogView = inflater.inflate(R.layout.dialog_stations_filters, null, false);
        // Recover the values of the filters
        StationFilters filters = requireArguments().getParcelable(KEY_FILTERS);
        // Sort
        // The layout ids must map to these exact view classes.
        sortChoicesView = dialogView.findViewById(R.id.filters_sort);
        // The filters are assumed to be present in the arguments, which is the case when the
        // dialog comes from FiltersDialogFactory. A null value here would fail on the first
        // getter.
        sortChoicesView.setSortComparatorType(filters.getSortComparatorType());
        // Services
        serviceFiltersView = dialogView.findViewById(R.id.filters_services);
        // Each view starts from the caller's filters, so pressing apply without changes returns
        // equal values.
        serviceFiltersView.setServices(filters.getServices());
        // Other
        otherFiltersView = dialogView.findViewById(R.id.filters_others);
        otherFiltersView.setHideShortages(filters.getHideShortages());
        // Builds the dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .setPositiveButton(R.string.filter_apply, (dialog, which) -> applyFilters())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelFilters());
        return DialogUtils.buildDialog(builder);
    }
}
