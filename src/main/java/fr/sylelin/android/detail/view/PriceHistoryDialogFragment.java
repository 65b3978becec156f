/*
 * Shows a dialog listing one fuel's price history for a station, newest first.
 * Companion.newInstance stores the station and fuel id in the fragment arguments, and
 * onCreateDialog reads them back, filters the station's prices to that fuel, and sorts them. The
 * list shows in a RecyclerView, or an error view takes its place when there is nothing to show.
 */
package fr.sylelin.android.detail.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.os.BundleKt;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.pricehistory.PriceHistoryAdapter;
import app.station.FuelType;
import app.station.Price;
import app.station.Station;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import fr.sylelin.android.core.view.ErrorView;

import java.util.ArrayList;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import ui.DividerItemDecoration;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PriceHistoryDialogFragment extends DialogFragment {
    /**
     * Entry point for creating the fragment, so that the arguments always carry both keys.
     */
    public static final Companion FACTORY = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final PriceHistoryDialogFragment newInstance(Station station, int fuelId) {
            PriceHistoryDialogFragment priceHistoryDialogFragment = new PriceHistoryDialogFragment();
            // These keys must match the ones onCreateDialog reads.
            priceHistoryDialogFragment.setArguments(BundleKt.bundleOf(TuplesKt.to("PriceHistoryDialogFragment.STATION", station), TuplesKt.to("PriceHistoryDialogFragment.FUEL_ID", Integer.valueOf(fuelId))));
            return priceHistoryDialogFragment;
        }
    }

    @Override
    @SuppressLint({"InflateParams"})
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the fragment was created without arguments, and
        // checkNotNull throws when the station is missing.
        Parcelable parcelable = requireArguments().getParcelable("PriceHistoryDialogFragment.STATION");
        Intrinsics.checkNotNull(parcelable);
        Station station = (Station) parcelable;
        int fuelId = requireArguments().getInt("PriceHistoryDialogFragment.FUEL_ID");
        View content = LayoutInflater.from(requireContext()).inflate(fr.sylelin.android.R.layout.dialog_price_history, null, false);
        ((TextView) content.findViewById(fr.sylelin.android.R.id.fuel_name)).setText(FuelType.Companion.fromId(Integer.valueOf(fuelId)).getNameRes());
        ErrorView errorView = content.findViewById(android.R.id.empty);
        List<Price> pricesHistory = station.getPricesHistory();
        // Stays null when the station has no history, which leads to the error view.
        List list = null;
        if (pricesHistory != null) {
            List<Price> fuelPrices = new ArrayList<>();
            for (Price price : pricesHistory) {
                if (price.getFuelId() == fuelId) {
                    fuelPrices.add(price);
                }
            }
            // Newest prices first
            list = CollectionsKt.sortedWith(fuelPrices, new RefuelDateComparator());
        }
        RecyclerView recyclerView = content.findViewById(android.R.id.list);
        // Both the null list and an empty filtered list show the error view instead of the list.
        if (list != null && !list.isEmpty()) {
            Context adapterContext = requireContext();
            PriceHistoryAdapter priceHistoryAdapter = new PriceHistoryAdapter(adapterContext, list);
            Context decorationContext = requireContext();
            recyclerView.addItemDecoration(new DividerItemDecoration(decorationContext, RecyclerView.VERTICAL, false, false));
            recyclerView.setAdapter(priceHistoryAdapter);
            errorView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        } else {
            errorView.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }
        Context dialogContext = requireContext();
        // The close button has no listener of its own; tapping it just dismisses the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(dialogContext).setTitle(fr.sylelin.android.R.string.refuels_history_title).setPositiveButton(fr.sylelin.android.R.string.menu_close, null).setView(content);
        return builder.create();
    }
}
