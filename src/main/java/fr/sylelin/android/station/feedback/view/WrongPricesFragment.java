/*
 * Lists one price-patch row per station price, with the selected fuel first, and turns the rows
 * whose patch field differs from the stored patch into a comment, a contact text and price-patch
 * work requests. Each row's edit listener re-collects all changed rows and enables sending only
 * when there is at least one. The overridden hooks each rebuild the list from the current field
 * contents. A cleared field yields a patch with a null value.
 */
package fr.sylelin.android.station.feedback.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.feedback.StationFeedback;
import app.station.PatchedPrice;
import app.station.FuelType;
import app.station.Price;
import app.util.KeyboardUtils;

import fr.sylelin.android.R;
import fr.sylelin.android.station.feedback.PricePatchWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import androidx.work.OneTimeWorkRequest;

public final class WrongPricesFragment extends FeedbackFragment {

    private ViewGroup pricesViewGroup;

    /**
     * Shared by every row. It fires on edited-status transitions, not on every keystroke.
     */
    private final PricePatchView.OnEditedChangeListener priceListener =
            () -> setSendEnabled(!collectPatchedPrices().isEmpty());

    public WrongPricesFragment() {
        super(StationFeedback.FeedbackType.WRONG_PRICES, R.layout.content_feedback_prices);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pricesViewGroup = view.findViewById(R.id.feedback_type_wrong_prices_list);
        //noinspection ConstantConditions
        populatePriceViews(getStation().getPrices());
    }

    private void populatePriceViews(final List<Price> prices) {
        final var fuelTypes = FuelType.values();
        final var fuelIdOrder = new ArrayList<Integer>(fuelTypes.length);
        for (final FuelType fuelType : fuelTypes) {
            fuelIdOrder.add(fuelType.getFuelId());
        }
        // The selected fuel comes first, the others follow the fuel type order
        final List<Price> sortedPrices = new ArrayList<>(prices);
        // Same ordering rule as the shortage list: -1 for the selected fuel (and for an id absent
        // from FuelType), otherwise the position in FuelType.values(). The stable sort keeps ties
        // in input order.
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
            final PricePatchView patchView = new PricePatchView(requireContext());
            // Attached after setPrice, so the text set while loading reaches no listener.
            patchView.setPrice(price);
            patchView.setOnEditedChangeListener(priceListener);
            pricesViewGroup.addView(patchView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * One date is taken per call and shared by all entries. The patched value is the field's
     * number, or null when the field holds none.
     */
    private List<PatchedPrice> collectPatchedPrices() {
        // Looking for changed prices
        final List<PatchedPrice> result = new ArrayList<>();
        final Date currentDate = new Date();
        final int count = pricesViewGroup.getChildCount();

        for (int i = 0; i < count; ++i) {
            final View child = pricesViewGroup.getChildAt(i);
            final PricePatchView patchView = (child instanceof PricePatchView) ? (PricePatchView) child : null;
            if (patchView == null || !patchView.isPatchChanged()) {
                continue;
            }
            final Price price = patchView.getPrice();
            if (price != null) {
                result.add(new PatchedPrice(price.getFuelId(), currentDate, patchView.getPatchedValue()));
            }
        }

        return result;
    }

    private String formatPatchedPrices(final List<PatchedPrice> patchedPrices) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < patchedPrices.size(); i++) {
            if (i > 0) {
                builder.append('\n');
            }
            final PatchedPrice patchedPrice = patchedPrices.get(i);
            // ✕ marks a price the user cleared.
            final String value = patchedPrice.getValue() != null ?
                    String.valueOf(patchedPrice.getValue()) :
                    "✕";
            builder.append(FuelType.Companion.fromId(patchedPrice.getFuelId())).append(": ").append(value);
        }
        final String result = builder.toString().trim();
        // Returns null instead of an empty string when no row changed.
        return result.length() > 0 ?
                result :
                null;
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard that a price field may have opened, before the fragment pauses.
        KeyboardUtils.INSTANCE.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    protected String getComment() {
        return formatPatchedPrices(collectPatchedPrices());
    }

    @Override
    protected String getContact() {
        // Keeps only patches that carry a value, so cleared prices appear in the comment but not
        // here. For example, patches A=1.5 and B cleared give "A: 1.5" here, and "A: 1.5" plus "B:
        // ✕" in the comment.
        final List<PatchedPrice> pricesWithValue = new ArrayList<>();
        for (final PatchedPrice patchedPrice : collectPatchedPrices()) {
            if (patchedPrice.getValue() != null) {
                pricesWithValue.add(patchedPrice);
            }
        }
        return formatPatchedPrices(pricesWithValue);
    }

    @Override
    protected List<OneTimeWorkRequest> getAttachments() {
        final List<PatchedPrice> patchedPrices = collectPatchedPrices();
        final List<OneTimeWorkRequest> result = new ArrayList<>(patchedPrices.size());
        for (final PatchedPrice patchedPrice : patchedPrices) {
            // One request per changed price, built from the station and that patch.
            result.add(PricePatchWorker.Companion.createRequest(getStation(), patchedPrice));
        }
        return result;
    }

}
