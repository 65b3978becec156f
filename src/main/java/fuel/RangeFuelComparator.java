package fuel;

import app.station.FuelType;
import app.station.Station;

public class RangeFuelComparator extends FuelComparator {
    public RangeFuelComparator(FuelType fuel, Double latitude, Double longitude) {
        super(fuel, latitude, longitude);
    }

    /**
     * Orders stations by distanceTo(latitude, longitude), smallest first. If either coordinate is
     * null, every pair compares equal. A null station counts as distance 0 and sorts first.
     */
    @Override
    public int compare(Station station1, Station station2) {
        Double coordinate = getLatitude();
        if (coordinate == null)
            return 0;
        double latitude = coordinate;

        coordinate = getLongitude();
        if (coordinate == null)
            return 0;
        double longitude = coordinate;

        float distance1 = station1 != null ? station1.distanceTo(latitude, longitude) : 0f;
        float distance2 = station2 != null ? station2.distanceTo(latitude, longitude) : 0f;
        return Float.compare(distance1, distance2);
    }
}
