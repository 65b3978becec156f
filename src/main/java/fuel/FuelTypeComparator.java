/*
 * Orders stations by their price for the current fuel, lowest first, and breaks price ties with
 * the distance order inherited from RangeFuelComparator. Fuel and origin are read on every call,
 * so setter changes between sorts change the order.
 */
package fuel;

import java.util.List;

import app.station.FuelType;
import app.station.Price;
import app.station.Station;

public final class FuelTypeComparator extends RangeFuelComparator {
    public FuelTypeComparator(FuelType fuel, Double latitude, Double longitude) {
        super(fuel, latitude, longitude);
    }

    @Override
    public int compare(Station station1, Station station2) {
        // Double.MAX_VALUE stands for no price: a null station, a null price list or no entry for
        // this fuel all sort after every priced station, e.g. 1.659 against none gives a negative
        // result.
        double price1 = Double.MAX_VALUE;
        if (station1 != null) {
            List<Price> prices1 = station1.getPrices();
            if (prices1 != null) {
                Price match = null;
                for (Price price : prices1) {
                    // Only the first entry whose fuel id matches is used; later entries for the
                    // same fuel are ignored.
                    if (price.getFuelId() == getFuel().getFuelId()) {
                        match = price;
                        break;
                    }
                }
                if (match != null) {
                    price1 = match.getEffectiveValue();
                }
            }
        }
        double price2 = Double.MAX_VALUE;
        if (station2 != null) {
            List<Price> prices2 = station2.getPrices();
            if (prices2 != null) {
                Price match = null;
                for (Price price : prices2) {
                    if (price.getFuelId() == getFuel().getFuelId()) {
                        match = price;
                        break;
                    }
                }
                if (match != null) {
                    price2 = match.getEffectiveValue();
                }
            }
        }

        int res = Double.compare(price1, price2);
        // Two stations both at 1.799 are ordered by distance. Two unpriced stations tie at
        // MAX_VALUE and are also ordered by distance, which gives 0 if a coordinate is null.
        return res == 0 ? super.compare(station1, station2) : res;
    }
}
