/*
 * Turns chart x-axis positions into labels. Each axis value is truncated to an index into the
 * price history, and that price's effective date is printed as hour and minute when its date lies
 * less than one day before now, otherwise as month and day. Both patterns are chosen for the
 * default locale once, at construction.
 */
package app.pricehistory;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import app.station.Price;

import kotlin.collections.CollectionsKt;

final class DateAxisFormatter extends ValueFormatter {
	final List<Price> pricesHistory;
	private final String datePattern;
	private final String timePattern;
	private final SimpleDateFormat dateFormat;
	private final SimpleDateFormat timeFormat;

	DateAxisFormatter(List<Price> pricesHistory) {
		super();
		this . pricesHistory = pricesHistory;
		datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM-dd");
		timePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH:mm");
		dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
		timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
	}

	@Override
	public String getAxisLabel(float value, AxisBase axis) {
		Price price = CollectionsKt.getOrNull(pricesHistory, (int) value);
		String result = null;
		if (price != null)
		{
			boolean timeNotDate = (System.currentTimeMillis() - price.getDate().getTime() < TimeUnit.DAYS.toMillis(1));
			SimpleDateFormat format = timeNotDate ? timeFormat : dateFormat;
			result = format.format(price.getEffectiveDate());
		}
		// Positions outside the list give no price and so an empty label. With seven entries,
		// values such as -1 or 7 are examples.
		return result != null ? result : "";
	}
}
