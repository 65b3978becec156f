/*
 * Feeds a RecyclerView from one entry list. That list holds a row per fuel price, ad slots, an
 * ad-removal suggestion and, for Germany, a source notice. setPrices replaces the list and a
 * separate price history, while clearPrices empties both and switches to a loading state that
 * shows five shadow placeholder rows. Each price row binds its value, its change against an
 * earlier price of the same fuel, its date, and a small line chart of that fuel's history, drawn
 * on a y scale shared by all rows. Taps on rows, buttons and notice dialogs go to the
 * PriceListener callback.
 */
package app.pricehistory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import fr.sylelin.android.R;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.core.NumberFormats;
import app.feedback.StationFeedback;
import logging.Logger;
import app.shadow.ShadowLoadingDrawable;
import app.station.AdEntry;
import app.station.AdRemovalSuggestEntry;
import app.station.FuelType;
import app.station.ListEntry;
import app.station.Price;
import app.station.SourceNoticeEntry;
import app.util.AnalyticsEvents;
import app.util.DateFormatting;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class PriceAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final PriceListener callback;
	private final Lazy<LayoutInflater> inflaterLazy;
	private final int adLayoutId;
	/**
	 * Rows in display order. getItemViewType derives each row's view type from the class of its
	 * entry.
	 */
	private final ArrayList<ListEntry> items;
	/**
	 * Prices of every fuel, in the order given to setPrices. Each row filters it by fuel id for
	 * its delta and chart, and updatePriceRange takes the shared chart scale from all of it.
	 */
	private final ArrayList<Price> pricesHistory;
	private final DecimalFormat deltaFormat;
	private final NumberFormat priceFormat;
	private String country;
	/**
	 * Y-axis limits shared by every row's chart and set by updatePriceRange. They stay at 0 and 2
	 * until a non-empty history arrives.
	 */
	private float minPrice;
	private float maxPrice;
	private boolean adsRemoved;
	/**
	 * Chooses what refreshAdSlots puts at index 1: the ad-removal suggestion when true, an ad
	 * otherwise. Changing it does not touch rows already inserted and does not refresh the list.
	 */
	private boolean adItemVisible;
	private Integer selectedId;
	/**
	 * While true, the adapter reports five rows and binds them as placeholders, whatever items
	 * holds.
	 */
	private boolean loading;

	/**
	 * The equality check keeps a repeated call from inserting a second set of ad slots, because
	 * refreshAdSlots adds entries without looking for existing ones.
	 */
	public final void setAdsRemoved(boolean adsRemoved) {
		if (this . adsRemoved == adsRemoved)
			return;
		this . adsRemoved = adsRemoved;
		if (adsRemoved)
			removeAdItems();
		else
			refreshAdSlots();
	}

	private void removeAdItems() { // remove ads at runtime
		// Drops both ad entries and the suggestion, keeping the remaining entries in their order.
		List<ListEntry> kept = new ArrayList<>();
		for (ListEntry entry : items) {
			if (entry instanceof AdEntry)
				continue;
			if (entry instanceof AdRemovalSuggestEntry)
				continue;
			kept.add(entry);
		}
		items.clear();
		items.addAll(kept);
		notifyDataSetChanged();
	}

	private void refreshAdSlots() { // set placeholder ads at runtime
		// Inserting at index 1 needs at least one entry. With [P1, P2, P3] the list becomes [P1,
		// slot, P2, P3, AdEntry]. An empty list gets no slots, only a refresh.
		if (!items.isEmpty()) {
			ListEntry adSlot = adItemVisible ? new AdRemovalSuggestEntry() : new AdEntry();
			items.add(1, adSlot);
			items.add(new AdEntry());
		}
		notifyDataSetChanged();
	}

	public final void setAdItemVisible(boolean visible) {
		adItemVisible = visible;
	}

	/**
	 * Empties both lists and turns on loading, so the list shows placeholders rather than old
	 * prices until setPrices runs.
	 */
	public final void clearPrices() {
		Logger.INSTANCE.info("clearPrices");
		loading = true;
		items.clear();
		pricesHistory.clear();
		notifyDataSetChanged();
	}

	public final void setPrices(List<? extends ListEntry> prices,
	                            List<Price> pricesHistory,
	                            String country) {
		Logger.INSTANCE.info("prices");
		this . country = country;
		items.clear();
		items.addAll(prices);
		if (Objects.equals(country, Locale.GERMANY.getCountry()))
			items.add(new SourceNoticeEntry());
		this . pricesHistory.clear();
		this . pricesHistory.addAll(pricesHistory);
		if (!adsRemoved)
			refreshAdSlots(); // add placeholders
		loading = false;
		// The range comes from the whole history across all fuels, so every row's chart uses the
		// same y scale.
		updatePriceRange(pricesHistory);
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// AdHolder and SourceHolder rows are complete once created, so only the suggestion and
		// price holders are bound here.
		if (viewHolder instanceof AdSuggestHolder) {
			bindAdSuggest((AdSuggestHolder) viewHolder);
		} else if (viewHolder instanceof PriceHolder) {
			bindItem((PriceHolder) viewHolder, position);
		}
	}

	@Override
	public int getItemCount() {
		// Five placeholder rows while loading. Since items is empty then, getItemViewType returns
		// 3 for each, and they are created as PriceHolders.
		return loading ? 5 : items.size();
	}

	@Override
	public long getItemId(int position) {
		// A row's id is its position, so an entry inserted before a row also changes that row's
		// id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// getOrNull makes positions past the end, as during loading, fall through to 3, the price
		// row type. 0 is an ad, 1 the suggestion and 2 the source notice.
		return CollectionsKt.getOrNull(items, position) instanceof AdEntry ? 0
				: CollectionsKt.getOrNull(items, position) instanceof AdRemovalSuggestEntry ? 1
				: CollectionsKt.getOrNull(items, position) instanceof SourceNoticeEntry ? 2 : 3;
	}

	private void bindItem(PriceHolder priceHolder, int position) {
		if (loading)
			bindLoadingPrice(priceHolder, position);
		else
			bindPrice(priceHolder, position);
	}

	private void bindAdSuggest(AdSuggestHolder adSuggestHolder) {
		// setOnClickListener replaces any earlier listener, so a recycled holder keeps only one.
		adSuggestHolder.getPrimaryButton().setOnClickListener(
				view -> {
					callback.onAdSuggest();
				}
		);
	}

	private int resolvePrimaryColor(Context ctx) {
		return resolveThemeColor(ctx, android.R.attr.colorPrimary);
	}

	private int resolveSecondaryColor(Context ctx) {
		// The platform colorSecondary attribute is used from API 25 (N_MR1) onward. Older devices
		// read the app's own color resource instead.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
				? resolveThemeColor(ctx, android.R.attr.colorSecondary)
				: ContextCompat.getColor(ctx, R.color.colorSecondary);
	}

	private int resolveThemeColor(Context ctx, int attribute) {
		TypedValue colorAttr = new TypedValue();
		// Returns a fixed fallback color when the theme lacks the attribute. Otherwise the color
		// is read through the attribute's resource id.
		return ctx.getTheme().resolveAttribute(attribute, colorAttr, true)
				? ContextCompat.getColor(ctx, colorAttr.resourceId)
				: 0xFFFF00FF;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder;
		// Mirrors getItemViewType, so any type other than 0, 1 or 2 becomes a price row.
		switch (viewType) {
			case 0: {
				View view = getInflater().inflate(adLayoutId, viewGroup, false);
				holder = new AdHolder(view);
				break;
			}
			case 2: {
				View view = getInflater().inflate(R.layout.list_item_source_de, viewGroup, false);
				holder = new SourceHolder(view);
				break;
			}
			case 1: {
				View view = getInflater().inflate(R.layout.list_item_ad_removal_suggest, viewGroup, false);
				holder = new AdSuggestHolder(view);
				break;
			}
			default: {
				View view = getInflater().inflate(R.layout.list_item_price, viewGroup, false);
				holder = new PriceHolder(view);
			}
		}
		return holder;
	}

	public final void setSelectedId(Integer dbId) {
		selectedId = dbId;
	}

	/**
	 * An empty input keeps the previous range, which is the last scale or the initial 0 to 2.
	 */
	private void updatePriceRange(List<Price> prices) {
		if (prices.isEmpty())
			return;
		// lowest value, the first one wins on ties
		Iterator<Price> lowIterator = prices.iterator();
		Price lowest = lowIterator.next();
		double lowestValue = lowest.getEffectiveValue();
		while (lowIterator.hasNext()) {
			Price candidate = lowIterator.next();
			double candidateValue = candidate.getEffectiveValue();
			if (Double.compare(lowestValue, candidateValue) > 0) {
				lowest = candidate;
				lowestValue = candidateValue;
			}
		}
		minPrice = (float) lowest.getEffectiveValue();
		// highest value, the first one wins on ties
		Iterator<Price> highIterator = prices.iterator();
		Price highest = highIterator.next();
		double highestValue = highest.getEffectiveValue();
		while (highIterator.hasNext()) {
			Price candidate = highIterator.next();
			double candidateValue = candidate.getEffectiveValue();
			if (Double.compare(highestValue, candidateValue) < 0) {
				highest = candidate;
				highestValue = candidateValue;
			}
		}
		maxPrice = (float) highest.getEffectiveValue();
		// Rounds outward to two decimals, then pads by 0.1 to keep lines off the chart edges. A
		// low of 1.784 becomes 1.78 - 0.1 = 1.68, and a high of 1.899 becomes 1.90 + 0.1 = 2.00.
		minPrice = (float) Math.floor(minPrice * 100.0) / 100f - 0.1f;
		maxPrice = (float) Math.ceil(maxPrice * 100.0) / 100f + 0.1f;
	}

	/**
	 * Returns null when either side is missing, and bindPrice then hides the delta view. For
	 * example, 1.799 and 1.829 give -0.030.
	 */
	private Double calculateDelta(Double newValue, Double oldValue) {
		if (newValue != null && oldValue != null)
			return newValue - oldValue;
		return null;
	}

	/**
	 * Clears both the text and the compound icons, since a recycled row may still show a delta
	 * arrow or the stale-price icon.
	 */
	private void resetTextView(TextView tv) {
		tv . setText("");
		tv . setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
	}

	/**
	 * Strips every value, icon, chart data, axis formatter and click listener a recycled holder
	 * may carry. Placeholder rows then show nothing from earlier prices, and taps on them do
	 * nothing.
	 */
	private void bindLoadingPrice(PriceHolder priceHolder, int position) {
		Logger.INSTANCE.debug("bindLoadingPrice " + hashCode() + " pricesHistory=" + pricesHistory.size() + " " + pricesHistory.hashCode());
		ShadowLoadingDrawable.Companion.applyShadows(priceHolder, getItemCount(), position);
		resetTextView(priceHolder.getFuelNameView());
		resetTextView(priceHolder.getPriceValueView());
		resetTextView(priceHolder.getDateView());
		resetTextView(priceHolder.getPriceDeltaView());
		LineChart chart = priceHolder.getPriceChart();
		chart.clear();
		if (!chart.isEmpty())
			chart.clearValues();
		chart . getXAxis() . setValueFormatter(null);
		priceHolder.itemView.setOnClickListener(null);
		priceHolder.getConfirmButton().setOnClickListener(null);
		priceHolder.getRefuelButton().setOnClickListener(null);
		priceHolder.getDateView().setOnClickListener(null);

		priceHolder.getShortageNoticeView().setVisibility(View.GONE);
	}

	private void bindPrice(PriceHolder priceHolder, int position) {
		// Shadows from an earlier placeholder bind are removed before the early return below, so a
		// reused holder does not keep them.
		ShadowLoadingDrawable.Companion.removeShadows(priceHolder);
		ListEntry item = items.get(position);
		// Type 3 also covers entries that are not prices, and those rows are left unbound.
		Price price = item instanceof Price ? (Price) item : null;
		if (price == null)
			return;

		FuelType fuel = FuelType.Companion.fromId(price.getFuelId());
		// sameFuel keeps the pricesHistory order for this row's fuel. With [A, B, C], the chart
		// gets the reversed [C, B, A] and the delta compares against B, the second entry.
		Collection<Price> sameFuel = new ArrayList<>();
		for (Price candidate : pricesHistory) {
			if (candidate.getFuelId() == fuel.getFuelId())
				sameFuel.add(candidate);
		}
		List<Price> history = CollectionsKt.reversed(sameFuel);
		Price previous = CollectionsKt.firstOrNull(CollectionsKt.drop(sameFuel, 1));
		Logger.INSTANCE.debug("bindLoadedPrice " + hashCode() + " pricesHistory=" + pricesHistory.size() + " " + pricesHistory.hashCode() + " history=" + history.size() + " " + history.hashCode());

		priceHolder.getFuelNameView().setText(fuel.getNameRes());
		// A patched value and date take precedence over the effective ones for display and delta.
		// The delta's baseline stays the previous entry's effective value.
		Double patchedValue = price.getPatchedValue();
		double value = patchedValue != null
				? patchedValue.doubleValue()
				: price.getEffectiveValue();
		Date patchedDate = price.getPatchedDate();
		Date date = (patchedDate != null) ? patchedDate : price.getEffectiveDate();
		Double priceDelta = calculateDelta(value, (previous != null ? Double.valueOf(previous.getEffectiveValue()) : null));

		// The patch notice follows only the patched value, not the patched date.
		priceHolder.getPriceNoticeView().setVisibility(
				price.getPatchedValue() != null ? View.VISIBLE : View.GONE
		);
		priceHolder.getShortageNoticeView().setVisibility(
				price.hasShortage() ? View.VISIBLE : View.GONE
		);
		// The listener is set even while the notice is hidden. Building the message requires a
		// shortage date, because requireNonNull throws when it is null.
		priceHolder.getShortageNoticeView().setOnClickListener(
				view -> {
					AnalyticsEvents.INSTANCE.logShortageNoticeOpen(
							priceHolder.getDateView().getContext()
					);
					( new MaterialAlertDialogBuilder(priceHolder.getDateView().getContext())
							. setTitle(R.string.shortage_notice_title)
							. setMessage(priceHolder.getDateView().getContext().getString(
									R.string.shortage_notice_message,
									priceHolder.getDateView().getContext().
											getString(fuel.getNameRes()),
									DateFormatting.formatDate(Objects.requireNonNull(
													price.getShortageDate()),
											priceHolder.getDateView().getContext(),
											false
									)
							))
							. setPositiveButton(android.R.string.ok, null)
							.setNeutralButton(R.string.menu_feedback, (dialog, which) -> {
								// The dialog's neutral button reports a shortage through the
								// callback.
								callback.onReport(StationFeedback.FeedbackType.SHORTAGE);
							})
					).show();
				}
		);
		priceHolder.getPriceValueView().setText(priceFormat.format(value));
		// The source icon shows only for German data without a patched date.
		boolean showSource = Objects.equals(country, Locale.GERMANY.getCountry()) && price.getPatchedDate() == null;
		priceHolder.getProviderIcon().setVisibility(showSource ? View.VISIBLE : View.GONE);
		// Shows relative text at minute resolution, such as "5 minutes ago", with abbreviated
		// months when a date is shown.
		priceHolder.getDateView().setText(
				DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
		);
		// Stale prices get an info icon and a tappable explanation. The else branch clears both
		// because holders are reused between rows.
		if (price.isStale()) {
			priceHolder.getDateView().setCompoundDrawablesRelativeWithIntrinsicBounds(
					0, 0, R.drawable.ic_info_16, 0
			);
			priceHolder.getDateView().setOnClickListener(
					view -> {
						AnalyticsEvents.INSTANCE.logOldPriceNoticeOpen(
								priceHolder.getDateView().getContext()
						);
						( new MaterialAlertDialogBuilder(priceHolder.getDateView().getContext())
								. setTitle(R.string.price_date_notice_title)
								. setMessage(R.string.price_date_notice_message)
								. setPositiveButton(android.R.string.ok, null)
								.setNeutralButton(R.string.menu_feedback, (dialog, which) -> {
									callback.onReport(StationFeedback.FeedbackType.WRONG_PRICES);
								})
						).show();
					}
			);
		} else {
			priceHolder.getDateView().setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			priceHolder.getDateView().setOnClickListener(null);
		}

		if (priceDelta != null) {
			priceHolder.getPriceDeltaView().setText(deltaFormat.format(priceDelta.doubleValue()));
			// The icon follows the sign: exactly 0 is flat, above 0 is up and below 0 is down.
			// 1.799 - 1.829 = -0.030 shows the down arrow.
			int drawableRes = priceDelta.doubleValue() == 0.0d ? R.drawable.ic_price_flat
					: priceDelta.doubleValue() > 0.0d ? R.drawable.ic_price_up : R.drawable.ic_price_down;
			priceHolder.getPriceDeltaView().setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableRes, 0);
			priceHolder.getPriceDeltaView().setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the row's layout the same with or without a delta.
			priceHolder.getPriceDeltaView().setVisibility(View.INVISIBLE);
		}
		// Each listener captures this row's price, and rebinding a holder replaces all of them
		// with the new price.
		priceHolder.getConfirmButton().setOnClickListener(
				view -> {
					callback.onConfirm(price);
				}
		);
		priceHolder.getRefuelButton().setOnClickListener(
				view -> {
					callback.onRefuel(price);
				}
		);
		priceHolder.itemView.setOnClickListener(
				view -> {
					callback.onRevision(price);
				}
		);
		updateChart(history, priceHolder);
	}

	/**
	 * Plots each price at x = its list index and marks the last point with a circle. The axis
	 * formatter receives the same list, so each x value maps back to that price's date.
	 */
	private void updateChart(List<Price> pricesHistory, PriceHolder holder) {
		List<Entry> values = new ArrayList(); // prices
		int index = 0;
		for (Price item : pricesHistory) {
			// Guards against the int counter wrapping below zero, as a Kotlin indexed loop does.
			if (index < 0)
				CollectionsKt.throwIndexOverflow();
			float price = (float) item.getEffectiveValue();
			values.add(new Entry(index, price));
			index++;
		}
		Price lastPrice = CollectionsKt.lastOrNull(pricesHistory);
		// lastPrice is null only for an empty list, and then values is empty too, so the null set
		// never reaches LineDataSet below.
		List previousPriceSet = (lastPrice != null) ?
				CollectionsKt.listOf(new Entry(pricesHistory.size() - 1, (float) lastPrice.getEffectiveValue())) :
				null;
		if (!values.isEmpty()) {
			Context context = holder.getPriceChart().getContext();
			int primaryColor = resolvePrimaryColor(context);
			int secondaryColor = resolveSecondaryColor(context);
			LineDataSet lineDataSet = new LineDataSet(values, ""); // label
			lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
			lineDataSet.setLineWidth(2.0f);
			lineDataSet.setColor(primaryColor);
			// The fill fades from the line color at the top to transparent at the bottom.
			int[] fillColor = {primaryColor, Color.TRANSPARENT};
			GradientDrawable fillDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, fillColor);
			lineDataSet.setFillDrawable(fillDrawable);
			lineDataSet.setDrawFilled(true);
			lineDataSet.setDrawCircles(false);
			// A one-point set holding the last entry, drawn as a circle in the primary color with
			// a secondary-color hole.
			LineDataSet previousPriceDataSet = new LineDataSet(previousPriceSet, "");
			previousPriceDataSet.setCircleColors(CollectionsKt.listOf(primaryColor));
			previousPriceDataSet.setCircleHoleColor(secondaryColor);
			previousPriceDataSet.setDrawCircles(true);
			ILineDataSet[] dataSets = { lineDataSet, previousPriceDataSet };
			LineData lineData = new LineData(dataSets);
			lineData.setDrawValues(false);
			LineChart chartView = holder.getPriceChart();
			// Clearing before setData drops whatever data a recycled holder still carries.
			chartView.clear();
			if (!chartView.isEmpty())
				chartView.clearValues();
			YAxis leftAxis = chartView.getAxisLeft();
			// Both axes get the shared range, so all rows plot on one scale, though only the right
			// axis shows labels.
			leftAxis.setAxisMinimum(minPrice);
			leftAxis.setAxisMaximum(maxPrice);
			YAxis rightAxis = chartView.getAxisRight();
			rightAxis.setAxisMinimum(minPrice);
			rightAxis.setAxisMaximum(maxPrice);
			chartView.setData(lineData);
			chartView.getXAxis().setValueFormatter(new DateAxisFormatter(pricesHistory));
			chartView.invalidate();
			holder.getPriceChart().setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the chart's space in the row when this fuel has no history.
			holder.getPriceChart().setVisibility(View.INVISIBLE);
		}
	}

	public PriceAdapter(Context context,
	                    PriceListener callback,
	                    int adLayoutId) {
		super();
		this . callback = callback;
		this . adLayoutId = adLayoutId;
		// The inflater is created from the given context on the first onCreateViewHolder call.
		inflaterLazy = LazyKt.lazy(new LayoutInflaterProvider(context));

		items = new ArrayList<ListEntry>();
		pricesHistory = new ArrayList<Price>();
		// Starts with the 0 to 2 range and in the loading state, so the list first shows five
		// placeholder rows.
		minPrice = 0.0f;
		maxPrice = 2.0f;
		loading = true;
		NumberFormats formats = NumberFormats.instance;
		priceFormat = formats.threeDecimals();
		deltaFormat = formats.signedThreeDecimals();
		// Stable ids let RecyclerView match rows by getItemId, which returns the position.
		setHasStableIds(true);
	}

	private final int resolveStrokeColor(Context ctx) {
		return ContextCompat.getColor(ctx, R.color.stroke);
	}

	private final int resolveTextColor(Context ctx) {
		return resolveThemeColor(ctx, android.R.attr.textColorPrimary);
	}

	private final LayoutInflater getInflater() {
		return this.inflaterLazy.getValue();
	}

	/**
	 * Receives user actions: onRevision on a row tap, onConfirm and onRefuel on the buttons, and
	 * onAdSuggest from the suggestion row. It also receives onReport from the feedback buttons in
	 * the notice dialogs.
	 */
	public interface PriceListener {
		void onRevision(Price price);
		void onAdSuggest();
		void onRefuel(Price price);
		void onConfirm(Price price);
		void onReport(StationFeedback.FeedbackType feedbackType);
	}

	public final class AdSuggestHolder extends RecyclerView.ViewHolder {
		private Button primaryButton;
		private Button secondaryButton;

		public AdSuggestHolder(View view) {
			super(view);
			this.primaryButton = view.findViewById(android.R.id.button1);
			this.secondaryButton = view.findViewById(android.R.id.button2);
			// Only the primary button is wired in bindAdSuggest: it shows the subscriptions, so it says so.
			secondaryButton.setVisibility(View.GONE);
			primaryButton.setText(R.string.map_ad_removal_buy);
		}

		public final Button getPrimaryButton() {
			return this.primaryButton;
		}
	}

	public final class AdHolder extends RecyclerView.ViewHolder {
		public AdHolder(View view) {
			super(view);
			// The ad is requested and loaded once per created holder, not on each bind, so a
			// recycled ad row keeps its ad.
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = ViewCompat.requireViewById(view, R.id.ad_view);
			adView.loadAd(adRequest);
		}
	}

	public final class SourceHolder extends RecyclerView.ViewHolder {
		public SourceHolder(View view) {
			super(view);
		}
	}

	/**
	 * Holds a price row's views and configures its chart once at creation. The chart gets no
	 * touch, legend or description, a hidden left axis, and condensed-font labels on the right and
	 * bottom axes.
	 */
	public final class PriceHolder extends RecyclerView.ViewHolder {
		private TextView fuelNameView;
		private TextView priceValueView;
		private TextView priceDeltaView;
		private ImageView providerIcon;
		private TextView dateView;
		private LineChart priceChart;
		private View priceNoticeView;
		private View shortageNoticeView;
		private View confirmButton;
		private View refuelButton;

		public PriceHolder(View view) {
			super(view);
			this . fuelNameView = view.findViewById(R.id.fuel_name);
			this . priceValueView = view.findViewById(R.id.price_value);
			this . priceDeltaView = view.findViewById(R.id.price_delta);
			this . providerIcon = view.findViewById(R.id.price_provider);
			this . dateView = view.findViewById(R.id.price_date);
			this . priceChart = view.findViewById(R.id.price_chart);
			this . priceNoticeView = view.findViewById(R.id.price_patch_notice);
			this . shortageNoticeView = view.findViewById(R.id.shortage_patch_notice);
			this . confirmButton = view.findViewById(R.id.price_confirm);
			this . refuelButton = view.findViewById(R.id.price_refuel);
			LineChart lineChart = this . priceChart;
			lineChart.setNoDataText("");
			lineChart.setPinchZoom(false);
			lineChart.setTouchEnabled(false);
			lineChart.setDrawGridBackground(false);
			lineChart.setDoubleTapToZoomEnabled(false);
			lineChart.setClickable(false);
			lineChart.getLegend().setEnabled(false);
			lineChart.getDescription().setEnabled(false);
			Context context = lineChart.getContext();
			int strokeColor = PriceAdapter.this.resolveStrokeColor(context);
			YAxis leftAxis = lineChart.getAxisLeft();
			leftAxis.setEnabled(false);
			// Steps of 0.01 match the two-decimal rounding of the range in updatePriceRange.
			leftAxis.setGranularity(0.01f);
			leftAxis.setGridColor(strokeColor);
			leftAxis.setZeroLineColor(strokeColor);
			leftAxis.setAxisLineColor(strokeColor);
			Typeface typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
			YAxis rightAxis = lineChart.getAxisRight();
			rightAxis.setTypeface(typeface);
			rightAxis.setTextColor(PriceAdapter.this.resolveTextColor(context));
			rightAxis.setGranularity(0.01f);
			rightAxis.setGridColor(strokeColor);
			rightAxis.setZeroLineColor(strokeColor);
			rightAxis.setAxisLineColor(strokeColor);
			XAxis xAxis = lineChart.getXAxis();
			xAxis.setTypeface(typeface);
			xAxis.setTextColor(PriceAdapter.this.resolveTextColor(context));
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setGridColor(strokeColor);
			xAxis.setAxisLineColor(strokeColor);
		}
		public final LineChart getPriceChart() {
			return this.priceChart;
		}
		public final TextView getDateView() {
			return this.dateView;
		}
		public final TextView getFuelNameView() {
			return this.fuelNameView;
		}
		public final TextView getPriceValueView() {
			return this.priceValueView;
		}
		public final View getConfirmButton() {
			return this.confirmButton;
		}
		public final TextView getPriceDeltaView() {
			return this.priceDeltaView;
		}
		public final View getPriceNoticeView() {
			return this.priceNoticeView;
		}
		public final ImageView getProviderIcon() {
			return this.providerIcon;
		}
		public final View getRefuelButton() {
			return this.refuelButton;
		}
		public final View getShortageNoticeView() {
			return this.shortageNoticeView;
		}
	}
}
