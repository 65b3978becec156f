package fr.sylelin.android.detail.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.os.e_2;
import androidx.fragment.app.d_2;
import androidx.recyclerview.widget.RecyclerView;

import app.pricehistory.PriceHistoryAdapter;
import app.station.FuelType;
import app.station.Price;
import app.station.Station;

import collections.l_2;

import fr.sylelin.android.core.view.ErrorView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ui.DividerItemDecoration;

import w5.b_2;

import xa.q_2;

import ya.n_2;

/**
 * Dialog that lists one fuel's past prices for a station, newest first. The station and the fuel
 * id come from the fragment arguments.
 */
public final class PriceHistoryDialogFragment extends d_2 {
    public static final Companion FACTORY = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Values are stored in arguments rather than fields so they survive when the fragment is
         * re-created.
         */
        public final PriceHistoryDialogFragment newInstance(Station station, int fuelId) {
            PriceHistoryDialogFragment priceHistoryDialogFragment = new PriceHistoryDialogFragment();
            priceHistoryDialogFragment.U1(e_2.a(q_2.a("PriceHistoryDialogFragment.STATION", station), q_2.a("PriceHistoryDialogFragment.FUEL_ID", Integer.valueOf(fuelId))));
            return priceHistoryDialogFragment;
        }
    }

    @Override
    @SuppressLint({"InflateParams"})
    public Dialog t2(Bundle savedInstanceState) {
        // Only instances built with newInstance carry the station under this key.
        Parcelable parcelable = K1().getParcelable("PriceHistoryDialogFragment.STATION");
        l_2.e(parcelable);
        Station station = (Station) parcelable;
        int fuelId = K1().getInt("PriceHistoryDialogFragment.FUEL_ID");
        // Inflated with a null parent because the dialog builder attaches the view; this is why
        // InflateParams is suppressed.
        View inflate = LayoutInflater.from(L1()).inflate(fr.sylelin.android.R.layout.dialog_price_history, null, false);
        ((TextView) inflate.findViewById(fr.sylelin.android.R.id.fuel_name)).setText(FuelType.Companion.fromId(Integer.valueOf(fuelId)).getNameRes());
        ErrorView errorView = (ErrorView) inflate.findViewById(android.R.id.empty);
        List<Price> pricesHistory = station.getPricesHistory();
        List list = null;
        // Without a history the list stays null, and the empty view is shown.
        if (pricesHistory != null) {
            Iterable iterable = (Iterable) pricesHistory;
            Collection arrayList = new ArrayList();
            for (Object obj : iterable) {
                if (((Price) obj).getFuelId() == fuelId) {
                    arrayList.add(obj);
                }
            }
            // Newest prices first
            list = n_2.Z(arrayList, new RefuelDateComparator());
        }
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(android.R.id.list);
        // Exactly one of the list and the error view is visible.
        if (list != null && !list.isEmpty()) {
            Context adapterContext = L1();
            PriceHistoryAdapter priceHistoryAdapter = new PriceHistoryAdapter(adapterContext, list);
            Context decorationContext = L1();
            recyclerView.h(new DividerItemDecoration(decorationContext, 0, false, false, 14, null));
            recyclerView.setAdapter(priceHistoryAdapter);
            errorView.setVisibility(8);
            recyclerView.setVisibility(0);
        } else {
            errorView.setVisibility(0);
            recyclerView.setVisibility(8);
        }
        Context dialogContext = L1();
        b_2 builder = new b_2(dialogContext).L(fr.sylelin.android.R.string.refuels_history_title).I(fr.sylelin.android.R.string.menu_close, null).N(inflate);
        return va.l_2.a(builder);
    }
}
