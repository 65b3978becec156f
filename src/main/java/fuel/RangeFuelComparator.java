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
        Double lowerBound = getLowerBound();
        if (lowerBound == null)
            return 0;
        double localLowerBound = lowerBound;

        // The lowerBound variable is reused here to hold the upper bound.
        lowerBound = getUpperBound();
        if (lowerBound == null)
            return 0;
        double localUpperBound = lowerBound;

        float distance1 = station1 != null ? station1.distanceTo(localLowerBound, localUpperBound) : 0f;
        float distance2 = station2 != null ? station2.distanceTo(localLowerBound, localUpperBound) : 0f;
        return Float.compare(distance1, distance2);
    }
}
