/*
 * Restricts a text field to a price with at most two integer digits and three decimals, using the
 * decimal separator of the first configured locale. The key listener limits keys to digits, '.'
 * and that separator. DecimalSeparatorFilter turns '.' into the locale separator and drops input
 * that breaks the limits. getNumber parses the text with a NumberFormat set to the same digit
 * limits.
 */
package fr.sylelin.android.station.feedback.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public final class PriceEditText extends TextInputEditText {
    private final NumberFormat numberFormat;

    public PriceEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The same first locale supplies both the separator and the parser, so input and parsing
        // agree.
        final LocaleListCompat locales = ConfigurationCompat.getLocales(getResources().getConfiguration());
        final Locale locale = locales.get(0);
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        final NumberFormat format = NumberFormat.getInstance(locale);
        format.setMaximumIntegerDigits(2);
        format.setMaximumFractionDigits(3);
        format.setGroupingUsed(false);
        numberFormat = format;

        final char separator = symbols.getDecimalSeparator();
        final InputFilter[] filters = getFilters();
        // Appends the separator filter after any filters already set, keeping those in place.
        final InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
        newFilters[filters.length] = new DecimalSeparatorFilter(String.valueOf(separator));
        setFilters(newFilters);
        // Accepts '.' as well as the locale separator, so a '.' key still works where the
        // separator is another character.
        setKeyListener(new DigitsAcceptedKeyListener("0123456789." + separator));
    }

    /**
     * Returns null when the text is null or cannot be parsed, empty text included; otherwise
     * returns what NumberFormat.parse reads from the start of the text.
     */
    public final Number getNumber() {
        final Editable text = getText();
        Number number = null;
        if (text != null) {
            final String value = text.toString();
            try {
                number = numberFormat.parse(value);
            } catch (Throwable e) {
            }
        }
        return number;
    }

    private static final class DigitsAcceptedKeyListener extends DigitsKeyListener {
        private final char[] acceptedChars;

        public DigitsAcceptedKeyListener(final String accepted) {
            // No sign is allowed and a decimal point is allowed; the accepted characters
            // themselves come from getAcceptedChars.
            super(false, true);

            this.acceptedChars = new char[accepted.length()];
            accepted.getChars(0, accepted.length(), this.acceptedChars, 0);
        }

        @Override
        protected char[] getAcceptedChars() {
            return acceptedChars;
        }
    }

    private static final class DecimalSeparatorFilter implements InputFilter {
        private final String decimalSeparator;

        public DecimalSeparatorFilter(final String decimalSeparator) {
            this.decimalSeparator = decimalSeparator;
        }

        @Override
        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            if (source == null) {
                return null;
            }
            CharSequence sanitizedSource = source;
            // A typed '.' becomes the locale separator, so the field only ever holds that
            // separator.
            if (sanitizedSource.toString().equals(".") || sanitizedSource.toString().equals(decimalSeparator)) {
                sanitizedSource = decimalSeparator;
            }

            final boolean sourceIsSeparator = sanitizedSource.equals(decimalSeparator);
            // The result is checked as if source were appended at the end of dest.
            final String newText = dest + "" + sanitizedSource;
            final boolean destContainsSeparator = String.valueOf(dest).indexOf(decimalSeparator) > -1;

            // A second separator is dropped.
            if (sourceIsSeparator && destContainsSeparator) {
                return "";
            }

            final int newSeparatorPosition = newText.indexOf(decimalSeparator);
            // Counts the digits after the separator; with no separator the position is -1, so this
            // equals the whole length. For example "1.23" plus "4" gives 3 and passes, while
            // "1.234" plus "5" gives 4 and is rejected.
            final int decimalLength = (newText.length() - newSeparatorPosition - 1);
            if (decimalLength > 3) {
                return "";
            }
            // Without a separator, "12" plus "3" has length 3 and is rejected here, even though
            // its decimalLength of 3 passed the check above.
            if (newSeparatorPosition == -1 && newText.length() > 2) {
                // Do not allow more than 2 digits as integer part
                return "";
            }

            // Returning the separator replaces a typed '.' with it; null keeps the source as
            // typed.
            if (sourceIsSeparator) {
                return decimalSeparator;
            } else {
                return null;
            }
        }
    }
}
