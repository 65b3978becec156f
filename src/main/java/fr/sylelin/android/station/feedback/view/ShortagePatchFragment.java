/*
 * Lists one shortage toggle per station price, with the selected fuel first, and turns the toggles
 * the user changed into a text summary and shortage-patch work requests. onViewCreated builds the
 * rows. Each row's listener re-collects the changed rows and enables sending only when at least
 * one differs from its stored shortage flag. getComment and getAttachments both re-collect from
 * the current row state, so they reflect whatever is toggled when they are called.
 */
package fr.sylelin.android.station.feedback.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.feedback.StationFeedback;
import app.station.FuelType;
import app.station.PatchedShortage;
import app.station.Price;

import fr.sylelin.android.R;
import fr.sylelin.android.station.feedback.ShortagePatchWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import androidx.work.OneTimeWorkRequest;

public final class ShortagePatchFragment extends FeedbackFragment {

    private ViewGroup shortageViewGroup;

    /**
     * A field initializer, so every row shares this one listener instance.
     */
    private final ShortagePatchView.OnEditedChangeListener shortageListener =
            () -> setSendEnabled(!collectPatchedShortages().isEmpty());

    public ShortagePatchFragment() {
        super(StationFeedback.FeedbackType.SHORTAGE, R.layout.content_feedback_shortage);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shortageViewGroup = view.findViewById(R.id.feedback_type_shortage_list);
        //noinspection ConstantConditions
        populateShortageViews(getStation().getPrices());
    }

    private void populateShortageViews(final List<Price> prices) {
        final var fuelTypes = FuelType.values();
        final var fuelIdOrder = new ArrayList<Integer>(fuelTypes.length);
        for (final FuelType fuelType : fuelTypes) {
            fuelIdOrder.add(fuelType.getFuelId());
        }
        // The selected fuel comes first, the others follow the fuel type order
        final List<Price> sortedPrices = new ArrayList<>(prices);
        // The selected fuel gets -1 and every other fuel gets its position in FuelType.values(); a
        // fuel id missing from that order also gets -1. Collections.sort is stable, so ties keep
        // the station's order. For example, with fuel order A, B, C and C selected, prices B, C, A
        // map to 1, -1, 0 and sort to C, A, B.
        Collections.sort(sortedPrices, (price1, price2) -> {
            final var orderValue1 = price1.getFuelId() == getFuel().getFuelId() ?
                    -1 :
                    fuelIdOrder.indexOf(price1.getFuelId());
            final var orderValue2 = price2.getFuelId() == getFuel().getFuelId() ?
                    -1 :
                    fuelIdOrder.indexOf(price2.getFuelId());
            return Integer.compare(orderValue1, orderValue2);
        });
        for (final Price price : sortedPrices) {
            final ShortagePatchView shortageView = new ShortagePatchView(requireContext());
            // setPrice runs before the listener is attached, so its setChecked call finds no
            // listener and loading a row leaves the send state alone.
            shortageView.setPrice(price);
            shortageView.setOnEditedChangeListener(shortageListener);
            shortageViewGroup.addView(shortageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Each call stamps every entry with one shared current date. It skips children that are not
     * shortage rows, rows that still match their price, and rows without a price.
     */
    private List<PatchedShortage> collectPatchedShortages() {
        // Looking for changed shortages
        final List<PatchedShortage> result = new ArrayList<>();
        final Date currentDate = new Date();
        final int count = shortageViewGroup.getChildCount();

        for (int i = 0; i < count; ++i) {
            final View child = shortageViewGroup.getChildAt(i);
            final ShortagePatchView shortageView = (child instanceof ShortagePatchView) ? (ShortagePatchView) child : null;
            if (shortageView == null || !shortageView.isPatchChanged()) {
                continue;
            }
            final Price price = shortageView.getPrice();
            if (price != null) {
                result.add(new PatchedShortage(price.getFuelId(), shortageView.isChecked(), currentDate));
            }
        }

        return result;
    }

    @Override
    protected String getComment() {
        final List<PatchedShortage> patchedShortages = collectPatchedShortages();
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < patchedShortages.size(); i++) {
            if (i > 0) {
                builder.append('\n');
            }
            final PatchedShortage patchedShortage = patchedShortages.get(i);
            final boolean shortage = patchedShortage.isShortage();
            builder.append(FuelType.Companion.fromId(patchedShortage.getFuelId())).append(": ").append(shortage);
        }
        // Produces one "fuel: true/false" line per changed row, using the fuel type's string form.
        // With no changes the result is an empty string.
        return builder.toString().trim();
    }

    @Override
    protected List<OneTimeWorkRequest> getAttachments() {
        final List<PatchedShortage> patchedShortages = collectPatchedShortages();
        final List<OneTimeWorkRequest> result = new ArrayList<>(patchedShortages.size());
        for (final PatchedShortage patchedShortage : patchedShortages) {
            result.add(ShortagePatchWorker.Companion.buildShortagePatchRequest(getStation(), patchedShortage));
        }
        return result;
    }

}
