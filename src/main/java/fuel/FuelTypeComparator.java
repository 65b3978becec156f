package fuel;

import java.util.List;

import app.station.FuelType;
import app.station.Price;
import app.station.Station;

/**
 * Orders stations by the effective price of the selected fuel, cheapest first. Equal prices fall
 * back to the distance order inherited from RangeFuelComparator.
 */
public final class FuelTypeComparator extends RangeFuelComparator {
    public FuelTypeComparator(FuelType fuel, Double lowerBound, Double upperBound) {
        super(fuel, lowerBound, upperBound);
    }

    @Override
    public int compare(Station station1, Station station2) {
        // A null station, a null price list or no entry for this fuel gives Double.MAX_VALUE, so
        // that station sorts after every priced one. Only the first matching entry is used.
        double price1 = Double.MAX_VALUE;
        if (station1 != null) {
            List<Price> p1 = station1.getPrices();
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
        if (station2 != null) {
            List<Price> p2 = station2.getPrices();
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

        int res = Double.compare(price1, price2);
        // Two stations both at 1.799 are ordered by distance. Two unpriced stations tie at
        // MAX_VALUE and are also ordered by distance, which gives 0 if a bound is null.
        return res == 0 ? super.compare(station1, station2) : res;
    }
}
