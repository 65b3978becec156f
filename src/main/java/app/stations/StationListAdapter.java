/*
 * Feeds a RecyclerView with a mixed list of fuel stations, ad slots and prompt cards, picking one
 * of six view types per item and one layout and holder per type. Until setStations or
 * showStationSubset supplies data, the adapter is in placeholder mode and shows ten station-type
 * rows drawn as loading shadows; resetToPlaceholders returns to that state. Incoming lists are
 * copied, then ad placeholders are either spread through them or stripped out, depending on the
 * flag set by setAdFree. Station rows read the shared fuel id and origin to pick which price to
 * show and how far away the station is, so setFuelId and setOrigin rebind every row. Card buttons
 * and row clicks are forwarded to an optional StationListener.
 */
package app.stations;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fr.sylelin.android.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import app.core.NumberFormats;
import app.shadow.ShadowLoadingDrawable;
import app.station.AdPlaceholder;
import app.station.AdRemovalSuggestion;
import app.station.AppShareSuggestion;
import app.station.ClearFiltersSuggestion;
import app.station.FeedbackRequest;
import app.station.FuelType;
import app.station.MapMarker;
import app.station.Price;
import app.station.ServicesMask;
import app.station.Station;
import app.station.StationLike;

import kotlin.jvm.internal.Reflection;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;

import timber.log.Timber;

