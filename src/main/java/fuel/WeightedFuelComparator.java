package fuel;

import java.util.List;

import app.station.FuelType;
import app.station.Price;
import app.station.Station;

import app.util.StationScoring;

/**
 * Orders stations by the score StationScoring computes from price and distance, lowest first.
 */
public final class WeightedFuelComparator extends FuelComparator {
    public WeightedFuelComparator(FuelType fuel, Double lowerBound, Double upperBound) {
        super(fuel, lowerBound, upperBound);
    }

    @Override
    public int compare(Station s1, Station s2) {
        // A null bound makes every pair equal before any price is read, so a stable sort keeps the
        // input order.
        Double l = getLowerBound();
        if (l == null)
            return 0;
        double lowerBound = l;

        l = getUpperBound();
        if (l == null)
            return 0;
        double upperBound = l;

        // A null station counts as distance 0, as in RangeFuelComparator.
        float dis1 = s1 != null ? s1.distanceTo(lowerBound, upperBound) : 0f;
        float dis2 = s2 != null ? s2.distanceTo(lowerBound, upperBound) : 0f;

        // A missing price is passed to the scorer as Double.MAX_VALUE, so where that station sorts
        // depends on StationScoring.
        double price1 = Double.MAX_VALUE;
        if (s1 != null) {
            List<Price> p1 = s1.getPrices();
            if (p1 != null) {
                Price i = null;
                for (Object obj : p1) {
                    if (((Price) obj).getFuelId() == getFuel().getFuelId()) {
                        i = (Price) obj;
                        break;
                    }
                }
                if (i != null) {
                    price1 = i.getEffectiveValue();
                }
            }
        }
        double price2 = Double.MAX_VALUE;
        if (s2 != null) {
            List<Price> p2 = s2.getPrices();
            if (p2 != null) {
                Price i = null;
                for (Object obj : p2) {
                    if (((Price) obj).getFuelId() == getFuel().getFuelId()) {
                        i = (Price) obj;
                        break;
                    }
                }
                if (i != null) {
                    price2 = i.getEffectiveValue();
                }
            }
        }

        double combined1 = StationScoring.INSTANCE.score(price1, dis1);
        double combined2 = StationScoring.INSTANCE.score(price2, dis2);
        // Equal scores are not broken by distance, unlike in FuelTypeComparator.
        int res = Double.compare(combined1, combined2);
        return res;
    }
}
