/*
 * Keeps a list of stations and a chosen fuel id, and whenever either is set while the other is
 * known, recomputes the lowest, highest and average effective price for that fuel. getStationColor
 * then maps a station's first price for the fuel to a CarColor: DEFAULT when there is no price or
 * it is very stale, BLUE at the lowest, RED at the highest, YELLOW above the average and GREEN
 * otherwise. The stats change only inside the two setters, so callers set the stations and the
 * fuel id before asking for colors.
 */
package app.core;

import androidx.car.app.model.CarColor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.station.Price;
import app.station.Station;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class StationColorizer {

    private List<Station> stations;

    /**
     * This field, averagePrice and highestPrice are written only by updateStats. When the list is
     * null or empty, updateStats returns without touching them, so they keep values from an
     * earlier computation.
     */
    private Double lowestPrice;

    private Double averagePrice;

    private Integer fuelId;

    private Double highestPrice;

    /**
     * Drops stations whose price list is null, keeps each remaining price whose fuel id matches,
     * flattens them into one list and takes the max, min and mean of the effective values. A
     * station with two entries for the fuel counts twice. For prices 1.80, 1.90 and 2.00,
     * lowest=1.80, highest=2.00 and average=1.90.
     */
    private final void updateStats(final int fuelId) {
        List<Station> stations = this.stations;
        if(stations != null) {
            if(!stations.isEmpty()) {
                Collection<Station> withPrices = new ArrayList<>();
                for(Station station: stations) {
                    if(station.getPrices() != null) {
                        withPrices.add(station);
                    }
                }

                Collection<List<Price>> pricesPerStation = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(withPrices, 10));
                Iterator<Station> stationIterator = withPrices.iterator();
                while(stationIterator.hasNext()) {
                    List<Price> prices = stationIterator.next().getPrices();
                    Intrinsics.checkNotNull(prices);
                    List<Price> fuelPrices = new ArrayList<>();
                    Iterator<Price> priceIterator = prices.iterator();
                    while(priceIterator.hasNext()) {
                        Price price = priceIterator.next();
                        if(price.getFuelId() == fuelId) {
                            fuelPrices.add(price);
                        }
                    }

                    pricesPerStation.add(fuelPrices);
                }

                // The flattened result is iterated three times, for the max, the min and the
                // average.
                Iterable<Price> allPrices = CollectionsKt.flatten(pricesPerStation);

                Iterator<Price> maxIterator = allPrices.iterator();
                Price highest;
                if(!maxIterator.hasNext()) {
                    highest = null;
                }
                else {
                    highest = maxIterator.next();
                    if(maxIterator.hasNext()) {
                        double maxValue = highest.getEffectiveValue();
                        do {
                            Price candidate = maxIterator.next();
                            double value = candidate.getEffectiveValue();
                            // A strict comparison keeps the first of several equal maxima; only
                            // its value is stored, so ties do not change the result.
                            if(Double.compare(maxValue, value) < 0) {
                                highest = candidate;
                                maxValue = value;
                            }
                        } while(maxIterator.hasNext());
                    }
                }

                this.highestPrice = highest != null ? Double.valueOf(highest.getEffectiveValue()) : null;

                Iterator<Price> minIterator = allPrices.iterator();
                Price lowest;
                if(!minIterator.hasNext()) {
                    lowest = null;
                }
                else {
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

                this.lowestPrice = lowest != null ? Double.valueOf(lowest.getEffectiveValue()) : null;

                Collection<Double> values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allPrices, 10));
                for(Price price: allPrices) {
                    values.add(price.getEffectiveValue());
                }

                // When no price matches the fuel, highest and lowest become null and
                // averageOfDouble of the empty collection gives NaN.
                this.averagePrice = CollectionsKt.averageOfDouble(values);
            }
        }
    }

    /**
     * Takes the first price whose fuel id equals the current one. While fuelId is null, no
     * candidate matches, so the result is DEFAULT.
     */
    public final CarColor getStationColor(final Station station) {
        Intrinsics.checkNotNullParameter(station, "station");
        Price price = null;
        List<Price> prices = station.getPrices();
        if(prices != null) {
            Iterator<Price> iterator = prices.iterator();
            while(iterator.hasNext()) {
                Price candidate = iterator.next();
                int candidateFuelId = candidate.getFuelId();
                Integer fuelId = this.fuelId;
                if(fuelId == null) {
                    continue;
                }

                if(candidateFuelId != fuelId.intValue()) {
                    continue;
                }

                price = candidate;
                break;
            }
        }

        String colorName = "DEFAULT";
        CarColor color;
        if(price == null || price.isVeryStale()) {
            color = CarColor.DEFAULT;
        }
        else if(!Intrinsics.areEqual(price.getEffectiveValue(), this.lowestPrice)) {
            if(!Intrinsics.areEqual(price.getEffectiveValue(), this.highestPrice)) {
                double value = price.getEffectiveValue();
                Double averagePrice = this.averagePrice;
                // Throws if stats were never computed, for example when a station with a matching
                // price is colored before any fuel id and station list were set together.
                Intrinsics.checkNotNull(averagePrice);
                // A strict comparison puts a price equal to the average in GREEN. With average
                // 1.90, a price of 1.95 is YELLOW and 1.85 is GREEN.
                if(value > averagePrice) {
                    color = CarColor.YELLOW;
                    colorName = "YELLOW";
                }
                else {
                    color = CarColor.GREEN;
                    colorName = "GREEN";
                }
            }
            else {
                color = CarColor.RED;
                colorName = "RED";
            }
        }
        else {
            color = CarColor.BLUE;
            colorName = "BLUE";
        }

        // The name only labels the value in the null-check message; it tracks whichever branch
        // chose the color.
        Intrinsics.checkNotNullExpressionValue(color, colorName);
        return color;
    }

    public final List<Station> getStations() {
        return this.stations;
    }

    /**
     * Setting null keeps the old stats, but getStationColor then matches no price and returns
     * DEFAULT.
     */
    public final void setFuelId(final Integer value) {
        this.fuelId = value;
        if(value != null) {
            this.updateStats(value.intValue());
        }
    }

    /**
     * Stores a copy of the given list, so later changes to the caller's list do not change it.
     * Stats are recomputed only if a fuel id is already set, and setting null clears the list but
     * leaves the old stats in place.
     */
    public final void setStations(final List<Station> value) {
        if(value != null) {
            this.stations = new ArrayList<>(value);
            Integer fuelId = this.fuelId;
            if(fuelId != null) {
                this.updateStats(fuelId.intValue());
            }
        }
        else {
            this.stations = null;
        }
    }
}
