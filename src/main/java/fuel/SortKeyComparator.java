/*
 * Orders stations by display name through Kotlin's compareValues, so a null station or a null name
 * sorts before any non-null name.
 */
package fuel;

import java.util.Comparator;

import app.station.Station;

import kotlin.comparisons.ComparisonsKt;

public final class SortKeyComparator implements Comparator<Station> {
    @Override
    public int compare(Station station1, Station station2) {
        return ComparisonsKt.compareValues(station1 != null ? station1.getDisplayName() : null, station2 != null ? station2.getDisplayName() : null);
    }
}
