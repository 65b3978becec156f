/*
 * RecyclerView adapter for the refuel history, built on a flat item list that mixes group headers
 * (view type 1), single refuels (0) and an ad row (2). Until setRefuels is first called, loading
 * is true and the adapter reports ten placeholder rows with loading shadows. setRefuels flattens a
 * map of group to refuels into each header followed by its refuels, adds the ad item unless ads
 * are hidden, and ends loading. setAdsHidden adds or strips the ad item later. Taps on refuel rows
 * and the ad button are passed to RefuelClickListener.
 */
package app.refuel.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.refuel.EmptyItem;
import app.refuel.ListItem;
import app.refuel.Refuel;
import app.refuel.RefuelGroup;

import fr.sylelin.android.R;
import fr.sylelin.android.core.view.DeltaCardView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.station.FuelType;

import kotlin.jvm.internal.Reflection;

import app.core.LiterFormatter;
import app.core.NumberFormats;
import app.core.TimeExtKt;

import app.shadow.ShadowLoadingDrawable;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

public final class RefuelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final Companion companion;

    /**
     * Holds a header row: the title, a price card and a volume card.
     */
    public final class GroupViewHolder extends RecyclerView.ViewHolder {
        private DeltaCardView groupPrice;
        private TextView groupTitle;
        private DeltaCardView groupVolume;

        public GroupViewHolder(View view) {
            super(view);
            this.groupTitle = view.findViewById(R.id.refuel_group_header_title);
            this.groupPrice = view.findViewById(R.id.refuel_group_header_price);
            this.groupVolume = view.findViewById(R.id.refuel_group_header_volume);
        }

        public final DeltaCardView getPriceView() {
            return this.groupPrice;
        }

        public final TextView getTitleView() {
            return this.groupTitle;
        }

        public final DeltaCardView getVolumeView() {
            return this.groupVolume;
        }
    }

    /**
     * Holds one refuel row's views, looked up once so binding does no view searches.
     */
    public final class RefuelViewHolder extends RecyclerView.ViewHolder {
        private TextView freshness;
        private TextView fuelName;
        private TextView stationCity;
        private TextView stationName;
        private TextView totalDetails;
        private TextView totalPrice;

        public RefuelViewHolder(View view) {
            super(view);
            this.stationName = view.findViewById(R.id.station_name);
            this.stationCity = view.findViewById(R.id.station_city);
            this.freshness = view.findViewById(R.id.station_freshness);
            this.totalPrice = view.findViewById(R.id.refuel_total_price);
            this.totalDetails = view.findViewById(R.id.refuel_total_price_details);
            this.fuelName = view.findViewById(R.id.fuel_name);
        }

        public final TextView getCityView() {
            return this.stationCity;
        }

        public final TextView getFreshnessView() {
            return this.freshness;
        }

        public final TextView getFuelNameView() {
            return this.fuelName;
        }

        public final TextView getStationNameView() {
            return this.stationName;
        }

        public final TextView getTotalDetailsView() {
            return this.totalDetails;
        }

        public final TextView getTotalPriceView() {
            return this.totalPrice;
        }
    }

    public final class AdViewHolder extends RecyclerView.ViewHolder {
        private Button addButton;

        public AdViewHolder(View view) {
            super(view);
            this.addButton = view.findViewById(android.R.id.button1);
        }

        public final Button getButton() {
            return this.addButton;
        }
    }

    /**
     * Receives taps from bindAd and bindRefuel.
     */
    public interface RefuelClickListener {
        void onAdClick();

        void onRefuelClick(Refuel refuel);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    static {
        companion = new Companion();
    }

    private final Context context;
    private boolean loading;
    private final RefuelClickListener listener;
    private boolean adsHidden;
    private final List<ListItem> items;
    private final RefuelGroupLabelFormatter labelFormatter;
    private final Lazy<LayoutInflater> inflater;
    private final NumberFormat priceFormat;
    private final DecimalFormat deltaPriceFormat;
    private final NumberFormat volumeFormat;
    private final NumberFormat deltaFormat;

    public RefuelListAdapter(Context context, RefuelClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        LiterFormatter literFormatter = LiterFormatter.instance;
        this.volumeFormat = literFormatter.getFormat();
        this.priceFormat = NumberFormats.instance.euroCurrencyTwoDecimals();
        // Uses the same LiterFormatter format as volumeFormat; bindGroup uses it for the volume
        // card's title.
        this.deltaFormat = literFormatter.getFormat();
        // bindGroup uses this for the detail line of both the price and the volume cards.
        this.deltaPriceFormat = NumberFormats.instance.signedTwoDecimals();
        // The inflater is only created on the first onCreateViewHolder call.
        this.inflater = LazyKt.lazy(() -> LayoutInflater.from(this.context));
        this.labelFormatter = new RefuelGroupLabelFormatter();
        // Starts in loading mode so placeholders appear before any data arrives.
        this.loading = true;
    }

    private final void bindAd(int position, AdViewHolder adViewHolder) {
        adViewHolder.getButton().setOnClickListener(view -> this.listener.onAdClick());
    }

    private final void bindGroup(int position, GroupViewHolder groupViewHolder) {
        // A holder may come back from placeholder binding still carrying shadows, so they are
        // cleared before real content is bound.
        ShadowLoadingDrawable.Companion.removeShadows(groupViewHolder);
        // If the position is out of range or holds something other than a group, the method
        // returns after clearing the shadows and the old texts stay.
        Object item = CollectionsKt.getOrNull(this.items, position);
        if (!(item instanceof RefuelGroup)) {
            item = null;
        }
        RefuelGroup refuelGroup = (RefuelGroup) item;
        if (refuelGroup == null) {
            return;
        }
        groupViewHolder.getTitleView().setText(this.labelFormatter.formatLabel(this.context, refuelGroup));
        DeltaCardView priceView = groupViewHolder.getPriceView();
        // Total price comes from getLeft and its delta from getTop; the volume card uses getRight
        // and getBottom in the same way. Each setDetail call gets the raw number along with its
        // formatted text.
        priceView.setTitle(this.priceFormat.format(refuelGroup.getLeft()));
        priceView.setDetail(this.deltaPriceFormat.format(refuelGroup.getTop()), refuelGroup.getTop());
        DeltaCardView volumeView = groupViewHolder.getVolumeView();
        volumeView.setTitle(this.deltaFormat.format(refuelGroup.getRight()));
        volumeView.setDetail(this.deltaPriceFormat.format(refuelGroup.getBottom()), refuelGroup.getBottom());
    }

    private final void bindPlaceholder(RecyclerView.ViewHolder holder, int position) {
        // Uses the placeholder count of 10 while loading, so shadows are spread over positions 0
        // to 9.
        ShadowLoadingDrawable.Companion.applyShadows(holder, getItemCount(), position);
        // Clears any listener left on a recycled refuel row, so tapping a placeholder does
        // nothing.
        holder.itemView.setOnClickListener(null);
    }

    private final void bindRefuel(int position, RefuelViewHolder refuelViewHolder) {
        ShadowLoadingDrawable.Companion.removeShadows(refuelViewHolder);
        Object item = CollectionsKt.getOrNull(this.items, position);
        if (!(item instanceof Refuel)) {
            item = null;
        }
        Refuel refuel = (Refuel) item;
        if (refuel == null) {
            return;
        }
        // The lambda captures this row's refuel, so a rebind replaces it with the new one.
        refuelViewHolder.itemView.setOnClickListener(view -> this.listener.onRefuelClick(refuel));
        refuelViewHolder.getStationNameView().setText(refuel.getStation().getDisplayName());
        TextView cityView = refuelViewHolder.getCityView();
        CharSequence city = refuel.getStation().getCity();
        // Falls back to the location label when the station has no city.
        if (city == null) {
            city = refuel.getStation().getLocationLabel();
        }
        // The bullet separates the city from the station name, e.g. " • Lyon".
        cityView.setText(" \u2022 " + city);
        refuelViewHolder.getTotalPriceView().setText(this.priceFormat.format(refuel.getTotalPrice()));
        refuelViewHolder.getTotalDetailsView().setText(this.volumeFormat.format(refuel.getVolume()));
        // getNameRes yields a string resource id, which setText(int) resolves.
        refuelViewHolder.getFuelNameView().setText(FuelType.Companion.fromId(Integer.valueOf(refuel.getFuelId())).getNameRes());
        refuelViewHolder.getFreshnessView().setText(DateUtils.formatDateTime(this.context, TimeExtKt.toEpochMillis(refuel.getDate()), DateUtils.FORMAT_SHOW_DATE));
    }

    private final LayoutInflater getInflater() {
        return this.inflater.getValue();
    }

    /**
     * While loading with no items, every position maps to type 0, so this returns false.
     */
    public final boolean isGroupHeader(int position) {
        return getItemViewType(position) == 1;
    }

    public final void setAdsHidden(boolean z) {
        // Nothing happens, not even a refresh, when the value does not change.
        if (this.adsHidden != z) {
            this.adsHidden = z;
            if (!z) {
                // Showing ads appends the ad item at the end of the current list.
                this.items.add(EmptyItem.INSTANCE);
            } else {
                List<ListItem> list = this.items;
                Collection arrayList = new ArrayList();
                for (Object obj : list) {
                    // The Kotlin class check acts as an instanceof test, so every EmptyItem is
                    // dropped and all other items keep their order.
                    if (!Reflection.getOrCreateKotlinClass(EmptyItem.class).isInstance((ListItem) obj)) {
                        arrayList.add(obj);
                    }
                }
                this.items.clear();
                this.items.addAll((List) arrayList);
            }
            notifyDataSetChanged();
        }
    }

    public final void setRefuels(Map<RefuelGroup, ? extends List<Refuel>> map) {
        // Clearing first makes each call replace the list rather than add to it.
        this.items.clear();
        // Order follows the map's iteration order: {March:[r1,r2], April:[r3]} with ads shown
        // gives [March, r1, r2, April, r3, EmptyItem], six rows.
        for (Map.Entry<RefuelGroup, ? extends List<Refuel>> entry : map.entrySet()) {
            RefuelGroup refuelGroup = entry.getKey();
            List<Refuel> refuels = entry.getValue();
            this.items.add(refuelGroup);
            this.items.addAll(refuels);
        }
        if (!this.adsHidden) {
            this.items.add(EmptyItem.INSTANCE);
        }
        // Only this call ends loading, and no method sets it back to true.
        this.loading = false;
        notifyDataSetChanged();
    }

    // While loading, a fixed number of placeholder rows is shown
    @Override
    public int getItemCount() {
        // The real items are ignored while loading, even if setAdsHidden has already added the ad
        // item.
        return this.loading ? 10 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // getOrNull gives null past the end, so placeholder positions beyond the items fall
        // through to type 0.
        ListItem listItem = CollectionsKt.getOrNull(this.items, position);
        if (listItem instanceof RefuelGroup) {
            return 1;
        }
        return listItem instanceof EmptyItem ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading is checked first, so any holder type gets the placeholder binding.
        if (this.loading) {
            bindPlaceholder(holder, position);
        } else if (holder instanceof RefuelViewHolder) {
            bindRefuel(position, (RefuelViewHolder) holder);
        } else if (holder instanceof GroupViewHolder) {
            bindGroup(position, (GroupViewHolder) holder);
        } else if (holder instanceof AdViewHolder) {
            bindAd(position, (AdViewHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Type 0, or any value other than 1 or 2, inflates a refuel row.
        if (viewType != 1) {
            if (viewType != 2) {
                View view = getInflater().inflate(R.layout.list_item_refuel, parent, false);
                viewHolder = new RefuelViewHolder(view);
            } else {
                View view = getInflater().inflate(R.layout.list_item_ad_refuel, parent, false);
                viewHolder = new AdViewHolder(view);
            }
        } else {
            View view = getInflater().inflate(R.layout.list_item_refuel_group, parent, false);
            viewHolder = new GroupViewHolder(view);
        }
        return viewHolder;
    }
}
