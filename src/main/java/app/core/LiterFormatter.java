/*
 * A singleton that builds a number format for litre amounts, with two decimals and a " L" suffix:
 * 3.5 prints as "3.50 L".
 */
package app.core;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class LiterFormatter {
    public static final LiterFormatter instance = new LiterFormatter();

    private LiterFormatter() {
    }

    public final NumberFormat getFormat() {
        // "#" sets no minimum integer digits, so 0.5 prints as ".50 L".
        NumberFormat format = new DecimalFormat("#.## L");
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format;
    }
}
