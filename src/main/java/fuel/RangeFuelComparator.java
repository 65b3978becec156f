package fuel;

import app.station.FuelType;
import app.station.Station;

public class RangeFuelComparator extends FuelComparator {
    public RangeFuelComparator(FuelType fuel, Double lowerBound, Double upperBound) {
        super(fuel, lowerBound, upperBound);
    }

    /**
     * Orders stations by distanceTo(lowerBound, upperBound), smallest first. If either bound is
     * null, every pair compares equal. A null station counts as distance 0 and sorts first.
     */
    @Override
    public int compare(Station station1, Station station2) {
        Double bound = getLowerBound();
        if (bound == null)
            return 0;
        double lowerBound = bound;

        bound = getUpperBound();
        if (bound == null)
            return 0;
        double upperBound = bound;

        float distance1 = station1 != null ? station1.distanceTo(lowerBound, upperBound) : 0f;
        float distance2 = station2 != null ? station2.distanceTo(lowerBound, upperBound) : 0f;
        return Float.compare(distance1, distance2);
    }
}
