/*
 * Builds the station filters picker for a target fragment and reads the chosen filters back from
 * the result intent. On tablets it uses a centered StationsFiltersDialog, and on other devices it
 * uses StationsFiltersBottomSheet. Both directions use the StationsFiltersDialog.KEY_FILTERS key:
 * newInstance stores the current filters in the fragment arguments, and getFilters unpacks what
 * StationsFiltersDialog returns to the target's onActivityResult.
 */
package app.stations.filters;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.os.BundleKt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.filters.StationFilters;

import app.util.DeviceUtils;

import kotlin.TuplesKt;

/**
 * Factory of the stations filters dialogs.
 *
 */
public final class FiltersDialogFactory {

    public static final FiltersDialogFactory INSTANCE = new FiltersDialogFactory();

    private FiltersDialogFactory() {
        // Default constructor
    }

    @NonNull
    public final DialogFragment newInstance(@NonNull StationFilters filters, @NonNull Fragment targetFragment,
            int requestCode) {
        Context context = targetFragment.requireContext();
        boolean tablet = DeviceUtils.isTablet(context);
        AppCompatDialogFragment dialog;
        if (tablet) {
            dialog = new StationsFiltersDialog();
        } else {
            dialog = new StationsFiltersBottomSheet();
        }
        // The filters go in under the same key that StationsFiltersDialog reads back in
        // onCreateDialog through requireArguments.
        dialog.setArguments(BundleKt.bundleOf(TuplesKt.to(StationsFiltersDialog.KEY_FILTERS, filters)));
        // The dialog passes its result back to this target with this request code, so the caller
        // can tell which of its requests the result answers.
        dialog.setTargetFragment(targetFragment, requestCode);
        return dialog;
    }

    @Nullable
    public final StationFilters getFilters(@Nullable Intent data) {
        // A null intent gives null, as does an intent without the key, so the caller must handle a
        // missing result.
        return (data != null) ? data.getParcelableExtra(StationsFiltersDialog.KEY_FILTERS) : null;
    }
}
