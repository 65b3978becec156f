package fr.sylelin.android.detail.view;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import app.station.Price;

// Orders prices by date, newest first
public final class RefuelDateComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // The arguments are swapped, second before first, which reverses the natural date order.
        return ComparisonsKt.compareValues(((Price) second).getDate(), ((Price) first).getDate());
    }
}
