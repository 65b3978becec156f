/*
 * Orders stations by a combined score of fuel price and distance from the origin, lowest score
 * first, with StationScoring doing the combining. Distances are computed first, then each
 * station's price is looked up the same way FuelTypeComparator does, and both feed the score.
 */
package fuel;

import java.util.List;

import app.station.FuelType;
import app.station.Price;
import app.station.Station;

import app.util.StationScoring;

public final class WeightedFuelComparator extends FuelComparator {
    public WeightedFuelComparator(FuelType fuel, Double latitude, Double longitude) {
        super(fuel, latitude, longitude);
    }

    @Override
    public int compare(Station station1, Station station2) {
        // A null coordinate makes every pair equal before any price is read, so a stable sort keeps
        // the input order.
        Double coordinate = getLatitude();
        if (coordinate == null)
            return 0;
        double latitude = coordinate;

        coordinate = getLongitude();
        if (coordinate == null)
            return 0;
        double longitude = coordinate;

        // A null station gets distance 0 here, while its price falls back to Double.MAX_VALUE
        // below; both values still go through the score.
        float distance1 = station1 != null ? station1.distanceTo(latitude, longitude) : 0f;
        float distance2 = station2 != null ? station2.distanceTo(latitude, longitude) : 0f;

        // A missing station, price list or matching fuel entry leaves Double.MAX_VALUE, which is
        // passed into the score unchanged; only the first matching entry counts.
        double price1 = Double.MAX_VALUE;
        if (station1 != null) {
            List<Price> prices1 = station1.getPrices();
            if (prices1 != null) {
                Price match = null;
                for (Price price : prices1) {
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

        // Only the two scores decide the order; unlike FuelTypeComparator there is no distance
        // tie-break, so equal scores compare as 0.
        double score1 = StationScoring.INSTANCE.score(price1, distance1);
        double score2 = StationScoring.INSTANCE.score(price2, distance2);
        return Double.compare(score1, score2);
    }
}
