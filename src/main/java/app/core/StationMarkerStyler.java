/*
 * Sets the map-marker look of every station in a list for one fuel, changing each station in
 * place. It first computes price stats over all prices for that fuel, then, for each station,
 * takes the first price for the fuel, records whether the station has a price, matches the service
 * filters and passes the shortage filter, and builds a MapMarker. The text color, marker color,
 * size, icon and priority are picked by parallel rule chains that share one order. A station
 * counts as "ready" only when all three flags hold; otherwise it gets the "none" resources and
 * priority 0.
 */
package app.core;

import fr.sylelin.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.filters.StationFilters;
import app.station.MapMarker;
import app.station.Price;
import app.station.Station;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class StationMarkerStyler {

    /**
     * Used by the static updateStations overload and the only instance, since the constructor is
     * private.
     */
    public static final StationMarkerStyler instance = new StationMarkerStyler();


    /**
     * Uses the same steps as a station-colorizing pass: stations with non-null prices, their
     * prices for the fuel, then max, min and mean of the effective values. For 1.80, 1.90 and 2.00
     * it returns highest=2.00, lowest=1.80 and average=1.90.
     */
    private final PriceStats computeStats(final List<Station> stations, final int fuelId) {
        if(!stations.isEmpty()) {
            Collection<Station> withPrices = new ArrayList<>();
            for(Station station: stations) {
                if(station.getPrices() != null) {
                    withPrices.add(station);
                }
            }

            Collection<List<Price>> pricesPerStation = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(withPrices, 10));
            for(Station station: withPrices) {
                List<Price> prices = station.getPrices();
                Intrinsics.checkNotNull(prices);
                List<Price> fuelPrices = new ArrayList<>();
                for(Price price: prices) {
                    if(price.getFuelId() == fuelId) {
                        fuelPrices.add(price);
                    }
                }
                pricesPerStation.add(fuelPrices);
            }

            Iterable<Price> allPrices = CollectionsKt.flatten(pricesPerStation);

            Iterator<Price> maxIterator = allPrices.iterator();
            Price highest = null;
            if(maxIterator.hasNext()) {
                highest = maxIterator.next();
                if(maxIterator.hasNext()) {
                    double maxValue = highest.getEffectiveValue();
                    do {
                        Price candidate = maxIterator.next();
                        double value = candidate.getEffectiveValue();
                        if(Double.compare(maxValue, value) < 0) {
                            highest = candidate;
                            maxValue = value;
                        }
                    } while(maxIterator.hasNext());
                }
            }

            // If any price matches, both the maximum and the minimum are found, so this and the
            // check below both pass together.
            if(highest != null) {
                double highestPrice = highest.getEffectiveValue();

                Iterator<Price> minIterator = allPrices.iterator();
                Price lowest = null;
                if(minIterator.hasNext()) {
                    lowest = minIterator.next();
                    if(minIterator.hasNext()) {
                        double minValue = lowest.getEffectiveValue();
                        do {
                            Price candidate = minIterator.next();
                            double value = candidate.getEffectiveValue();
                            if(Double.compare(minValue, value) > 0) {
                                lowest = candidate;
                                minValue = value;
                            }
                        } while(minIterator.hasNext());
                    }
                }

                if(lowest != null) {
                    double lowestPrice = lowest.getEffectiveValue();
                    Collection<Double> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allPrices, 10));
                    for(Price price: allPrices) {
                        values.add(price.getEffectiveValue());
                    }
                    double averagePrice = CollectionsKt.averageOfDouble(values);
                    return new PriceStats(highestPrice, lowestPrice, averagePrice);
                }
            }
        }

        // Reached only when the list is empty or no station has a price for the fuel. Then every
        // station's price in updateStations is null, so nothing is compared against these zeros.
        return new PriceStats(0.0, 0.0, 0.0);
    }

    // Without filters given (the bookmarks and widget lists): the default, empty filters.
    public static void updateStations(final List<Station> stations, final int fuelId) {
        instance.updateStations(stations, fuelId, new StationFilters());
    }

    private StationMarkerStyler() {
        super();
    }

    /**
     * Rules are checked in order: no price or not ready, very stale, shortage, equal to the
     * lowest, equal to the highest, above the average, and otherwise low. With lowest 1.80,
     * highest 2.00 and average 1.90, a price of 1.80 gives priceLowestAlt, 1.95 gives priceHighAlt
     * and 1.90 gives priceLowAlt. When all prices are equal, the lowest test wins.
     */
    private final int priceColor(final Price price, final PriceStats stats, final boolean isReady) {
        return price == null || !isReady ? R.color.priceNone : price.isVeryStale() ? R.color.priceOutdated : price.hasShortage() ? R.color.priceShortage : price.getEffectiveValue() == stats.getLowestPrice() ? R.color.priceLowestAlt : price.getEffectiveValue() == stats.getHighestPrice() ? R.color.priceHighestAlt : price.getEffectiveValue() > stats.getAveragePrice() ? R.color.priceHighAlt : R.color.priceLowAlt;
    }

    /**
     * Follows the same order and tests as priceColor but returns the non-Alt color ids; the two
     * chains need to stay in step so that text and marker agree.
     */
    private final int priceTextColor(final Price price, final PriceStats stats, final boolean isReady) {
        return price == null || !isReady ? R.color.priceNone : price.isVeryStale() ? R.color.priceOutdated : price.hasShortage() ? R.color.priceShortage : price.getEffectiveValue() == stats.getLowestPrice() ? R.color.priceLowest : price.getEffectiveValue() == stats.getHighestPrice() ? R.color.priceHighest : price.getEffectiveValue() > stats.getAveragePrice() ? R.color.priceHigh : R.color.priceLow;
    }

    /**
     * The same chain again, choosing a dimension resource, so marker size follows the same
     * category as the colors.
     */
    private final int markerSize(final Price price, final PriceStats stats, final boolean isReady) {
        return price == null || !isReady ? R.dimen.markerNone : price.isVeryStale() ? R.dimen.markerOutdated : price.hasShortage() ? R.dimen.markerShortage : price.getEffectiveValue() == stats.getLowestPrice() ? R.dimen.markerLowest : price.getEffectiveValue() == stats.getHighestPrice() ? R.dimen.markerHighest : price.getEffectiveValue() > stats.getAveragePrice() ? R.dimen.markerHigh : R.dimen.markerLow;
    }

    /**
     * Only a ready, non-stale, shortage-free price equal to the lowest gets an icon; 0 means no
     * drawable.
     */
    private final int markerIcon(final Price price, final PriceStats stats, final boolean isReady) {
        if(price != null) {
            if(isReady && !price.isVeryStale() && !price.hasShortage() && price.getEffectiveValue() == stats.getLowestPrice()) {
                return R.drawable.ic_price_lowest;
            }
        }

        return 0;
    }

    /**
     * Unlike the other chains, this one ignores shortage, so a shortage price at the lowest value
     * still gets 4. The order runs lowest 4, at or below average 3, above average 2, highest or
     * very stale 1, and not ready 0.
     */
    private final float markerPriority(final Price price, final PriceStats stats, final boolean isReady) {
        float priority;
        if(price != null && isReady) {
            if(price.isVeryStale()) {
                priority = 1.0f;
            }
            else if(price.getEffectiveValue() == stats.getLowestPrice()) {
                priority = 4.0f;
            }
            else if(price.getEffectiveValue() == stats.getHighestPrice()) {
                priority = 1.0f;
            }
            else if(price.getEffectiveValue() > stats.getAveragePrice()) {
                priority = 2.0f;
            }
            else {
                priority = 3.0f;
            }
        }
        else {
            priority = 0.0f;
        }

        return priority;
    }

    /**
     * Stats are computed once, up front, from all matching prices of every station, while each
     * marker uses only the first matching price of its own station.
     */
    public final void updateStations(final List<Station> stations, final int fuelId, final StationFilters filters) {
        Intrinsics.checkNotNullParameter(stations, "stations");
        Intrinsics.checkNotNullParameter(filters, "filters");
        PriceStats stats = this.computeStats(stations, fuelId);
        for(Station station: stations) {
            Price price = null;
            List<Price> prices = station.getPrices();
            if(prices != null) {
                Iterator<Price> iterator = prices.iterator();
                while(iterator.hasNext()) {
                    Price candidate = iterator.next();
                    if(candidate.getFuelId() != fuelId) {
                        continue;
                    }

                    price = candidate;
                    break;
                }
            }

            // The three flags are stored on the station before isReady reads them back, so the
            // MapMarker and the station carry the same values.
            station.setFuelPriced(price != null);
            station.setServicesMatched(station.getServices().matches(filters.getServices()));
            // Passes when the filter is off, when there is no price, or when the price has no
            // shortage.
            station.setShortageAllowed(!filters.getHideShortages() || price == null || !price.hasShortage());
            boolean isReady = station.isFuelPriced() && station.isServicesMatched() && station.isShortageAllowed();
            station.setMarker(new MapMarker(priceTextColor(price, stats, isReady), priceColor(price, stats, isReady), markerIcon(price, stats, isReady), markerSize(price, stats, isReady), markerPriority(price, stats, isReady), station.isFuelPriced(), station.isServicesMatched(), station.isShortageAllowed()));
        }
    }

    /**
     * An immutable triple of prices; the constructor takes highest, lowest and average in that
     * order, not in the order the fields are declared.
     */
    private static final class PriceStats {
        private final double averagePrice;
        private final double highestPrice;
        private final double lowestPrice;

        public PriceStats(final double highestPrice, final double lowestPrice, final double averagePrice) {
            super();
            this.highestPrice = highestPrice;
            this.lowestPrice = lowestPrice;
            this.averagePrice = averagePrice;
        }


        public final double getAveragePrice() {
            return this.averagePrice;
        }

        public final double getHighestPrice() {
            return this.highestPrice;
        }

        public final double getLowestPrice() {
            return this.lowestPrice;
        }

        @Override
        public String toString() {
            return "PriceStats(highestPrice=" + this.highestPrice + ", lowestPrice=" + this.lowestPrice + ", averagePrice=" + this.averagePrice + ")";
        }

        @Override
        public int hashCode() {
            return (Double.hashCode(this.highestPrice) * 0x1F + Double.hashCode(this.lowestPrice)) * 0x1F + Double.hashCode(this.averagePrice);
        }

        @Override
        public boolean equals(final Object other) {
            if(this == other) {
                return true;
            }

            if(!(other instanceof StationMarkerStyler.PriceStats)) {
                return false;
            }

            // Double.compare counts two NaN values as equal and tells 0.0 and -0.0 apart, unlike
            // ==.
            if(Double.compare(this.highestPrice, ((StationMarkerStyler.PriceStats) other).getHighestPrice()) != 0) {
                return false;
            }

            if(Double.compare(this.lowestPrice, ((StationMarkerStyler.PriceStats) other).getLowestPrice()) != 0) {
                return false;
            }

            return Double.compare(this.averagePrice, ((StationMarkerStyler.PriceStats) other).getAveragePrice()) == 0;
        }
    }
}
