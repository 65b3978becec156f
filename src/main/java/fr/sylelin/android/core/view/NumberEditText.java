/*
 * Turns an editable text field into one that accepts only decimal numbers in the user's locale and
 * converts between its text and a Number. The constructor builds a NumberFormat from the first
 * configured locale and two styled attributes. It passes that format's digit limits and the
 * locale's decimal separator to an input filter that rejects edits breaking them, while a key
 * listener narrows keys to digits and separators. getNumber and setNumber both go through that one
 * NumberFormat, and a text watcher keeps the flag that hasInput reports.
 */
package fr.sylelin.android.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.core.os.ConfigurationCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import timber.log.Timber;

import fr.sylelin.android.R;

public final class NumberEditText extends TextInputEditText {

    private final NumberFormat numberFormat;

    /**
     * True once non-blank text appears while the field has focus, and false again after the text
     * turns blank.
     */
    public final boolean hasInput() {
        return textWatcher.getHasInput();
    }

    private final InputWatcher textWatcher = new InputWatcher();

    public NumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberEditText, 0, 0);

        // The first locale of the resource configuration decides both the separator and the
        // parsing; the default locale is used only when that lookup gives null.
        Locale locale = ConfigurationCompat
                .getLocales(typedArray.getResources().getConfiguration())
                .get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        DecimalFormatSymbols separators = new DecimalFormatSymbols(locale);
        numberFormat = NumberFormat.getInstance(locale);
        // The maximum integer digits default to 2 and the maximum fraction digits to 3. With the
        // defaults, "12.345" fits and "123" does not.
        numberFormat.setMaximumIntegerDigits(typedArray.getInt(R.styleable.NumberEditText_maxIntegerDigits, 2));
        numberFormat.setMaximumFractionDigits(typedArray.getInt(R.styleable.NumberEditText_maxFractionDigits, 3));
        typedArray.recycle();
        // Grouping is off, so formatted text has no grouping separators between digits.
        numberFormat.setGroupingUsed(false);

        char decimalSeparator = separators.getDecimalSeparator();

        InputFilter[] inputFilters = getFilters();
        // The decimal filter is appended after the filters already set, so those keep running
        // before it.
        setFilters(
                ArraysKt.plus(
                        inputFilters,
                        new DecimalInputFilter(
                                String.valueOf(decimalSeparator),
                                numberFormat.getMaximumIntegerDigits(),
                                numberFormat.getMaximumFractionDigits())));
        // Keys allowed are the ten digits, '.', and the locale separator, so a locale using ','
        // also gets ','.
        setKeyListener(new DecimalKeyListener(new StringBuilder("0123456789.").append(decimalSeparator).toString()));
        addTextChangedListener(textWatcher);
    }

    public final Number getNumber() {
        Number num;
        String text;
        Editable editable = getText();
        if (editable == null || (text = editable.toString()) == null) {
            num = null;
        } else {
            try {
                // Parsing uses the same locale as the filter; empty text makes parse throw, which
                // is caught, logged and turned into null.
                num = numberFormat.parse(text);
            } catch (Throwable error) {
                Timber.e(error);
                num = null;
            }
        }
        return num;
    }

    public final void setNumber(Number num) {
        // Formatting rounds to the maximum fraction digits, so with the defaults 1.23456 becomes
        // "1.235" in an English locale.
        setText(numberFormat.format(num));
    }

    private final class InputWatcher implements TextWatcher {
        private boolean hasInput;

        public final boolean getHasInput() {
            return this.hasInput;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Ignore
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // Ignore
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Only a focused edit can set the flag; without focus a blank text clears it and other
            // text leaves it unchanged.
            if (hasFocus()) {
                hasInput = !(text == null || StringsKt.isBlank(text));
            } else if (text == null || StringsKt.isBlank(text)) {
                hasInput = false;
            }
        }
    }

    private static final class DecimalInputFilter implements InputFilter {
        private final String decimalSeparator;
        private final int maxIntegerDigits;
        private final int maxFractionDigits;

        public DecimalInputFilter(String decimalSeparator, int maxIntegerDigits, int maxFractionDigits) {
            this.decimalSeparator = decimalSeparator;
            this.maxIntegerDigits = maxIntegerDigits;
            this.maxFractionDigits = maxFractionDigits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null keeps the source as is, so a null source passes through.
            if (source == null) {
                return null;
            }
            // Any typed separator is replaced by the locale's one
            if (".".equals(source.toString())
                    || ",".equals(source.toString())
                    || decimalSeparator.equals(source.toString())) {
                source = decimalSeparator;
            }
            boolean isSeparator = source.equals(decimalSeparator);
            // The existing text without the range being replaced, and the text the edit would give.
            String kept = new StringBuilder(String.valueOf(dest)).delete(dstart, dend).toString();
            String input = new StringBuilder(kept).insert(dstart, source.subSequence(start, end)).toString();
            // Looks for a separator in the existing text that the edit keeps.
            boolean alreadyHasSeparator = StringsKt.indexOf(kept, decimalSeparator, 0, false) > -1;
            // Returning an empty string drops the edit; a second separator is refused only if the
            // kept text already has one, so replacing a selection that holds the separator is
            // allowed.
            if (isSeparator && alreadyHasSeparator) {
                return "";
            }
            int inputSeparatedAt = StringsKt.indexOf(input, decimalSeparator, 0, false);
            if (inputSeparatedAt > -1) {
                // Digits after the separator in the result: "1.2345" has it at index 1, so 6 - 1 -
                // 1 = 4, over the default 3, and the edit is dropped.
                int decimalCount = (input.length() - inputSeparatedAt) - 1;
                if (decimalCount > this.maxFractionDigits) {
                    return "";
                }
            }
            int integerCount = input.length();
            // Without a separator the whole result is the integer part: typing "3" after "12"
            // gives length 3, over the default 2.
            if (inputSeparatedAt == -1 && integerCount > this.maxIntegerDigits) {
                return "";
            }
            // A separator edit returns the locale separator, so a typed '.' or ',' is stored as
            // that character.
            return isSeparator ? decimalSeparator : null;
        }
    }

    private static final class DecimalKeyListener extends DigitsKeyListener {
        private final char[] acceptedChars;

        @Override
        protected char[] getAcceptedChars() {
            return this.acceptedChars;
        }

        public DecimalKeyListener(String accepted) {
            // Sign input is off and decimal input on, while the accepted characters are the ones
            // copied below and returned by getAcceptedChars.
            super(false, true);
            this.acceptedChars = new char[accepted.length()];
            accepted.getChars(0, accepted.length(), this.acceptedChars, 0);
        }
    }
}
