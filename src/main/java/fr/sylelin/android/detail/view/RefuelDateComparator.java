/*
 * Passes the dates to compareValues in swapped order; because Kotlin puts nulls first, prices
 * without a date come last.
 */
package fr.sylelin.android.detail.view;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import app.station.Price;

// Orders prices by date, newest first
public final class RefuelDateComparator implements Comparator<Price> {
    @Override
    public final int compare(Price first, Price second) {
        return ComparisonsKt.compareValues(second.getDate(), first.getDate());
    }
}
