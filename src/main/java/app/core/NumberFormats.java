/*
 * Builds new formatters for prices and price differences on every call: signed deltas with two or
 * three decimals, a plain three-decimal number and euro amounts with three or two decimals. Each
 * formatter uses the device's default locale for its symbols, and the fraction digits are pinned
 * by setting both the minimum and maximum to the same count.
 */
package app.core;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public final class NumberFormats {

    public static final NumberFormats instance = new NumberFormats();

    /**
     * The pattern has no '+' of its own, so the prefix is added explicitly; negatives keep the
     * default '-'. For example 1.5 gives "+1.500" and -2.1 gives "-2.100".
     */
    public static DecimalFormat signedThreeDecimals() {
        DecimalFormat format = new DecimalFormat("#.###");

        format.setPositivePrefix("+");

        format.setMinimumFractionDigits(3);
        format.setMaximumFractionDigits(3);
        return format;
    }

    /**
     * Grouping follows the locale, so in an English locale 1234.5 gives "1,234.500".
     */
    public static NumberFormat threeDecimals() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(3);
        format.setMaximumFractionDigits(3);
        Intrinsics.checkNotNullExpressionValue(format, "apply(...)");
        return format;
    }

    private NumberFormats() {
        super();
    }

    /**
     * The symbol and its position come from the locale, but the currency is forced to EUR whatever
     * the locale's own currency is. Three decimals are kept, one more than the euro's usual two.
     */
    public final NumberFormat euroCurrencyThreeDecimals() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("EUR"));
        format.setMinimumFractionDigits(3);
        format.setMaximumFractionDigits(3);
        Intrinsics.checkNotNullExpressionValue(format, "apply(...)");
        return format;
    }

    /**
     * Same as signedThreeDecimals with two digits: 1.5 gives "+1.50".
     */
    public final DecimalFormat signedTwoDecimals() {
        DecimalFormat format = new DecimalFormat("#.##");

        format.setPositivePrefix("+");

        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format;
    }

    public final NumberFormat euroCurrencyTwoDecimals() {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("EUR"));
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        Intrinsics.checkNotNullExpressionValue(format, "apply(...)");
        return format;
    }
}