public class StationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives every user action from the rows; each click handler checks for a null listener
     * first, so the adapter works without one, and a long click then reports false.
     */
    public interface StationListener {
        void onAdRemovalDismiss();

        void onStationClick(Station station);

        void onAppShareDismiss();

        void onFeedbackPositive();

        void onKeepFilters();

        void onFeedbackNegative();

        void onAppShare();

        void onClearFilters();

        boolean onStationLongClick(Station station);

        void onAdRemovalPurchase();
    }

    /**
     * Holds the views of one station row, looked up once per inflated row so rebinding only sets
     * their contents.
     */
    public final class StationViewHolder extends RecyclerView.ViewHolder {
        private TextView stationName;
        private TextView stationCity;
        private TextView stationDistance;
        private TextView priceValue;
        private ImageView priceIcon;
        private TextView priceDelta;
        private TextView freshness;
        private TextView servicesAdBlue;
        private TextView shortageNotice;

        public StationViewHolder(View view) {
            super(view);

            stationName = view.findViewById(R.id.station_name);
            stationCity = view.findViewById(R.id.station_city);
            stationDistance = view.findViewById(R.id.station_distance);
            priceValue = view.findViewById(R.id.price_value);
            priceIcon = view.findViewById(R.id.price_icon);
            priceDelta = view.findViewById(R.id.price_delta);
            freshness = view.findViewById(R.id.station_freshness);
            servicesAdBlue = view.findViewById(R.id.services_adBlue);
            shortageNotice = view.findViewById(R.id.shortage_patch_notice);
        }

        public TextView getServicesAdBlue() {
            return servicesAdBlue;
        }

        public TextView getStationCity() {
            return stationCity;
        }

        public TextView getStationDistance() {
            return stationDistance;
        }

        public TextView getFreshness() {
            return freshness;
        }

        public TextView getStationName() {
            return stationName;
        }

        public TextView getPriceValue() {
            return priceValue;
        }

        public TextView getPriceDelta() {
            return priceDelta;
        }

        public ImageView getPriceIcon() {
            return priceIcon;
        }

        public TextView getShortageNotice() {
            return shortageNotice;
        }
    }

    /**
     * Requests its ad once, when the holder is created; bindItem has no branch for this holder, so
     * a recycled ad row keeps the ad it already loaded.
     */
    public final class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View view) {
            super(view);
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // requireViewById throws if the layout passed as adLayoutId has no view with the
            // ad_view id.
            AdView adView = ViewCompat.requireViewById(view, R.id.ad_view);
            // Start loading the ad.
            adView.loadAd(adRequest);
        }
    }

    /**
     * Primary and secondary map to the framework button1 and button2 ids, which the feedback
     * layout must contain for the click binding to work.
     */
    public final class FeedbackViewHolder extends RecyclerView.ViewHolder {
        private Button secondaryButton;
        private Button primaryButton;

        public FeedbackViewHolder(View view) {
            super(view);

            primaryButton = view.findViewById(android.R.id.button1);
            secondaryButton = view.findViewById(android.R.id.button2);

        }

        public Button getSecondaryButton() {
            return secondaryButton;
        }

        public Button getPrimaryButton() {
            return primaryButton;
        }
    }

    public final class AdRemovalViewHolder extends RecyclerView.ViewHolder {
        private Button secondaryButton;
        private Button primaryButton;

        public AdRemovalViewHolder(View view) {
            super(view);

            primaryButton = view.findViewById(android.R.id.button1);
            secondaryButton = view.findViewById(android.R.id.button2);

        }

        public Button getSecondaryButton() {
            return secondaryButton;
        }

        public Button getPrimaryButton() {
            return primaryButton;
        }
    }

    public final class AppShareViewHolder extends RecyclerView.ViewHolder {
        private Button secondaryButton;
        private Button primaryButton;

        public AppShareViewHolder(View view) {
            super(view);

            primaryButton = view.findViewById(android.R.id.button1);
            secondaryButton = view.findViewById(android.R.id.button2);

        }

        public Button getSecondaryButton() {
            return secondaryButton;
        }

        public Button getPrimaryButton() {
            return primaryButton;
        }
    }

    public final class ClearFiltersViewHolder extends RecyclerView.ViewHolder {
        private Button secondaryButton;
        private Button primaryButton;

        public ClearFiltersViewHolder(View view) {
            super(view);

            primaryButton = view.findViewById(android.R.id.button1);
            secondaryButton = view.findViewById(android.R.id.button2);

        }

        public Button getPrimaryButton() {
            return primaryButton;
        }

        public Button getSecondaryButton() {
            return secondaryButton;
        }
    }

    /**
     * Built on the first getInflater call, which happens in onCreateViewHolder, from the context
     * given to the constructor.
     */
    private final Lazy<LayoutInflater> inflaterLazy;
    private final NumberFormat priceFormat;
    private final DecimalFormat priceDeltaFormat;
    private final DecimalFormat distanceKmFormat;
    private final DecimalFormat distanceMetersFormat;
    private final StationListener listener;
    /**
     * Layout inflated for view type 2, the ad slot; it must hold an AdView with the ad_view id.
     */
    private final int adLayoutId;

    /**
     * True until a station list arrives; while set, the item count is fixed at ten and every row
     * binds as a loading placeholder, ignoring items.
     */
    private boolean placeholderMode;
    private int fuelId;
    /**
     * Origin for distances; both latitude and longitude must be non-null or rows hide their
     * distance.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Set by setAdFree; when true, ad placeholders and ad removal suggestions are kept out of
     * items.
     */
    private boolean filterActive;

    /**
     * The rows in display order, including inserted AdPlaceholder items, so positions index this
     * list directly when not in placeholder mode.
     */
    private ArrayList<StationLike> items;

    public StationListAdapter(Context context, StationListener listener, int adLayoutId) {
        super();
        this.listener = listener;
        this.adLayoutId = adLayoutId;
        // Fuel id 1 is used until setFuelId is called; only prices with this id are shown.
        this.fuelId = 1; //default
        this.items = new ArrayList<>();
        this.inflaterLazy = LazyKt.lazy(new InflaterProvider(context));
        NumberFormats formats = NumberFormats.instance;
        priceFormat = formats.threeDecimals();
        priceDeltaFormat = formats.signedThreeDecimals();
        distanceKmFormat = new DecimalFormat("#.# km");
        distanceMetersFormat = new DecimalFormat("# m");
        placeholderMode = true;
        // Item ids equal positions (see getItemId), so a row's id changes whenever items shift.
        setHasStableIds(true);
    }

    /**
     * Shows an AdBlue label only when the selected fuel is B7 and the station offers AdBlue; a can
     * and a pump together pick the combined string. Any other case, including null services, hides
     * the label.
     */
    private void bindAdBlueService(StationViewHolder holder, ServicesMask services) {
        Integer servicesAdBlueStringResId = null;
        if (services != null && fuelId == FuelType.B7.getFuelId()) {
            if (services.isAdBlueCan() && services.isAdBluePump()) {
                servicesAdBlueStringResId = R.string.services_adBlueCanAndPump;
            } else if (services.isAdBlueCan()) {
                servicesAdBlueStringResId = R.string.services_adBlueCan;
            } else if (services.isAdBluePump()) {
                servicesAdBlueStringResId = R.string.services_adBluePump;
            }

        }

        if (servicesAdBlueStringResId == null) {
            holder.getServicesAdBlue().setVisibility(View.GONE);
        } else {
            holder.getServicesAdBlue().setText(servicesAdBlueStringResId);
            holder.getServicesAdBlue().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The secondary button buys ad removal and the primary one dismisses the card; position is not
     * used.
     */
    private void bindAdRemovalButtons(AdRemovalViewHolder holder, int position) {
        View.OnClickListener secondaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onAdRemovalPurchase();
            }
        };
        holder.getSecondaryButton().setOnClickListener(secondaryClick);

        View.OnClickListener primaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onAdRemovalDismiss();
            }
        };
        holder.getPrimaryButton().setOnClickListener(primaryClick);
    }

    /**
     * Fades the whole row to 60% opacity when the price is very stale or the fuel is short, and
     * restores full opacity otherwise, which a recycled row needs.
     */
    private void dimClosedStation(StationViewHolder holder, Price price) {
        View rootView = holder.itemView;

        float alpha = (price.isVeryStale() || price.hasShortage()) ? 0.6f : 1f;

        rootView.setAlpha(alpha);

    }

    /**
     * Primary shares the app, secondary dismisses the card.
     */
    private void bindAppShareButtons(AppShareViewHolder holder) {
        View.OnClickListener primaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onAppShare();
            }
        };
        holder.getPrimaryButton().setOnClickListener(primaryClick);

        View.OnClickListener secondaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onAppShareDismiss();
            }
        };
        holder.getSecondaryButton().setOnClickListener(secondaryClick);
    }

    /**
     * Here the secondary button clears the filters and the primary keeps them.
     */
    private void bindClearFiltersButtons(ClearFiltersViewHolder holder) {
        View.OnClickListener secondaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onClearFilters();
            }
        };
        holder.getSecondaryButton().setOnClickListener(secondaryClick);

        View.OnClickListener primaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onKeepFilters();
            }
        };
        holder.getPrimaryButton().setOnClickListener(primaryClick);
    }

    /**
     * Shows the change from the previous price with an up, down or flat arrow. With no current
     * value the delta is hidden but keeps its space (INVISIBLE); with no previous price
     * priceDifference yields 0.0, so a flat arrow and a zero delta show. For example 1.859 now
     * against 1.899 before gives about -0.04 and the down arrow.
     */
    private void bindPriceDelta(StationViewHolder holder, Price price, Price previous) {
        Double value1 = price.getEffectiveValue();
        Double value2 = previous != null ? previous.getEffectiveValue() : null;
        Number delta = priceDifference(value1, value2);

        // shown stays null only when no delta was bound, which selects the hiding branch below.
        Unit shown = null;
        if (delta != null) {
            holder.getPriceDelta().setText(priceDeltaFormat.format(delta.doubleValue()));

            double d = delta.doubleValue();
            int drawable;
            if (d == 0) {
                drawable = R.drawable.ic_price_flat;
            } else if (d > 0) {
                drawable = R.drawable.ic_price_up;
            } else {
                drawable = R.drawable.ic_price_down;
            }
            holder.getPriceDelta().setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0);

            holder.getPriceDelta().setVisibility(View.VISIBLE);
            shown = Unit.INSTANCE;
        }
        if (shown == null) {
            holder.getPriceDelta().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The secondary button reports positive feedback and the primary reports negative.
     */
    private void bindFeedbackButtons(final FeedbackViewHolder holder, int position) {
        View.OnClickListener secondaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onFeedbackPositive();
            }
        };
        holder.getSecondaryButton().setOnClickListener(secondaryClick);

        View.OnClickListener primaryClick = view -> {
            StationListener listener = StationListAdapter.this.listener;
            if (listener != null) {
                listener.onFeedbackNegative();
            }
        };
        holder.getPrimaryButton().setOnClickListener(primaryClick);
    }

    private void bindFreshness(StationViewHolder holder, Price price) {
        // A stale price shows its age in place of the AdBlue services label
        boolean stale = price.isStale();
        if (stale) {
            TextView freshnessView = holder.getFreshness();
            Context context = freshnessView.getContext();
            freshnessView.setText(
                context.getString(R.string.freshness_days, price.daysSinceEffectiveDate())
            );
            freshnessView.setVisibility(View.VISIBLE);
            holder.getServicesAdBlue().setVisibility(View.GONE);
        } else {
            // A fresh price leaves the AdBlue label as bindAdBlueService set it.
            holder.getFreshness().setVisibility(View.GONE);
        }

    }

    /**
     * Draws the price with a diagonal gradient from the marker's primary colour, held up to 40% of
     * the way, to its secondary colour at the far corner, sized from the price view's measured
     * width and height at bind time. The station must have a marker, or requireNonNull throws.
     */
    private void bindFuelPrices(StationViewHolder holder, Price price, Station station) {
        MapMarker mapMarker = station.getMarker();
        Objects.requireNonNull(mapMarker);
        int color0 = ContextCompat.getColor(holder.getPriceValue().getContext(), mapMarker.getPrimaryColor());
        int color1 = ContextCompat.getColor(holder.getPriceValue().getContext(), mapMarker.getSecondaryColor());
        Shader gradient = new LinearGradient(
            0, 0,
            holder.getPriceValue().getMeasuredWidth(),
            holder.getPriceValue().getMeasuredHeight(),
            new int[]{color0, color1},
            new float[]{0.4f, 1.0f},
            Shader.TileMode.CLAMP
        );
        TextView priceView = holder.getPriceValue();
        priceView.setText(priceFormat.format(price.getEffectiveValue()));
        priceView.setTextColor(color0);
        priceView.getPaint().setShader(gradient);
        priceView.setVisibility(View.VISIBLE);

        // An icon id of 0 means the marker has no icon, so the image is hidden rather than left
        // showing a recycled row's icon.
        int drawableId = mapMarker.getIcon();
        ImageView iconView = holder.getPriceIcon();
        if (drawableId != 0) {
            iconView.setImageResource(drawableId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * A shortage replaces the delta with the shortage notice; otherwise the notice is hidden and
     * the delta is bound from the previous price.
     */
    private void bindPriceSection(StationViewHolder holder, Price price, Price previous) {
        if (price.hasShortage()) {
            holder.getShortageNotice().setVisibility(View.VISIBLE);
            holder.getPriceDelta().setVisibility(View.INVISIBLE);
        } else {
            holder.getShortageNotice().setVisibility(View.GONE);
            bindPriceDelta(holder, price, previous);
        }
    }

    private static final void onStationClicked(StationListAdapter adapter, Station station, View view) {
        StationListener listener = adapter.listener;
        if (listener != null) {
            listener.onStationClick(station);
        }
    }

    /**
     * The long click is consumed only when the listener says so; with no listener it returns
     * false, so the view treats it as unhandled.
     */
    private static final boolean onStationLongClicked(StationListAdapter adapter, Station station, View view) {
        StationListener listener = adapter.listener;
        if (listener != null) {
            return listener.onStationLongClick(station);
        } else {
            return false;
        }
    }

    /**
     * Returns current minus previous, 0.0 when there is no previous value, and null when there is
     * no current value; for example 1.75 and 1.80 give about -0.05.
     */
    private Double priceDifference(Double value1, Double value2) {
        Double delta;
        if (value1 != null) {
            double v1 = value1;
            delta = (value2 != null) ? v1 - value2 : 0.0;
        } else {
            delta = null;
        }

        return delta;
    }

    /**
     * Distance in metres from the origin set by setOrigin, computed by Location.distanceBetween
     * into a one-slot array; null when either origin coordinate is unset.
     */
    private Float distanceTo(Station station) {
        Float distance;
        if (latitude != null) {
            double lat = latitude;
            if (longitude != null) {
                double lng = longitude;
                float[] dist = new float[1];
                Location.distanceBetween(station.getLatitude(), station.getLongitude(), lat, lng, dist);
                distance = dist[0];
            } else {
                distance = null;
            }
        } else {
            distance = null;
        }

        return distance;
    }

    /**
     * Below 1000 m the metres pattern is used, so 850.4 gives 850 m; from 1000 m on the value is
     * divided by 1000, so 1234 gives 1.2 km, with the locale's decimal separator. A null distance
     * yields null, which setTextOrHide turns into a hidden label.
     */
    private CharSequence formatDistance(Float distance) {
        CharSequence distanceLabel = distance != null ?
            (distance < 1000) ?
                distanceMetersFormat.format(distance / 1f)
                : distanceKmFormat.format(distance / 1000f)
            : null;

        return distanceLabel;
    }

    private LayoutInflater getInflater() {
        return inflaterLazy.getValue();
    }

    /**
     * Interleaves AdPlaceholder items at ever wider gaps; size is read once, so the loop limit
     * ignores the items it adds. With 10 stations: insert at 2, step 4, next index 7; insert at 7,
     * step 8, next 16, stop; that makes 12 items, and since 7 <= 12 - 4 one more ad is appended,
     * for 13 rows. With one station no loop runs but the tail check still appends an ad; an empty
     * list gets nothing but still notifies.
     */
    private void insertAdPlaceholders() {
        if (!items.isEmpty()) {
            int i = 2;
            int size = items.size();
            int step = 2;
            int lastInserted = Integer.MIN_VALUE;

            // Ads go at index 2 and then at ever wider gaps
            while (i <= size) {
                items.add(i, new AdPlaceholder());
                // step doubles each pass (4, 8, 16), and each next ad sits step + 1 slots after
                // the last one.
                step = MathKt.roundToInt(step * 2f);
                lastInserted = i;
                i += 1 + step;
            }
            // Appends a closing ad only if the last inserted one is at least four rows from the
            // end.
            if (lastInserted <= items.size() - 4) {
                items.add(new AdPlaceholder());
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Undoes any placeholder shadows first, since the same holder may have been bound in
     * placeholder mode. Any item that is not one of the five other kinds is cast to Station here,
     * so items given to the adapter must be Stations or those kinds. AdViewHolder has no branch
     * and is left as created.
     */
    private void bindItem(RecyclerView.ViewHolder holder, int position) {
        ShadowLoadingDrawable.Companion.removeShadows(holder);
        StationLike item = items.get(position);

        if (holder instanceof StationViewHolder) {
            bindStation((Station) item, (StationViewHolder) holder);
        } else if (holder instanceof FeedbackViewHolder) {
            bindFeedbackButtons((FeedbackViewHolder) holder, position);
        } else if (holder instanceof AdRemovalViewHolder) {
            bindAdRemovalButtons((AdRemovalViewHolder) holder, position);
        } else if (holder instanceof ClearFiltersViewHolder) {
            bindClearFiltersButtons((ClearFiltersViewHolder) holder);
        } else if (holder instanceof AppShareViewHolder) {
            bindAppShareButtons((AppShareViewHolder) holder);
        }
    }

    /**
     * Empties a placeholder row so no station text or price views from earlier binds show under
     * the shadows.
     */
    private void clearStationViews(StationViewHolder holder) {
        holder.getStationName().setText(null);
        holder.getStationCity().setText(null);
        holder.getStationDistance().setText(null);
        holder.getPriceValue().setText(null);
        holder.getPriceIcon().setVisibility(View.GONE);
        holder.getPriceDelta().setText(null);
        holder.getServicesAdBlue().setVisibility(View.GONE);
        holder.getFreshness().setVisibility(View.GONE);
        holder.getShortageNotice().setVisibility(View.GONE);
    }

    private void bindPlaceholder(RecyclerView.ViewHolder holder, int position) {
        // The shadow drawable receives the item count, which is ten in placeholder mode, and the
        // position.
        ShadowLoadingDrawable.Companion.applyShadows(holder, getItemCount(), position);

        if (holder instanceof StationViewHolder) {
            clearStationViews((StationViewHolder) holder);
        }
    }

    /**
     * Rebuilds items without AdPlaceholder and AdRemovalSuggestion entries, keeping the order of
     * the rest, then refreshes every row. The list is cleared and refilled in place, so the same
     * list object is kept.
     */
    private void removeAdPlaceholders() {
        Iterable<StationLike> data = items;
        Collection<StationLike> filtered = new ArrayList<>();

        for (StationLike item : data) {
            if (!Reflection.getOrCreateKotlinClass(AdPlaceholder.class).isInstance(item) && !Reflection.getOrCreateKotlinClass(AdRemovalSuggestion.class).isInstance(item)) {
                filtered.add(item);
            }
        }

        items.clear();
        this.items.addAll(filtered);

        this.notifyDataSetChanged();
    }

    /**
     * Empty or null text hides the view with GONE so it takes no space.
     */
    private void setTextOrHide(TextView view, CharSequence text) {
        boolean isEmpty = TextUtils.isEmpty(text);
        view.setText(text);
        view.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds a station row in full, resetting every view a recycled row may carry. Clicks and long
     * clicks are rebound each time so they report the station now shown.
     */
    protected void bindStation(Station station, StationViewHolder holder) {
        holder.itemView.setOnLongClickListener(view -> onStationLongClicked(this, station, view));
        holder.itemView.setOnClickListener(view -> onStationClicked(this, station, view));
        holder.getStationName().setText(station.getDisplayName());
        holder.getStationCity().setText(station.getLocationLabel());
        Float distance = distanceTo(station);
        CharSequence distanceLabel = formatDistance(distance);
        setTextOrHide(holder.getStationDistance(), distanceLabel);
        holder.getStationDistance()
                .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_place_12dp, 0, 0, 0);

        // Only prices whose fuel id matches the selected fuel count; a null price list yields no
        // current price.
        List<Price> allPrices = station.getPrices();
        List<Price> prices;
        if (allPrices != null) {
            prices = new ArrayList<>();
            for (Price price : allPrices) {
                if (price.getFuelId() == fuelId) {
                    prices.add(price);
                }
            }
        } else {
            prices = null;
        }

        List<Price> allHistory = station.getPricesHistory();
        List<Price> historyPrices;
        if (allHistory != null) {
            historyPrices = new ArrayList<>();
            for (Price price : allHistory) {
                if (price.getFuelId() == fuelId) {
                    historyPrices.add(price);
                }
            }
        } else {
            historyPrices = null;
        }

        // The first matching price is taken as current; an empty or null list leaves it null and
        // the station shows no price.
        Price currentPrice = prices != null ? (Price) CollectionsKt.firstOrNull(prices) : null;

        // The previous price is the first history entry that differs from the current one
        Price previousPrice = null;
        if (historyPrices != null) {
            for (Price candidate : historyPrices) {
                // Equality uses Price.equals; if history is null or every entry equals the current
                // price, there is no previous price and the delta shows as a flat zero.
                if (!Objects.equals(candidate, currentPrice)) {
                    previousPrice = candidate;
                    break;
                }
            }
        }

        Unit bound = null;
        // The order matters: bindFreshness runs after bindAdBlueService because a stale price
        // hides the AdBlue label that the earlier call may have shown.
        if (currentPrice != null) {
            bindFuelPrices(holder, currentPrice, station);
            bindAdBlueService(holder, station.getServices());
            bindFreshness(holder, currentPrice);
            dimClosedStation(holder, currentPrice);
            bindPriceSection(holder, currentPrice, previousPrice);
            bound = Unit.INSTANCE;
        }
        if (bound == null) {
            // A recycled row keeps nothing of the priced station it showed before.
            holder.itemView.setAlpha(1f);
            holder.getPriceValue().setVisibility(View.GONE);
            holder.getPriceDelta().setVisibility(View.GONE);
            holder.getPriceIcon().setVisibility(View.GONE);
            holder.getServicesAdBlue().setVisibility(View.GONE);
            holder.getFreshness().setVisibility(View.GONE);
            holder.getShortageNotice().setVisibility(View.GONE);
        }

        // Clears backgrounds on these text views so none carries over from an earlier bind of this
        // holder.
        holder.getStationName().setBackground(null);
        holder.getStationCity().setBackground(null);
        holder.getStationDistance().setBackground(null);
        holder.getPriceDelta().setBackground(null);
    }

    @Override
    public int getItemCount() {
        // Ten rows while loading, whatever items holds.
        return placeholderMode ? 10 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so stable ids here do not follow an item when the list is reshuffled
        // or ads are inserted.
        return position;
    }

    // View types: 0 feedback, 1 station, 2 ad, 3 ad removal, 4 clear filters, 5 app share
    @Override
    public int getItemViewType(int position) {
        // In placeholder mode every row is a station type so it gets the station layout for its
        // shadows; items of any other class fall to type 1.
        return placeholderMode
            ? 1
            : (items).get(position) instanceof FeedbackRequest
            ? 0
            : (items).get(position) instanceof AdPlaceholder
            ? 2
            : (items).get(position) instanceof AdRemovalSuggestion
            ? 3
            : (items).get(position) instanceof ClearFiltersSuggestion
            ? 4
            : (items).get(position) instanceof AppShareSuggestion
            ? 5
            : 1;
    }

    /**
     * Drops the current list and goes back to the ten loading rows; the ad-free flag is kept for
     * the next list.
     */
    public final void resetToPlaceholders() {
        this.items = new ArrayList<>();
        placeholderMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Mode is read at bind time, so a holder created in one mode is bound for whichever mode
        // is current.
        if (placeholderMode) {
            bindPlaceholder(holder, position);
        } else {
            bindItem(holder, position);
        }
    }

    /**
     * Does nothing when the flag already has this value, so the list is not scanned or changed
     * twice. Turning ads back on re-inserts ad placeholders into the current list, but ad removal
     * suggestions removed earlier are not put back.
     */
    public final void setAdFree(boolean active) {
        if (filterActive == active) {
            return;
        } else {
            filterActive = active;
        }

        if (active) {
            removeAdPlaceholders();
        } else {
            insertAdPlaceholders();
        }
    }

    /**
     * Rebinds every row so each shows the price for the new fuel; the AdBlue label also depends on
     * it.
     */
    public final void setFuelId(int fuelId) {
        this.fuelId = fuelId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0: {
                View view = getInflater().inflate(R.layout.list_item_feedback_request, parent, false);
                holder = new FeedbackViewHolder(view);
                break;
            }
            case 3: {
                View view = getInflater().inflate(R.layout.list_item_ad_removal_suggest, parent, false);
                holder = new AdRemovalViewHolder(view);
                break;
            }
            case 2: {
                // Ad rows use the layout chosen by the caller of the constructor.
                View view = getInflater().inflate(adLayoutId, parent, false);
                holder = new AdViewHolder(view);
                break;
            }
            case 4: {
                View view = getInflater().inflate(R.layout.list_item_clear_filters_suggest, parent, false);
                holder = new ClearFiltersViewHolder(view);
                break;
            }
            case 5: {
                View view = getInflater().inflate(R.layout.list_item_app_share, parent, false);
                holder = new AppShareViewHolder(view);
                break;
            }
            default: {
                View view = getInflater().inflate(R.layout.list_item_station, parent, false);
                holder = new StationViewHolder(view);
                break;
            }
        }

        return holder;
    }

    /**
     * Either coordinate may be null, which hides distances; every row is rebound to recompute
     * them.
     */
    public final void setOrigin(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        notifyDataSetChanged();
    }

    /**
     * Copies the given list, so later changes by the caller do not reach the adapter, then adds or
     * strips ads according to the ad-free flag. That step notifies while still in placeholder
     * mode, so the final notifyDataSetChanged after the mode switch is what makes the rows reflect
     * items.
     */
    public final void showStationSubset(List<? extends StationLike> stations) {
        Timber.v("setStationSubset " + stations);
        items = new ArrayList<>(stations);
        if (filterActive) {
            removeAdPlaceholders();
        } else {
            insertAdPlaceholders();
        }
        placeholderMode = false;
        notifyDataSetChanged();
    }

    /**
     * Same steps as showStationSubset without the log line: copy, add or strip ads, leave
     * placeholder mode, refresh.
     */
    public final void setStations(List<? extends StationLike> stations) {
        items = new ArrayList<>(stations);
        if (filterActive) {
            removeAdPlaceholders();
        } else {
            insertAdPlaceholders();
        }
        placeholderMode = false;
        notifyDataSetChanged();
    }
}
